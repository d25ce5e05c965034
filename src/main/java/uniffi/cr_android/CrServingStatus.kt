/*
 * Holds whether serving is allowed, its CrServingReason, code and message text, and a transient
 * flag.
 */
package uniffi.cr_android

/** Derived serving status. */
data class CrServingStatus (
    var `allowed`: kotlin.Boolean, 
    var `reason`: CrServingReason, 
    var `code`: kotlin.String, 
    var `message`: kotlin.String, 
    var `transient`: kotlin.Boolean
) {
    companion object
}
