package io.rentatia.sdk

/** The edge auth state; mirrors the core's states constant for constant. */
enum class CrAuthState {
  IDLE,
  CONNECTING,
  AUTHENTICATING,
  AUTHENTICATED,
  REJECTED,
  LOST,
}
