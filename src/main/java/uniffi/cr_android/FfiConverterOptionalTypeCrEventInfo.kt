/*
 * Lets a CrEventInfo be absent inside a RustBuffer. A tag byte precedes the record, and the
 * record's fields follow only when the tag is set.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * A one-byte tag, 0 for null or 1 followed by the value.
 */
object FfiConverterOptionalTypeCrEventInfo: FfiConverterRustBuffer<CrEventInfo?> {
    override fun read(buf: ByteBuffer): CrEventInfo? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeCrEventInfo.read(buf)
    }

    override fun allocationSize(value: CrEventInfo?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The record's size varies with its code and message strings, so this sum varies too.
            return 1UL + FfiConverterTypeCrEventInfo.allocationSize(value)
        }
    }

    override fun write(value: CrEventInfo?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeCrEventInfo.write(value, buf)
        }
    }
}
