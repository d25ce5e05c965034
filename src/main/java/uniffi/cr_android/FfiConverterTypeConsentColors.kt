/*
 * Serializes ConsentColors as four strings in a fixed order (background, text, accent, muted),
 * each handled by FfiConverterString as a 4-byte byte length plus UTF-8 bytes; read and write must
 * keep this order.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

@Suppress("RedundantVisibilityModifier")
public object FfiConverterTypeConsentColors: FfiConverterRustBuffer<ConsentColors> {
    override fun read(buf: ByteBuffer): ConsentColors {
        return ConsentColors(
            background = FfiConverterString.read(buf),
            text = FfiConverterString.read(buf),
            accent = FfiConverterString.read(buf),
            muted = FfiConverterString.read(buf),
        )
    }

    /**
     * Reserves an upper bound per field of 4 bytes plus 3 per UTF-16 unit, so a 7-character value
     * reserves 25 bytes but write uses only 11.
     */
    override fun allocationSize(value: ConsentColors) = (
            FfiConverterString.allocationSize(value.background) +
            FfiConverterString.allocationSize(value.text) +
            FfiConverterString.allocationSize(value.accent) +
            FfiConverterString.allocationSize(value.muted)
    )

    override fun write(value: ConsentColors, buf: ByteBuffer) {
        FfiConverterString.write(value.background, buf)
        FfiConverterString.write(value.text, buf)
        FfiConverterString.write(value.accent, buf)
        FfiConverterString.write(value.muted, buf)
    }
}
