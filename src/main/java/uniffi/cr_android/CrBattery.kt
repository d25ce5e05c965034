/*
 * Pairs an unsigned byte percent, typed 0 to 255 and not limited to 100, with a CrChargingState.
 */
package uniffi.cr_android

data class CrBattery (
    var `percent`: kotlin.UByte, 
    var `state`: CrChargingState
) {
    companion object
}
