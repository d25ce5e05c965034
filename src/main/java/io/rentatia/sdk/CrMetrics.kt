package io.rentatia.sdk

/** Read-only traffic and connection telemetry. */
data class CrMetrics(
  val toTarget: ULong,
  val fromTarget: ULong,
  val totalBytes: ULong,
  val openConnections: UInt,
  val uptimeSecs: ULong,
  val connected: Boolean,
)
