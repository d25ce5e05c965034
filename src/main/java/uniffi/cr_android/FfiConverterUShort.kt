/*
 * Maps UShort to the signed Short the native interface uses and moves it through a buffer as two
 * bytes, reinterpreting the bits in both directions.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * Unsigned shorts travel in the signed JVM form, so 40000 crosses as -25536.
 */
object FfiConverterUShort: FfiConverter<kotlin.UShort, Short> {
    /**
     * -1 lifts to 65535, while 32767 stays 32767.
     */
    override fun lift(value: Short): kotlin.UShort {
        return value.toUShort()
    }

    override fun read(buf: ByteBuffer): kotlin.UShort {
        return lift(buf.getShort())
    }

    override fun lower(value: kotlin.UShort): Short {
        return value.toShort()
    }

    override fun allocationSize(value: kotlin.UShort) = 2UL

    override fun write(value: kotlin.UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}
