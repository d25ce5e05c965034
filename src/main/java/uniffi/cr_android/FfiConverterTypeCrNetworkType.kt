package uniffi.cr_android

import java.nio.ByteBuffer

object FfiConverterTypeCrNetworkType: FfiConverterRustBuffer<CrNetworkType> {
    override fun read(buf: ByteBuffer) = try {
        // Wire values are ordinal + 1. A value of 0 or one out of range throws.
        CrNetworkType.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CrNetworkType) = 4UL

    override fun write(value: CrNetworkType, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
