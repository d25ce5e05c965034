package uniffi.cr_android

/** Why serving is or is not allowed. */
enum class CrServingReason {
    NONE,
    NOT_OPTED_IN,
    PAUSED,
    NOT_STARTED,
    /**
     * QUOTA_EXCEEDED here shares its name with a CrEventType constant, but the two are separate
     * enum values.
     */
    QUOTA_EXCEEDED,
    DEVICE_BUSY,
    DEVICE_HOT;

    companion object
}
