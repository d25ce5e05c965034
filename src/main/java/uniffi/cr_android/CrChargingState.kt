package uniffi.cr_android

/**
 * The device's charging state as reported by the host.
 */
enum class CrChargingState {
    /**
     * Reported when the host cannot tell the state, which is not the same as DISCHARGING.
     */
    UNKNOWN,
    CHARGING,
    DISCHARGING;

    companion object
}
