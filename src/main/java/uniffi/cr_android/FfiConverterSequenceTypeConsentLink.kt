/*
 * Encodes a list of ConsentLink values as a 4-byte item count followed by each item, with every
 * element handled by FfiConverterTypeConsentLink; read and write walk the items in the same order.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

@Suppress("RedundantVisibilityModifier")
public object FfiConverterSequenceTypeConsentLink: FfiConverterRustBuffer<List<ConsentLink>> {
    override fun read(buf: ByteBuffer): List<ConsentLink> {
        val len = buf.getInt()
        return List<ConsentLink>(len) {
            FfiConverterTypeConsentLink.read(buf)
        }
    }

    override fun allocationSize(value: List<ConsentLink>): ULong {
        val sizeForLength = 4uL
        // An empty list reserves only the 4-byte count, while two items sized 10 and 6 bytes
        // reserve 20.
        val sizeForItems = value.map { FfiConverterTypeConsentLink.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ConsentLink>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeConsentLink.write(it, buf)
        }
    }
}
