package uniffi.cr_android

/**
 * Colors of the consent screen.
 */
data class ConsentColors (
    var `background`: String, 
    var `text`: String, 
    var `accent`: String, 
    var `muted`: String
) {
    /**
     * An empty companion lets extension functions be declared on the type.
     */
    companion object
}
