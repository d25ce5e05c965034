package uniffi.cr_android

/**
 * The status of a cash-out request.
 */
enum class CrCashOutStatus {
    /**
     * The cash-out request was accepted.
     */
    REQUESTED,
    /**
     * The unpaid balance is still under the minimum payout.
     */
    BELOW_MINIMUM,
    /**
     * There is no balance to cash out at all.
     */
    NO_BALANCE;

    /**
     * Only REQUESTED goes with ok true; both other values mean nothing was cashed out.
     */
    companion object
}
