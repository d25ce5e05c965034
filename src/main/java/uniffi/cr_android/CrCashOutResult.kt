package uniffi.cr_android

/**
 * The outcome of a cash-out request. `ok` is true when the request was
 * accepted. Otherwise `status` says why nothing was cashed out —
 * `BELOW_MINIMUM` means the unpaid balance is still under the minimum
 * payout; `NO_BALANCE` means nothing is owed. `requestId`, `amountUsd`,
 * `balanceUsd`, `minPayoutUsd` and `requestedAt` describe the request.
 */
data class CrCashOutResult (
    var `ok`: kotlin.Boolean, 
    var `status`: CrCashOutStatus, 
    var `code`: kotlin.String, 
    var `message`: kotlin.String, 
    var `requestId`: kotlin.String, 
    var `amountUsd`: kotlin.Double, 
    var `balanceUsd`: kotlin.Double, 
    var `minPayoutUsd`: kotlin.Double, 
    var `requestedAt`: kotlin.ULong
) {
    /**
     * Example: balanceUsd 3.50 against minPayoutUsd 5.00 is still under the minimum, so status is
     * BELOW_MINIMUM and ok is false.
     */
    companion object
}
