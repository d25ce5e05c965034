/*
 * Maps ConsentAuthor to a 4-byte int equal to its ordinal plus one, so the first constant is 1;
 * read subtracts one, and a wire value of 0 or one past the last constant raises RuntimeException.
 */
package uniffi.cr_android

import java.nio.ByteBuffer

@Suppress("RedundantVisibilityModifier")
public object FfiConverterTypeConsentAuthor : FfiConverterRustBuffer<ConsentAuthor> {
    override fun read(buf: ByteBuffer) = try {
        ConsentAuthor.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ConsentAuthor) = 4uL

    override fun write(value: ConsentAuthor, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
