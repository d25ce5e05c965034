/*
 * Converts ManagedConsentScreen to and from a RustBuffer by delegating each field to its
 * converter. Nested converters handle the paragraph list, the link list and the colour set. read
 * feeds the constructor by position, so read, write and allocationSize must walk the fields in one
 * order: version, title, appName, body, checkbox, accept, decline, links, colors, richText.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * The version first, then the copy; body and links are sequences with their own counts.
 */
object FfiConverterTypeManagedConsentScreen: FfiConverterRustBuffer<ManagedConsentScreen> {
    /**
     * Five of these reads are Strings, so a misordered read still parses but fills the wrong text
     * field.
     */
    override fun read(buf: ByteBuffer): ManagedConsentScreen {
        return ManagedConsentScreen(
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceTypeConsentParagraph.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceTypeConsentLink.read(buf),
            FfiConverterTypeConsentUiColors.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Only the version's 8 bytes are known here; the strings, lists, colors and flag add whatever
     * their converters report.
     */
    override fun allocationSize(value: ManagedConsentScreen) = (
            FfiConverterULong.allocationSize(value.version) +
            FfiConverterString.allocationSize(value.title) +
            FfiConverterString.allocationSize(value.appName) +
            FfiConverterSequenceTypeConsentParagraph.allocationSize(value.body) +
            FfiConverterString.allocationSize(value.checkbox) +
            FfiConverterString.allocationSize(value.accept) +
            FfiConverterString.allocationSize(value.decline) +
            FfiConverterSequenceTypeConsentLink.allocationSize(value.links) +
            FfiConverterTypeConsentUiColors.allocationSize(value.colors) +
            FfiConverterBoolean.allocationSize(value.richText)
    )

    /**
     * Each nested write advances the shared buffer, so each field starts where the previous one
     * ended.
     */
    override fun write(value: ManagedConsentScreen, buf: ByteBuffer) {
        FfiConverterULong.write(value.version, buf)
        FfiConverterString.write(value.title, buf)
        FfiConverterString.write(value.appName, buf)
        FfiConverterSequenceTypeConsentParagraph.write(value.body, buf)
        FfiConverterString.write(value.checkbox, buf)
        FfiConverterString.write(value.accept, buf)
        FfiConverterString.write(value.decline, buf)
        FfiConverterSequenceTypeConsentLink.write(value.links, buf)
        FfiConverterTypeConsentUiColors.write(value.colors, buf)
        FfiConverterBoolean.write(value.richText, buf)
    }
}
