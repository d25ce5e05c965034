/*
 * Serializes a battery reading as an unsigned-byte percentage followed by the charging state. The
 * charging state's encoding and size come from its own converter, so changes there carry over
 * here.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

object FfiConverterTypeCrBattery: FfiConverterRustBuffer<CrBattery> {
    override fun read(buf: ByteBuffer): CrBattery {
        return CrBattery(
            FfiConverterUByte.read(buf),
            FfiConverterTypeCrChargingState.read(buf),
        )
    }

    override fun allocationSize(value: CrBattery) = (
            FfiConverterUByte.allocationSize(value.percent) +
            FfiConverterTypeCrChargingState.allocationSize(value.state)
    )

    override fun write(value: CrBattery, buf: ByteBuffer) {
        FfiConverterUByte.write(value.percent, buf)
        FfiConverterTypeCrChargingState.write(value.state, buf)
    }
}
