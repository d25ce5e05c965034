/*
 * Encodes an auth state enum as a 4-byte int equal to its ordinal plus one, so the first constant
 * is written as 1. The fixed allocationSize of 4 matches the single putInt.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

object FfiConverterTypeCrAuthState: FfiConverterRustBuffer<CrAuthState> {
    override fun read(buf: ByteBuffer) = try {
        CrAuthState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CrAuthState) = 4UL

    override fun write(value: CrAuthState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
