/*
 * Encodes a nullable UByte for a RustBuffer with a tag byte ahead of FfiConverterUByte's single
 * byte.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * A one-byte tag, 0 for null or 1 followed by the value.
 */
object FfiConverterOptionalUByte: FfiConverterRustBuffer<kotlin.UByte?> {
    override fun read(buf: ByteBuffer): kotlin.UByte? {
        // Any tag other than 0 is read as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterUByte.read(buf)
    }

    override fun allocationSize(value: kotlin.UByte?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // FfiConverterUByte reports 1 byte, so a present value takes 2 bytes and null takes 1.
            return 1UL + FfiConverterUByte.allocationSize(value)
        }
    }

    override fun write(value: kotlin.UByte?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterUByte.write(value, buf)
        }
    }
}
