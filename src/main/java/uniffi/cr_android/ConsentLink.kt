/*
 * Pairs a label string with a url string as one mutable value.
 */
package uniffi.cr_android

data class ConsentLink (
    var `label`: kotlin.String, 
    var `url`: kotlin.String
) {
    companion object
}
