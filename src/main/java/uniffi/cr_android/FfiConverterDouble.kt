/*
 * Passes doubles to and from native code unchanged, with read and write each moving the buffer
 * position by the eight bytes that allocationSize reports for any value.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * Doubles cross unchanged, 8 bytes big-endian inside a buffer.
 */
object FfiConverterDouble: FfiConverter<kotlin.Double, Double> {
    override fun lift(value: Double): kotlin.Double {
        return value
    }

    override fun read(buf: ByteBuffer): kotlin.Double {
        return buf.getDouble()
    }

    override fun lower(value: kotlin.Double): Double {
        return value
    }

    override fun allocationSize(value: kotlin.Double) = 8UL

    override fun write(value: kotlin.Double, buf: ByteBuffer) {
        buf.putDouble(value)
    }
}
