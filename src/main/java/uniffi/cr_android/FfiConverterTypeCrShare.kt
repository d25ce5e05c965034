package uniffi.cr_android

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * A CrShare crosses as its native pointer. Lowering hands out a cloned pointer, which the callee
 * owns.
 */
object FfiConverterTypeCrShare: FfiConverter<CrShare, Pointer> {
    override fun lower(value: CrShare): Pointer {
        return value.uniffiClonePointer()
    }

    override fun lift(value: Pointer): CrShare {
        return CrShare(value)
    }

    override fun read(buf: ByteBuffer): CrShare {
        // The Rust code always writes pointers as 8 bytes, and will
        // fail to compile if they don't fit.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: CrShare) = 8UL

    override fun write(value: CrShare, buf: ByteBuffer) {
        // The Rust code always expects pointers written as 8 bytes,
        // and will fail to compile if they don't fit.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
