package uniffi.cr_android

/**
 * The user's consent decision for data sharing.
 */
enum class CrConsentStatus {
    /**
     * The state before any decision; ACCEPTED, DECLINED and REVOKED each count as a recorded
     * decision.
     */
    NOT_RESPONDED,
    ACCEPTED,
    DECLINED,
    REVOKED;

    companion object
}
