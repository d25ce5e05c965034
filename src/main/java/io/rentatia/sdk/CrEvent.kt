package io.rentatia.sdk

/** A user-visible event; errors have isError set. */
data class CrEvent(
  val seq: ULong,
  val atUnix: ULong,
  val lastAtUnix: ULong,
  val kind: CrEventKind,
  val code: String,
  val message: String,
  val count: UInt,
  val isError: Boolean,
)
