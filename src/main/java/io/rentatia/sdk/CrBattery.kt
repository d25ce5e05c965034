package io.rentatia.sdk

/** The last battery reading the core holds. */
data class CrBattery(
  val percent: Int,
  val state: CrChargingState,
)
