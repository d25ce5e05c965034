/*
 * Maps Kotlin's UByte to the signed Byte the native interface uses and back. No range check is
 * needed, since both hold the same eight bits.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * Unsigned bytes travel in the signed JVM form, so 200 crosses as -56.
 */
object FfiConverterUByte: FfiConverter<kotlin.UByte, Byte> {
    /**
     * toUByte keeps the bits, so -1 lifts to 255.
     */
    override fun lift(value: Byte): kotlin.UByte {
        return value.toUByte()
    }

    override fun read(buf: ByteBuffer): kotlin.UByte {
        return lift(buf.get())
    }

    override fun lower(value: kotlin.UByte): Byte {
        return value.toByte()
    }

    override fun allocationSize(value: kotlin.UByte) = 1UL

    override fun write(value: kotlin.UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}
