/*
 * Lists six states in fixed order, so ordinal and entries follow declaration order.
 */
package uniffi.cr_android

enum class CrAuthState {
    IDLE,
    CONNECTING,
    AUTHENTICATING,
    AUTHENTICATED,
    REJECTED,
    LOST;
    companion object
}
