/*
 * Maps UInt to the signed Int the native interface uses, and reads or writes it as four bytes.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * Unsigned ints travel in the signed JVM form.
 */
object FfiConverterUInt: FfiConverter<kotlin.UInt, Int> {
    override fun lift(value: Int): kotlin.UInt {
        return value.toUInt()
    }

    override fun read(buf: ByteBuffer): kotlin.UInt {
        return lift(buf.getInt())
    }

    /**
     * 3000000000 lowers to -1294967296; lift restores it because only the bits are kept.
     */
    override fun lower(value: kotlin.UInt): Int {
        return value.toInt()
    }

    override fun allocationSize(value: kotlin.UInt) = 4UL

    override fun write(value: kotlin.UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}
