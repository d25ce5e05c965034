/*
 * Holds one consent screen's version, text, paragraphs, links and colors in mutable fields, with
 * the value equality and copy() of a data class.
 */
package uniffi.cr_android

/**
 * Consent screen copy together with its version and colors.
 */
data class ManagedConsentScreen (
    var `version`: kotlin.ULong, 
    var `title`: kotlin.String, 
    var `appName`: kotlin.String, 
    var `body`: List<ConsentParagraph>, 
    var `checkbox`: kotlin.String, 
    var `accept`: kotlin.String, 
    var `decline`: kotlin.String, 
    var `links`: List<ConsentLink>, 
    var `colors`: ConsentUiColors, 
    var `richText`: kotlin.Boolean
) {
    /**
     * An empty companion lets extension functions be declared on the companion of
     * ManagedConsentScreen.
     */
    companion object
}
