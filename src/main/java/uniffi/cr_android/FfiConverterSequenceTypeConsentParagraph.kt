/*
 * Serializes List<ConsentParagraph> as a 4-byte count followed by each paragraph, with every
 * element handled by FfiConverterTypeConsentParagraph, so allocationSize must total the count slot
 * plus every item's size.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

@Suppress("RedundantVisibilityModifier")
public object FfiConverterSequenceTypeConsentParagraph: FfiConverterRustBuffer<List<ConsentParagraph>> {
    override fun read(buf: ByteBuffer): List<ConsentParagraph> {
        // A count of zero yields an empty list without consuming further bytes, and each element
        // read advances buf past that paragraph.
        val len = buf.getInt()
        return List<ConsentParagraph>(len) {
            FfiConverterTypeConsentParagraph.read(buf)
        }
    }

    override fun allocationSize(value: List<ConsentParagraph>): ULong {
        val sizeForLength = 4uL
        val sizeForItems = value.map { FfiConverterTypeConsentParagraph.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ConsentParagraph>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeConsentParagraph.write(it, buf)
        }
    }
}
