package uniffi.cr_android

/**
 * Resolved consent copy together with its terms, privacy and EULA URLs.
 */
data class ResolvedConsentCopy (
    var `title`: kotlin.String, 
    var `appName`: kotlin.String, 
    var `intro`: kotlin.String, 
    var `message`: kotlin.String, 
    var `acknowledgement`: kotlin.String, 
    var `safety`: kotlin.String, 
    var `age`: kotlin.String, 
    var `accept`: kotlin.String, 
    var `decline`: kotlin.String, 
    var `termsUrl`: kotlin.String, 
    var `privacyUrl`: kotlin.String, 
    var `eulaUrl`: kotlin.String
) {
    /**
     * This empty companion object gives ResolvedConsentCopy.Companion a receiver that extension
     * functions in other files can use.
     */
    companion object
}
