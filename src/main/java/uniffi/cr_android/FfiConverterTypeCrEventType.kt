package uniffi.cr_android

import java.nio.ByteBuffer

object FfiConverterTypeCrEventType: FfiConverterRustBuffer<CrEventType> {
    override fun read(buf: ByteBuffer) = try {
        // Wire values are ordinal + 1. A value of 0 or one out of range throws.
        CrEventType.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CrEventType) = 4UL

    override fun write(value: CrEventType, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
