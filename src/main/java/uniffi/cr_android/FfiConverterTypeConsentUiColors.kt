/*
 * Moves six colour strings for the consent UI through a byte buffer without field tags, so
 * position alone identifies each colour: background, surface, text, muted, accent, then
 * buttonText.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

object FfiConverterTypeConsentUiColors: FfiConverterRustBuffer<ConsentUiColors> {
    override fun read(buf: ByteBuffer): ConsentUiColors {
        // Values go to the constructor by position. Inserting or reordering a colour here without
        // matching write and allocationSize would misassign every later colour.
        return ConsentUiColors(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ConsentUiColors) = (
            FfiConverterString.allocationSize(value.background) +
            FfiConverterString.allocationSize(value.surface) +
            FfiConverterString.allocationSize(value.text) +
            FfiConverterString.allocationSize(value.muted) +
            FfiConverterString.allocationSize(value.accent) +
            FfiConverterString.allocationSize(value.buttonText)
    )

    override fun write(value: ConsentUiColors, buf: ByteBuffer) {
        FfiConverterString.write(value.background, buf)
        FfiConverterString.write(value.surface, buf)
        FfiConverterString.write(value.text, buf)
        FfiConverterString.write(value.muted, buf)
        FfiConverterString.write(value.accent, buf)
        FfiConverterString.write(value.buttonText, buf)
    }
}
