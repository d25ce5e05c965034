package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * A Boolean travels as one byte, 0 for false and 1 for true; any nonzero byte lifts as true.
 */
object FfiConverterBoolean: FfiConverter<kotlin.Boolean, Byte> {
    override fun lift(value: Byte): kotlin.Boolean {
        return value.toInt() != 0
    }

    override fun read(buf: ByteBuffer): kotlin.Boolean {
        return lift(buf.get())
    }

    override fun lower(value: kotlin.Boolean): Byte {
        return if (value) 1.toByte() else 0.toByte()
    }

    override fun allocationSize(value: kotlin.Boolean) = 1UL

    override fun write(value: kotlin.Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}
