package io.rentatia.sdk

/** The device-session auth verdict. */
data class CrAuthStatus(
  val state: CrAuthState,
  val code: String,
  val message: String,
  val transient: Boolean,
)
