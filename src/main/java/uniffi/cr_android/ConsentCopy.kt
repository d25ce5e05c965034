package uniffi.cr_android

/**
 * Text and document links shown in the consent disclosure.
 */
data class ConsentCopy (
    var `title`: String, 
    var `intro`: String, 
    var `acknowledgement`: String, 
    var `safety`: String, 
    var `age`: String, 
    var `accept`: String, 
    var `decline`: String, 
    var `termsUrl`: String, 
    var `privacyUrl`: String, 
    var `eulaUrl`: String
) {
    /**
     * An empty companion lets extension functions be declared on the type itself.
     */
    companion object
}
