/*
 * Converts a consent link, a label followed by a URL, to and from a buffer. read must consume the
 * two strings in the same order that write emits them.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

object FfiConverterTypeConsentLink: FfiConverterRustBuffer<ConsentLink> {
    override fun read(buf: ByteBuffer): ConsentLink {
        return ConsentLink(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ConsentLink) = (
            FfiConverterString.allocationSize(value.label) +
            FfiConverterString.allocationSize(value.url)
    )

    override fun write(value: ConsentLink, buf: ByteBuffer) {
        FfiConverterString.write(value.label, buf)
        FfiConverterString.write(value.url, buf)
    }
}
