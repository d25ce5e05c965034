package io.rentatia.sdk

/** The device's charging state. */
enum class CrChargingState {
  UNKNOWN,
  CHARGING,
  DISCHARGING,
}
