package uniffi.cr_android

import com.sun.jna.Pointer

// CrListener.onEvent as the native side calls it: the handle, the event buffer, a return slot that
// stays unused, and the status to report a failure in.
internal interface UniffiCallbackInterfaceCrListenerMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,`event`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
