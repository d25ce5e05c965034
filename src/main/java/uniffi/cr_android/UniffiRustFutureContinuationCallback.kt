package uniffi.cr_android

// FFI type for Rust future continuations
internal interface UniffiRustFutureContinuationCallback : com.sun.jna.Callback {
    /**
     * data is the callbackData that was given to the matching poll call, which lets one callback
     * serve many pending futures.
     */
    fun callback(`data`: Long, `pollResult`: Byte)
}
