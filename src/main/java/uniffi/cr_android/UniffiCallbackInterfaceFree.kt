package uniffi.cr_android

// Called by the native side when it drops a callback handle.
internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    fun callback(`handle`: Long,)
}
