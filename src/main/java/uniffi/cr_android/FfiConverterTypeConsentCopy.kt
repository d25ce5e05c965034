/*
 * Serializes ConsentCopy as ten strings back to back, title through eulaUrl, each written by
 * FfiConverterString as a 4-byte length and its UTF-8 bytes. No field tags or count are stored, so
 * read depends on matching write's order exactly. Reordering either side, or adding a field to
 * only one of them, shifts every later field.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

@Suppress("RedundantVisibilityModifier")
public object FfiConverterTypeConsentCopy: FfiConverterRustBuffer<ConsentCopy> {
    override fun read(buf: ByteBuffer): ConsentCopy {
        return ConsentCopy(
            title = FfiConverterString.read(buf),
            intro = FfiConverterString.read(buf),
            acknowledgement = FfiConverterString.read(buf),
            safety = FfiConverterString.read(buf),
            age = FfiConverterString.read(buf),
            accept = FfiConverterString.read(buf),
            decline = FfiConverterString.read(buf),
            termsUrl = FfiConverterString.read(buf),
            privacyUrl = FfiConverterString.read(buf),
            eulaUrl = FfiConverterString.read(buf),
        )
    }

    /**
     * Sums the per-field bounds: 40 bytes of length prefixes plus 3 per UTF-16 unit, so a
     * 2-character title reserves 10 bytes while write uses 6.
     */
    override fun allocationSize(value: ConsentCopy) = (
            FfiConverterString.allocationSize(value.title) +
            FfiConverterString.allocationSize(value.intro) +
            FfiConverterString.allocationSize(value.acknowledgement) +
            FfiConverterString.allocationSize(value.safety) +
            FfiConverterString.allocationSize(value.age) +
            FfiConverterString.allocationSize(value.accept) +
            FfiConverterString.allocationSize(value.decline) +
            FfiConverterString.allocationSize(value.termsUrl) +
            FfiConverterString.allocationSize(value.privacyUrl) +
            FfiConverterString.allocationSize(value.eulaUrl)
    )

    override fun write(value: ConsentCopy, buf: ByteBuffer) {
        FfiConverterString.write(value.title, buf)
        FfiConverterString.write(value.intro, buf)
        FfiConverterString.write(value.acknowledgement, buf)
        FfiConverterString.write(value.safety, buf)
        FfiConverterString.write(value.age, buf)
        FfiConverterString.write(value.accept, buf)
        FfiConverterString.write(value.decline, buf)
        // The three URL fields are written last, and read expects them last too.
        FfiConverterString.write(value.termsUrl, buf)
        FfiConverterString.write(value.privacyUrl, buf)
        FfiConverterString.write(value.eulaUrl, buf)
    }
}
