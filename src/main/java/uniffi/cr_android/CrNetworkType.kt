package uniffi.cr_android

/**
 * The best-guess network type as reported by the host.
 */
enum class CrNetworkType {
    /**
     * Sent when the host cannot classify the link; every value is only a best guess.
     */
    UNKNOWN,
    WIFI,
    ETHERNET,
    MOBILE;

    companion object
}
