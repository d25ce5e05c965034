/*
 * Mirrors the status struct that native calls fill in. JNA lays out code and then error_buf in
 * FieldOrder order, which must match the native layout. A code other than 0, 1 or 2 makes all
 * three checks false.
 */
package uniffi.cr_android

import com.sun.jna.Structure

/**
 * The status is a `i8` value: 0 = success, 1 = error, 2 = panic
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    /**
     * error_buf starts as an empty ByValue and is filled only when the native side reports an
     * error.
     */
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    val isSuccess: Boolean
        get() = code.toInt() == 0

    val isError: Boolean
        get() = code.toInt() == 1

    val isPanic: Boolean
        get() = code.toInt() == 2

    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }
}
