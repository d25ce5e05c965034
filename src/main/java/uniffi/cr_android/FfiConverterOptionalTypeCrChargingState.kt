/*
 * Encodes a nullable CrChargingState for a RustBuffer on top of FfiConverterTypeCrChargingState.
 * read, write and allocationSize each branch on null the same way.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * A one-byte tag, 0 for null or 1 followed by the value.
 */
object FfiConverterOptionalTypeCrChargingState: FfiConverterRustBuffer<CrChargingState?> {
    override fun read(buf: ByteBuffer): CrChargingState? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeCrChargingState.read(buf)
    }

    override fun allocationSize(value: CrChargingState?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The enum converter reports 4 bytes, so a present state takes 1 + 4 = 5 bytes and
            // null takes 1.
            return 1UL + FfiConverterTypeCrChargingState.allocationSize(value)
        }
    }

    override fun write(value: CrChargingState?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeCrChargingState.write(value, buf)
        }
    }
}
