package uniffi.cr_android

import java.nio.ByteBuffer

object FfiConverterTypeCrChargingState: FfiConverterRustBuffer<CrChargingState> {
    override fun read(buf: ByteBuffer) = try {
        // Wire values are ordinal + 1. A value of 0 or one out of range throws.
        CrChargingState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CrChargingState) = 4UL

    override fun write(value: CrChargingState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
