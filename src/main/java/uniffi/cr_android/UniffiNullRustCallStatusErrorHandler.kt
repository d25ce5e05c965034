/*
 * Handles a CALL_ERROR for calls with no declared error type: it frees the buffer unread and
 * returns a generic InternalException.
 */
package uniffi.cr_android

internal object UniffiNullRustCallStatusErrorHandler: UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        // Unexpected error
        return InternalException("Unexpected CALL_ERROR")
    }
}
