/*
 * Encodes a cash-out status enum as a 4-byte int of its ordinal plus one. Reading subtracts one,
 * so a tag of 0, or one past the last constant, indexes outside values() and becomes a
 * RuntimeException.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

object FfiConverterTypeCrCashOutStatus: FfiConverterRustBuffer<CrCashOutStatus> {
    override fun read(buf: ByteBuffer) = try {
        CrCashOutStatus.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CrCashOutStatus) = 4UL

    override fun write(value: CrCashOutStatus, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
