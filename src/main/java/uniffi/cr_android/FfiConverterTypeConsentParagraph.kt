package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * Text comes first, then the author's enum tag. Its size comes from the author converter, so
 * changes there carry over here.
 */
object FfiConverterTypeConsentParagraph: FfiConverterRustBuffer<ConsentParagraph> {
    override fun read(buf: ByteBuffer): ConsentParagraph {
        return ConsentParagraph(
            FfiConverterString.read(buf),
            FfiConverterTypeConsentAuthor.read(buf),
        )
    }

    override fun allocationSize(value: ConsentParagraph) = (
            FfiConverterString.allocationSize(value.text) +
            FfiConverterTypeConsentAuthor.allocationSize(value.author)
    )

    override fun write(value: ConsentParagraph, buf: ByteBuffer) {
        FfiConverterString.write(value.text, buf)
        FfiConverterTypeConsentAuthor.write(value.author, buf)
    }
}
