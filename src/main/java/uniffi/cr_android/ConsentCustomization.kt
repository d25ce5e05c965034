/*
 * Groups four mutable strings into one value with data-class equality, hashing and copy.
 */
package uniffi.cr_android

data class ConsentCustomization (
    var `appName`: kotlin.String, 
    var `message`: kotlin.String, 
    var `acceptLabel`: kotlin.String, 
    var `declineLabel`: kotlin.String
) {
    companion object
}
