package io.rentatia.sdk

/** The overall sharing state that [RentaTia.status] derives. */
enum class CrStatus {
  ERROR,
  STOPPED,
  PAUSED,
  SHARING,
  CONNECTING,
}
