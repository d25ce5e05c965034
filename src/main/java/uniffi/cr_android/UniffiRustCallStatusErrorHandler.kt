/*
 * Turns the error buffer of a failed native call into a typed error E.
 */
package uniffi.cr_android

internal interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
