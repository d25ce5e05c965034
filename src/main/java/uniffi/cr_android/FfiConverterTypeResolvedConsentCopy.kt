/*
 * Converts ResolvedConsentCopy to and from a RustBuffer using FfiConverterString for every field.
 * write emits title, appName, intro, message, acknowledgement, safety, age, accept, decline,
 * termsUrl, privacyUrl and eulaUrl in that order. read passes its results to the constructor by
 * position, and allocationSize adds the same twelve sizes.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * Twelve strings in declaration order; a swap between two of them would go unnoticed.
 */
object FfiConverterTypeResolvedConsentCopy: FfiConverterRustBuffer<ResolvedConsentCopy> {
    /**
     * Nothing here checks the field count. If write's order or number of fields changes, this list
     * has to change with it, since the constructor takes the values by position.
     */
    override fun read(buf: ByteBuffer): ResolvedConsentCopy {
        return ResolvedConsentCopy(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The size is the sum of the twelve string sizes, so it grows with the text and URLs and has
     * no fixed part.
     */
    override fun allocationSize(value: ResolvedConsentCopy) = (
            FfiConverterString.allocationSize(value.title) +
            FfiConverterString.allocationSize(value.appName) +
            FfiConverterString.allocationSize(value.intro) +
            FfiConverterString.allocationSize(value.message) +
            FfiConverterString.allocationSize(value.acknowledgement) +
            FfiConverterString.allocationSize(value.safety) +
            FfiConverterString.allocationSize(value.age) +
            FfiConverterString.allocationSize(value.accept) +
            FfiConverterString.allocationSize(value.decline) +
            FfiConverterString.allocationSize(value.termsUrl) +
            FfiConverterString.allocationSize(value.privacyUrl) +
            FfiConverterString.allocationSize(value.eulaUrl)
    )

    /**
     * Emits the fields in the order read consumes them, with the URLs last.
     */
    override fun write(value: ResolvedConsentCopy, buf: ByteBuffer) {
        FfiConverterString.write(value.title, buf)
        FfiConverterString.write(value.appName, buf)
        FfiConverterString.write(value.intro, buf)
        FfiConverterString.write(value.message, buf)
        FfiConverterString.write(value.acknowledgement, buf)
        FfiConverterString.write(value.safety, buf)
        FfiConverterString.write(value.age, buf)
        FfiConverterString.write(value.accept, buf)
        FfiConverterString.write(value.decline, buf)
        FfiConverterString.write(value.termsUrl, buf)
        FfiConverterString.write(value.privacyUrl, buf)
        FfiConverterString.write(value.eulaUrl, buf)
    }
}
