package uniffi.cr_android

/**
 * Calls a function that has no declared error type. The status is checked after the call, so a
 * failed call throws InternalException and its result is never used.
 */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    return returnValue
}
