/*
 * Converts CrEventInfo to and from a RustBuffer by calling each field's converter in one fixed
 * order. read fills the constructor by position, so read, write and allocationSize must list the
 * fields in the same order. Moving one field in only one of them shifts every field after it.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * Eight fields in declaration order: three unsigned longs, the kind tag, code, message, count and the error flag.
 */
object FfiConverterTypeCrEventInfo: FfiConverterRustBuffer<CrEventInfo> {
    override fun read(buf: ByteBuffer): CrEventInfo {
        return CrEventInfo(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterTypeCrEventType.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The fixed parts come to 8 + 8 + 8 for the three longs, 4 for kind and 4 for count. That is
     * 32 bytes, plus the boolean's size and both strings.
     */
    override fun allocationSize(value: CrEventInfo) = (
            FfiConverterULong.allocationSize(value.seq) +
            FfiConverterULong.allocationSize(value.atUnix) +
            FfiConverterULong.allocationSize(value.lastAtUnix) +
            FfiConverterTypeCrEventType.allocationSize(value.kind) +
            FfiConverterString.allocationSize(value.code) +
            FfiConverterString.allocationSize(value.message) +
            FfiConverterUInt.allocationSize(value.count) +
            FfiConverterBoolean.allocationSize(value.isError)
    )

    override fun write(value: CrEventInfo, buf: ByteBuffer) {
        FfiConverterULong.write(value.seq, buf)
        FfiConverterULong.write(value.atUnix, buf)
        FfiConverterULong.write(value.lastAtUnix, buf)
        FfiConverterTypeCrEventType.write(value.kind, buf)
        FfiConverterString.write(value.code, buf)
        FfiConverterString.write(value.message, buf)
        FfiConverterUInt.write(value.count, buf)
        FfiConverterBoolean.write(value.isError, buf)
    }
}
