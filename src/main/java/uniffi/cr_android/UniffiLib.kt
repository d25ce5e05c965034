/*
 * Binds the native cr_android library through JNA and declares the C entry points the Kotlin
 * bindings call. INSTANCE loads the library once, on first access, then checks the contract
 * version and the per-function checksums and registers the CrListener callback table, so no caller
 * gets the library before those steps have run. Object functions take the Pointer that a
 * constructor returned. Most functions also take a UniffiRustCallStatus, which the native side
 * fills in so the caller can tell success from error or panic. Strings and structured values cross
 * as RustBuffer.ByValue, booleans as Byte, and async results go through the rust_future poll,
 * complete, cancel and free families.
 */
package uniffi.cr_android

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * JNA builds a proxy for this interface that binds each method to the native symbol with the same
 * name, so renaming a method here breaks its link at call time.
 */
internal interface UniffiLib : Library {
    companion object {
        /**
         * by lazy uses its default synchronized mode, so the first access on any thread runs this
         * block once. If any step throws, the value stays unset and the next access runs the whole
         * block again, including the load.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // Native.load resolves the name returned by findLibraryName and throws
            // UnsatisfiedLinkError if no library by that name can be found.
            val lib = Native.load<UniffiLib>(findLibraryName("cr_android"), UniffiLib::class.java)
            // This check runs before any other call into lib, against the value from
            // ffi_cr_android_uniffi_contract_version declared below.
            uniffiCheckContractApiVersion(lib)
            // This runs on the checksum functions declared at the end of this interface; it runs
            // after the contract check and before the library is handed out.
            uniffiCheckApiChecksums(lib)
            // Registration follows both checks and comes before lib is returned, so the callback
            // table is in place before any code can reach set_listener through INSTANCE.
            uniffiCallbackInterfaceCrListener.register(lib)
            lib
        }

        /**
         * CLEANER has its own lazy initializer, so creating it does not load the native library or
         * run the checks above.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }

    }

    /**
     * The returned RustBuffer belongs to the caller, who must release it with
     * ffi_cr_android_rustbuffer_free after reading it.
     */
    fun uniffi_cr_android_fn_func_version(
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * This returns a second pointer to the same object. A method call given that pointer takes it
     * over; one that is not handed to a method must be released once through free_crshare.
     */
    fun uniffi_cr_android_fn_clone_crshare(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * This releases the reference held in ptr, and ptr must not be used after the call; a clone
     * made earlier needs its own release.
     */
    fun uniffi_cr_android_fn_free_crshare(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * This builds a new object and returns a pointer that the caller holds until free_crshare. The
     * string inputs travel as serialized buffers. port is a signed Short, so a port above 32767,
     * such as 50000, is passed as 50000.toShort(), which is -15536.
     */
    fun uniffi_cr_android_fn_constructor_crshare_create(`server`: RustBuffer.ByValue,`port`: Short,`developerKey`: RustBuffer.ByValue,`uid`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * This takes the same inputs as create, plus two more serialized buffers for colors and
     * custom.
     */
    fun uniffi_cr_android_fn_constructor_crshare_create_with_branding(`server`: RustBuffer.ByValue,`port`: Short,`developerKey`: RustBuffer.ByValue,`uid`: RustBuffer.ByValue,`colors`: RustBuffer.ByValue,`custom`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * This takes the same inputs as create, plus four serialized buffers for background, text,
     * accent and muted.
     */
    fun uniffi_cr_android_fn_constructor_crshare_create_branded(`server`: RustBuffer.ByValue,`port`: Short,`developerKey`: RustBuffer.ByValue,`uid`: RustBuffer.ByValue,`background`: RustBuffer.ByValue,`text`: RustBuffer.ByValue,`accent`: RustBuffer.ByValue,`muted`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * This takes the same inputs as create, plus a serialized deviceId buffer.
     */
    fun uniffi_cr_android_fn_constructor_crshare_create_headless(`server`: RustBuffer.ByValue,`port`: Short,`developerKey`: RustBuffer.ByValue,`uid`: RustBuffer.ByValue,`deviceId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * Byte results here and below carry booleans as UniFFI lowers them: 1 for true and 0 for
     * false.
     */
    fun uniffi_cr_android_fn_method_crshare_autostart_supported(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun uniffi_cr_android_fn_method_crshare_autostart_enabled(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    /**
     * enabled goes in as a Byte encoded the same way (1 or 0), and a Byte comes back.
     */
    fun uniffi_cr_android_fn_method_crshare_set_autostart(`ptr`: Pointer,`enabled`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun uniffi_cr_android_fn_method_crshare_set_app_id(`ptr`: Pointer,`appId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * The JSON text goes in as a serialized buffer, and the returned buffer belongs to the caller,
     * who must free it.
     */
    fun uniffi_cr_android_fn_method_crshare_apply_consent_config(`ptr`: Pointer,`json`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_opt_in(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_cr_android_fn_method_crshare_opt_out(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_cr_android_fn_method_crshare_is_opted_in(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun uniffi_cr_android_fn_method_crshare_consent_text(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_consent_status(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_consent_screen(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_resolved_consent(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * This returns a Long directly, with no buffer to free.
     */
    fun uniffi_cr_android_fn_method_crshare_consent_config_version(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun uniffi_cr_android_fn_method_crshare_has_consent_decision(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun uniffi_cr_android_fn_method_crshare_consent_theme(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_auth_state(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_auth_status(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * start, stop, pause and resume return nothing, so a failure shows up only in the status they
     * fill in.
     */
    fun uniffi_cr_android_fn_method_crshare_start(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_cr_android_fn_method_crshare_stop(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_cr_android_fn_method_crshare_pause(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_cr_android_fn_method_crshare_resume(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_cr_android_fn_method_crshare_is_running(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun uniffi_cr_android_fn_method_crshare_is_paused(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun uniffi_cr_android_fn_method_crshare_serving_status(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_clear_last_error(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_cr_android_fn_method_crshare_earnings(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Both cash-out requests return caller-owned buffers, which must each be freed once they have
     * been read.
     */
    fun uniffi_cr_android_fn_method_crshare_request_cash_out_detailed(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_request_cash_out(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_last_cash_out_id(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_battery(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_is_serving_allowed(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun uniffi_cr_android_fn_method_crshare_set_enabled(`ptr`: Pointer,`enabled`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * mbps is a signed 32-bit Int, so values above 2147483647 cannot be expressed directly.
     */
    fun uniffi_cr_android_fn_method_crshare_set_mbps(`ptr`: Pointer,`mbps`: Int,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * percent, state and tempC each travel as a serialized buffer rather than a number, so the
     * caller encodes each one before the call.
     */
    fun uniffi_cr_android_fn_method_crshare_report_battery(`ptr`: Pointer,`percent`: RustBuffer.ByValue,`state`: RustBuffer.ByValue,`tempC`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_cr_android_fn_method_crshare_report_network(`ptr`: Pointer,`network`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_cr_android_fn_method_crshare_last_error(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_device_id(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_app_id(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_event_seq(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    /**
     * since is a Long of the same width that event_seq returns.
     */
    fun uniffi_cr_android_fn_method_crshare_events_since(`ptr`: Pointer,`since`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_cr_android_fn_method_crshare_metrics(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The listener crosses as a Long handle, not as an object reference; the native side calls it
     * back through the table registered in INSTANCE.
     */
    fun uniffi_cr_android_fn_method_crshare_set_listener(`ptr`: Pointer,`listener`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_cr_android_fn_method_crshare_clear_listener(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * This takes no status argument, so it cannot report a failure. Native code calls through the
     * table after this returns, so the struct and its callbacks must stay reachable from Kotlin,
     * because JNA callback objects that are garbage collected can no longer be called.
     */
    fun uniffi_cr_android_fn_init_callback_vtable_crlistener(`vtable`: UniffiVTableCallbackInterfaceCrListener,
    ): Unit

    /**
     * Buffers from this allocator, like those from the three functions below, are released with
     * ffi_cr_android_rustbuffer_free.
     */
    fun ffi_cr_android_rustbuffer_alloc(`size`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun ffi_cr_android_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Each buffer the Kotlin side owns must be freed exactly once. Freeing it twice, or reading it
     * after it is freed, touches released memory.
     */
    fun ffi_cr_android_rustbuffer_free(`buf`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * The returned buffer takes the place of buf, so the caller keeps using the result and not the
     * argument.
     */
    fun ffi_cr_android_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Each result type has its own family of poll, cancel, free and complete. poll registers
     * callback, which native code calls with callbackData and a poll result. complete reads the
     * value and fills in the status once the future is ready. free releases the handle, after
     * which the handle must not be used.
     */
    fun ffi_cr_android_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_cancel_u8(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_free_u8(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_complete_u8(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun ffi_cr_android_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_cancel_i8(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_free_i8(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_complete_i8(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun ffi_cr_android_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_cancel_u16(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_free_u16(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_complete_u16(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short

    fun ffi_cr_android_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_cancel_i16(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_free_i16(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_complete_i16(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short

    fun ffi_cr_android_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_cancel_u32(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_free_u32(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_complete_u32(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun ffi_cr_android_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_cancel_i32(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_free_i32(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_complete_i32(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun ffi_cr_android_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_cancel_u64(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_free_u64(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_complete_u64(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun ffi_cr_android_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_cancel_i64(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_free_i64(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_complete_i64(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun ffi_cr_android_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_cancel_f32(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_free_f32(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_complete_f32(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Float

    fun ffi_cr_android_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_cancel_f64(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_free_f64(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_complete_f64(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double

    /**
     * The pointer variant hands back an object pointer, and the caller owns it just as a
     * constructor result.
     */
    fun ffi_cr_android_rust_future_poll_pointer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_cancel_pointer(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_free_pointer(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_complete_pointer(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * The RustBuffer that complete returns here belongs to the caller and must be freed.
     */
    fun ffi_cr_android_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_complete_rust_buffer(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The void variant's complete returns nothing, so a failure shows up only in its status.
     */
    fun ffi_cr_android_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_cancel_void(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_free_void(`handle`: Long,
    ): Unit

    fun ffi_cr_android_rust_future_complete_void(`handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * This takes no arguments and no status, so it can be called before anything else, which is
     * how INSTANCE uses it.
     */
    fun ffi_cr_android_uniffi_contract_version(
    ): Int

    /**
     * Each checksum function returns a Short for one exported function's signature and takes no
     * status argument. INSTANCE passes lib to uniffiCheckApiChecksums before returning it.
     */
    fun uniffi_cr_android_checksum_func_version(
    ): Short

    fun uniffi_cr_android_checksum_constructor_crshare_create(
    ): Short

    fun uniffi_cr_android_checksum_constructor_crshare_create_with_branding(
    ): Short

    fun uniffi_cr_android_checksum_constructor_crshare_create_branded(
    ): Short

    fun uniffi_cr_android_checksum_constructor_crshare_create_headless(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_autostart_supported(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_autostart_enabled(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_set_autostart(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_set_app_id(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_apply_consent_config(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_opt_in(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_opt_out(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_is_opted_in(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_consent_text(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_consent_status(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_consent_screen(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_resolved_consent(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_consent_config_version(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_has_consent_decision(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_consent_theme(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_auth_state(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_auth_status(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_start(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_stop(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_pause(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_resume(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_is_running(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_is_paused(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_serving_status(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_clear_last_error(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_earnings(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_request_cash_out_detailed(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_request_cash_out(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_last_cash_out_id(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_battery(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_is_serving_allowed(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_set_enabled(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_set_mbps(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_report_battery(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_report_network(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_last_error(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_device_id(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_app_id(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_event_seq(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_events_since(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_metrics(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_set_listener(
    ): Short

    fun uniffi_cr_android_checksum_method_crshare_clear_listener(
    ): Short

    /**
     * This checksum covers the CrListener callback method that native code calls into Kotlin, not
     * a function that Kotlin calls.
     */
    fun uniffi_cr_android_checksum_method_crlistener_on_event(
    ): Short

}
