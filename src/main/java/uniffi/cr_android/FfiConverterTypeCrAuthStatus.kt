/*
 * Serializes an auth status as state, code, message and a transient flag, in that fixed order. The
 * state goes through the auth state converter, so it takes up that converter's 4-byte tag.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

object FfiConverterTypeCrAuthStatus: FfiConverterRustBuffer<CrAuthStatus> {
    override fun read(buf: ByteBuffer): CrAuthStatus {
        return CrAuthStatus(
            FfiConverterTypeCrAuthState.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The total must cover exactly what write puts into the buffer, or the buffer is sized wrong.
     * Any field added to write needs a matching term here.
     */
    override fun allocationSize(value: CrAuthStatus) = (
            FfiConverterTypeCrAuthState.allocationSize(value.state) +
            FfiConverterString.allocationSize(value.code) +
            FfiConverterString.allocationSize(value.message) +
            FfiConverterBoolean.allocationSize(value.`transient`)
    )

    override fun write(value: CrAuthStatus, buf: ByteBuffer) {
        FfiConverterTypeCrAuthState.write(value.state, buf)
        FfiConverterString.write(value.code, buf)
        FfiConverterString.write(value.message, buf)
        FfiConverterBoolean.write(value.`transient`, buf)
    }
}
