package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * Unsigned longs travel in the signed JVM form; values above Long.MAX_VALUE cross as negative.
 */
object FfiConverterULong: FfiConverter<kotlin.ULong, Long> {
    override fun lift(value: Long): kotlin.ULong {
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): kotlin.ULong {
        return lift(buf.getLong())
    }

    override fun lower(value: kotlin.ULong): Long {
        return value.toLong()
    }

    override fun allocationSize(value: kotlin.ULong) = 8UL

    override fun write(value: kotlin.ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
