/*
 * Converts ShareMetrics to and from a RustBuffer field by field. read, write and allocationSize
 * share one order, with openConnections between totalBytes and uptimeSecs, and read feeds the
 * constructor by position.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * Byte counters, connection count and uptime in their signed JVM forms, then the connected flag.
 */
object FfiConverterTypeShareMetrics: FfiConverterRustBuffer<ShareMetrics> {
    override fun read(buf: ByteBuffer): ShareMetrics {
        return ShareMetrics(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Four ULong fields at 8 bytes and one UInt at 4 give a fixed 36 bytes, plus whatever the
     * boolean converter reports.
     */
    override fun allocationSize(value: ShareMetrics) = (
            FfiConverterULong.allocationSize(value.toTarget) +
            FfiConverterULong.allocationSize(value.fromTarget) +
            FfiConverterULong.allocationSize(value.totalBytes) +
            FfiConverterUInt.allocationSize(value.openConnections) +
            FfiConverterULong.allocationSize(value.uptimeSecs) +
            FfiConverterBoolean.allocationSize(value.connected)
    )

    /**
     * Counters are written as raw 64-bit patterns, so no value is clamped.
     */
    override fun write(value: ShareMetrics, buf: ByteBuffer) {
        FfiConverterULong.write(value.toTarget, buf)
        FfiConverterULong.write(value.fromTarget, buf)
        FfiConverterULong.write(value.totalBytes, buf)
        FfiConverterUInt.write(value.openConnections, buf)
        FfiConverterULong.write(value.uptimeSecs, buf)
        FfiConverterBoolean.write(value.connected, buf)
    }
}
