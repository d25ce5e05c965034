package io.rentatia.sdk

/** Whether serving is allowed, and why, with a readable message. */
data class CrServingStatus(
  val allowed: Boolean,
  val reason: CrServingReason,
  val code: String,
  val message: String,
  val transient: Boolean,
)
