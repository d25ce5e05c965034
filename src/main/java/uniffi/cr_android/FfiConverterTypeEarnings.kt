package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * Earnings has no fields, so its buffer is empty.
 */
object FfiConverterTypeEarnings: FfiConverterRustBuffer<Earnings> {
    override fun read(buf: ByteBuffer): Earnings {
        return Earnings()
    }

    override fun allocationSize(value: Earnings) = 0UL

    override fun write(value: Earnings, buf: ByteBuffer) {
    }
}
