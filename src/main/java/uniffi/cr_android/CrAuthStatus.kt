/*
 * Bundles a CrAuthState with a code string, a message string and a transient flag.
 */
package uniffi.cr_android

data class CrAuthStatus (
    var `state`: CrAuthState, 
    var `code`: kotlin.String, 
    var `message`: kotlin.String, 
    var `transient`: kotlin.Boolean
) {
    companion object
}
