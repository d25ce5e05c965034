/*
 * Converts CrServingStatus to and from a RustBuffer, one field converter at a time. read, write
 * and allocationSize all share a single order, and read hands the values to the constructor by
 * position.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * The allowed flag, the reason tag, code, message, then the transient flag.
 */
object FfiConverterTypeCrServingStatus: FfiConverterRustBuffer<CrServingStatus> {
    /**
     * The two Boolean reads are told apart only by position: the first fills allowed, the last
     * fills transient.
     */
    override fun read(buf: ByteBuffer): CrServingStatus {
        return CrServingStatus(
            FfiConverterBoolean.read(buf),
            FfiConverterTypeCrServingReason.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The reason tag always counts 4 bytes; the rest depends on the two strings and the boolean
     * converter.
     */
    override fun allocationSize(value: CrServingStatus) = (
            FfiConverterBoolean.allocationSize(value.allowed) +
            FfiConverterTypeCrServingReason.allocationSize(value.reason) +
            FfiConverterString.allocationSize(value.code) +
            FfiConverterString.allocationSize(value.message) +
            FfiConverterBoolean.allocationSize(value.`transient`)
    )

    override fun write(value: CrServingStatus, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.allowed, buf)
        FfiConverterTypeCrServingReason.write(value.reason, buf)
        FfiConverterString.write(value.code, buf)
        FfiConverterString.write(value.message, buf)
        FfiConverterBoolean.write(value.`transient`, buf)
    }
}
