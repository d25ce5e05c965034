package io.rentatia.sdk

/** Why serving is or is not allowed; mirrors the core's reasons constant for constant. */
enum class CrServingReason {
  NONE,
  NOT_OPTED_IN,
  PAUSED,
  NOT_STARTED,
  QUOTA_EXCEEDED,
  DEVICE_BUSY,
  DEVICE_HOT,
}
