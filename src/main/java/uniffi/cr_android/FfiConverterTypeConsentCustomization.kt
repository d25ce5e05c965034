/*
 * Serializes a consent customization record of four strings to and from a byte buffer. They are
 * written back to back in the order appName, message, acceptLabel, declineLabel. allocationSize
 * sums each string's own size, so a buffer can be sized before write runs.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

object FfiConverterTypeConsentCustomization: FfiConverterRustBuffer<ConsentCustomization> {
    override fun read(buf: ByteBuffer): ConsentCustomization {
        // Arguments are positional, so the constructor's parameter order must match the order
        // write uses. A swap would silently shift text between fields.
        return ConsentCustomization(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ConsentCustomization) = (
            FfiConverterString.allocationSize(value.appName) +
            FfiConverterString.allocationSize(value.message) +
            FfiConverterString.allocationSize(value.acceptLabel) +
            FfiConverterString.allocationSize(value.declineLabel)
    )

    override fun write(value: ConsentCustomization, buf: ByteBuffer) {
        FfiConverterString.write(value.appName, buf)
        FfiConverterString.write(value.message, buf)
        FfiConverterString.write(value.acceptLabel, buf)
        FfiConverterString.write(value.declineLabel, buf)
    }
}
