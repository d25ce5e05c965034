/*
 * Holds one set of counters and the connected flag, decoded by FfiConverterTypeShareMetrics in
 * property order.
 */
package uniffi.cr_android

/**
 * Read-only traffic and connection telemetry.
 */
data class ShareMetrics (
    var `toTarget`: kotlin.ULong, 
    var `fromTarget`: kotlin.ULong, 
    var `totalBytes`: kotlin.ULong, 
    var `openConnections`: kotlin.UInt, 
    var `uptimeSecs`: kotlin.ULong, 
    var `connected`: kotlin.Boolean
) {
    companion object
}
