package uniffi.cr_android

/**
 * Who authored a consent document: the SDK's own default, or the developer.
 */
enum class ConsentAuthor {
    CASH_RAVEN,
    DEVELOPER;

    /**
     * An empty companion lets extension functions be declared on the type.
     */
    companion object
}
