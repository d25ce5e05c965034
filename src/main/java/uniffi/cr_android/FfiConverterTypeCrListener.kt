package uniffi.cr_android

import java.nio.ByteBuffer

/**
 * A listener crosses as a handle into handleMap. The native side calls it back through the vtable
 * and releases the handle through its free callback.
 */
object FfiConverterTypeCrListener: FfiConverter<CrListener, Long> {
    internal val handleMap = UniffiHandleMap<CrListener>()

    override fun lift(value: Long): CrListener {
        return handleMap.get(value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun lower(value: CrListener) = handleMap.insert(value)

    override fun allocationSize(value: CrListener) = 8UL

    override fun write(value: CrListener, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
