/*
 * Carries a nullable CrBattery through a RustBuffer by putting a presence byte before
 * FfiConverterTypeCrBattery's bytes. A null costs just that byte and writes nothing else.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * A one-byte tag, 0 for null or 1 followed by the value.
 */
object FfiConverterOptionalTypeCrBattery: FfiConverterRustBuffer<CrBattery?> {
    override fun read(buf: ByteBuffer): CrBattery? {
        // Reading consumes the tag even for null, so the buffer always advances by at least one
        // byte.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeCrBattery.read(buf)
    }

    override fun allocationSize(value: CrBattery?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeCrBattery.allocationSize(value)
        }
    }

    override fun write(value: CrBattery?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeCrBattery.write(value, buf)
        }
    }
}
