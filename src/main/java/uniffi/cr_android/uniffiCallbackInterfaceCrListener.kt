/*
 * Routes Rust callbacks to a Kotlin listener. onEvent finds the listener by handle in the shared
 * handle map, lifts the event buffer and calls it. uniffiFree removes that handle. Both objects go
 * into one vtable, which register passes to the native library.
 */
package uniffi.cr_android

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceCrListener {
    internal object onEvent : UniffiCallbackInterfaceCrListenerMethod0 {
        override fun callback(uniffiHandle: Long,`event`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeCrListener.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.onEvent(
                    FfiConverterTypeCrEventInfo.lift(`event`),
                )
            }
            // onEvent returns Unit, so nothing is written to uniffiOutReturn.
            val writeReturn = { _: Unit -> Unit  }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to Rust as an unexpected error
                uniffiCallStatus.code = 2
                // The exception's text is lowered into a RustBuffer for the Rust side to read.
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // After removal, this handle no longer finds its listener in the map.
            FfiConverterTypeCrListener.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceCrListener.UniffiByValue(
        onEvent,
        uniffiFree, 
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_cr_android_fn_init_callback_vtable_crlistener(vtable)
    }
}
