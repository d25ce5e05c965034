package uniffi.cr_android

/**
 * The kind of a user-visible event. Errors are a subset of these, flagged
 * in [CrEventInfo].
 */
enum class CrEventType {
    CONNECTED,
    DISCONNECTED,
    WORKER_CHANGED,
    DNS_FAILED,
    CONNECT_FAILED,
    HANDSHAKE_FAILED,
    ENCRYPTION_FAILED,
    REJECTED_BY_WORKER,
    TARGET_BLOCKED,
    QUOTA_EXCEEDED,
    PROTECTION_BACKOFF,
    RESUMED,
    AUTH_REJECTED;

    /**
     * Adding or reordering constants changes each one's ordinal and the order of values().
     */
    companion object
}
