/*
 * Converts List<CrEventInfo> to and from a buffer: write puts the element count and then each item
 * through FfiConverterTypeCrEventInfo, and read takes the count and rebuilds that many items.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

@Suppress("RedundantVisibilityModifier")
public object FfiConverterSequenceTypeCrEventInfo: FfiConverterRustBuffer<List<CrEventInfo>> {
    override fun read(buf: ByteBuffer): List<CrEventInfo> {
        val len = buf.getInt()
        return List<CrEventInfo>(len) {
            FfiConverterTypeCrEventInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<CrEventInfo>): ULong {
        val sizeForLength = 4uL
        val sizeForItems = value.map { FfiConverterTypeCrEventInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<CrEventInfo>, buf: ByteBuffer) {
        // The count must come before the items because read sizes the list from it.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeCrEventInfo.write(it, buf)
        }
    }
}
