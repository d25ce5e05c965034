package uniffi.cr_android

/**
 * Thrown for failures that have no declared error type: an unexpected error status or a panic.
 */
class InternalException(message: String) : kotlin.Exception(message)
