package uniffi.cr_android

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class CrShare: Disposable, AutoCloseable, CrShareInterface
{

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // Registers cleanup for when this wrapper becomes unreachable, so the native object is
        // still freed if close()/destroy() is never called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Creates an object with no connected Rust object. Any attempt to actually use an
     * object constructed this way will fail.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // `pointer` is null at this point, so the registered action never frees anything.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Null only for instances built with NoPointer.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // Guards the single decrement of the initial count. Without it, repeated destroy() calls could
    // drive the counter to 0 while calls are still running.
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the wrapper's own reference, which only destroy() removes. Each in-flight
    // call adds one. The native object is cleaned when the count reaches 0, so whichever of
    // destroy() and the last running call finishes later does the cleanup. For example, destroy()
    // during one call goes 2 -> 1, and that call's finally goes 1 -> 0 and cleans.
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached here only when no call is in flight. Otherwise the last call's finally
                // block cleans up.
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // A second close() does nothing, because destroy() ignores every call after the first.
        this.destroy()
    }

    internal fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Read, validate, then compare-and-set. If another thread changed the count in
            // between, the loop rereads instead of acting on a stale value.
            val c = this.callCounter.get()
            // 0 means the object has been cleaned or is being cleaned, so the handle must not be
            // used.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses to increment rather than let c + 1 wrap to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives the handle returned by the clone call, not `pointer` itself.
            // Because the counter was raised above, a concurrent destroy() cannot clean the object
            // until this call's finally block runs.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A null pointer means there is no native object to free.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_cr_android_fn_free_crshare(ptr, status)
                }
            }
        }
    }

    // On a NoPointer instance, `pointer!!` throws NullPointerException. That is what makes every
    // method fail on such an object.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_cr_android_fn_clone_crshare(pointer!!, status)
        }
    }

    
    /**
     * The app_id this run reports under.
     */override fun `appId`(): kotlin.String {
        // The raw result is lifted after callWithPointer returns, that is, after the counter has
        // been decremented again.
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_app_id(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Applies a consent config given as JSON. Returns the written version on success,
     * or `null` on failure.
     */override fun `applyConsentConfig`(`json`: kotlin.String): kotlin.ULong? {
        // A null result signals failure. On success the value is the written version, which
        // consentConfigVersion() should then report.
        return FfiConverterOptionalULong.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_apply_consent_config(
        it, 
        FfiConverterString.lower(`json`),_status)
}
    }
                )
            }
    
    
    /**
     * The linked account identity.
     */override fun `authState`(): CrAuthState {
        return FfiConverterTypeCrAuthState.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_auth_state(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * The auth verdict.
     */override fun `authStatus`(): CrAuthStatus {
        return FfiConverterTypeCrAuthStatus.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_auth_status(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * The desktop/start-on-login flag as last set.
     */override fun `autostartEnabled`(): kotlin.Boolean {
        return FfiConverterBoolean.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_autostart_enabled(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Whether the desktop start-on-login primitive is available on this platform.
     */override fun `autostartSupported`(): kotlin.Boolean {
        return FfiConverterBoolean.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_autostart_supported(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * The last reported battery, or `null` if none.
     */override fun `battery`(): CrBattery? {
        return FfiConverterOptionalTypeCrBattery.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_battery(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Clear the retained last error.
     */override fun `clearLastError`() {
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_clear_last_error(
        it, _status)
}
            }
    }
    
    
    /**
     * Unregister the listener.
     */override fun `clearListener`() {
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_clear_listener(
        it, _status)
}
            }
    }
    
    
    /**
     * The consent config version last applied.
     */override fun `consentConfigVersion`(): kotlin.ULong {
        return FfiConverterULong.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_consent_config_version(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * The managed consent screen resolved from the current config.
     */override fun `consentScreen`(): ManagedConsentScreen {
        return FfiConverterTypeManagedConsentScreen.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_consent_screen(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Current consent.
     */override fun `consentStatus`(): CrConsentStatus {
        return FfiConverterTypeCrConsentStatus.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_consent_status(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Consent-modal disclosure copy.
     */override fun `consentText`(): ConsentCopy {
        return FfiConverterTypeConsentCopy.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_consent_text(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Resolved consent-screen colors.
     */override fun `consentTheme`(): ConsentColors {
        return FfiConverterTypeConsentColors.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_consent_theme(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * The stable device id.
     */override fun `deviceId`(): kotlin.String {
        return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_device_id(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Accrued earnings.
     */override fun `earnings`(): Earnings {
        return FfiConverterTypeEarnings.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_earnings(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * The current event sequence; pass it to [eventsSince] to page the buffer.
     */override fun `eventSeq`(): kotlin.ULong {
        // Read this before handling a page, and pass it to the next eventsSince() call to avoid
        // receiving events twice.
        return FfiConverterULong.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_event_seq(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Events with `seq` strictly greater than `since` (0 = from start).
     */override fun `eventsSince`(`since`: kotlin.ULong): List<CrEventInfo> {
        // Pass 0 for the whole buffer, or a value from eventSeq() to page forward. For example, if
        // eventSeq() returned 5, a later eventsSince(5) yields only events with seq 6 and above.
        return FfiConverterSequenceTypeCrEventInfo.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_events_since(
        it, 
        FfiConverterULong.lower(`since`),_status)
}
    }
                )
            }
    
    
    /**
     * Whether an explicit consent decision has ever been made.
     */override fun `hasConsentDecision`(): kotlin.Boolean {
        return FfiConverterBoolean.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_has_consent_decision(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Whether currently opted in.
     */override fun `isOptedIn`(): kotlin.Boolean {
        return FfiConverterBoolean.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_is_opted_in(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Whether paused.
     */override fun `isPaused`(): kotlin.Boolean {
        return FfiConverterBoolean.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_is_paused(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Whether the engine is running.
     */override fun `isRunning`(): kotlin.Boolean {
        return FfiConverterBoolean.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_is_running(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Whether serving is allowed.
     */override fun `isServingAllowed`(): kotlin.Boolean {
        return FfiConverterBoolean.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_is_serving_allowed(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * The id from the last successful cash-out, or `null`.
     */override fun `lastCashOutId`(): kotlin.String? {
        return FfiConverterOptionalString.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_last_cash_out_id(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * The most recent retained error, or `null` if none.
     */override fun `lastError`(): CrEventInfo? {
        // clearLastError() resets what this returns.
        return FfiConverterOptionalTypeCrEventInfo.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_last_error(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Read-only telemetry.
     */override fun `metrics`(): ShareMetrics {
        return FfiConverterTypeShareMetrics.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_metrics(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Record an opt-in decision.
     */override fun `optIn`() {
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_opt_in(it,_status)
 }
            }
    }
    
    
    /**
     * Record an opt-out decision.
     */override fun `optOut`() {
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_opt_out(it,_status)
 }
            }
    }
    
    
    /**
     * Pause; resumable later.
     */override fun `pause`() {
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_pause(it,_status)
 }
            }
    }
    
    
    /**
     * Report a battery reading.
     */override fun `reportBattery`(`percent`: kotlin.UByte?, `state`: CrChargingState?, `tempC`: kotlin.UByte?) {
            // Each argument is lowered independently and may be null on its own. percent and tempC
            // are unsigned bytes, limited to 0..255.
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_report_battery(
        it, 
        FfiConverterOptionalUByte.lower(`percent`),
        FfiConverterOptionalTypeCrChargingState.lower(`state`),
        FfiConverterOptionalUByte.lower(`tempC`),_status)
}
            }
    }
    
    
    /**
     * Report the network transport.
     */override fun `reportNetwork`(`network`: CrNetworkType) {
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_report_network(
        it, 
        FfiConverterTypeCrNetworkType.lower(`network`),_status)
}
            }
    }
    
    
    /**
     * Ask for a cash-out; `null` if it did not go through. Use [requestCashOutDetailed]
     * for the reason.
     */override fun `requestCashOut`(): kotlin.Double? {
        // A null result carries no reason. requestCashOutDetailed() reports why the request did
        // not proceed.
        return FfiConverterOptionalDouble.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_request_cash_out(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Cash-out request that reports why it can't proceed.
     */override fun `requestCashOutDetailed`(): CrCashOutResult {
        return FfiConverterTypeCrCashOutResult.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_request_cash_out_detailed(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * The resolved consent screen copy.
     */override fun `resolvedConsent`(): ResolvedConsentCopy {
        return FfiConverterTypeResolvedConsentCopy.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_resolved_consent(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Resume.
     */override fun `resume`() {
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_resume(it,_status)
 }
            }
    }
    
    
    /**
     * The serving eligibility status.
     */override fun `servingStatus`(): CrServingStatus {
        return FfiConverterTypeCrServingStatus.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_serving_status(
        it, _status)
}
    }
                )
            }
    
    
    /**
     * Set this publisher's app_id.
     */override fun `setAppId`(`appId`: kotlin.String) {
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_set_app_id(
        it, 
        FfiConverterString.lower(`appId`),_status)
}
            }
    }
    
    
    /**
     * Set the desktop/start-on-login flag. Returns whether the platform applied it.
     */override fun `setAutostart`(`enabled`: kotlin.Boolean): kotlin.Boolean {
        return FfiConverterBoolean.lift(
    callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_set_autostart(
        it, 
        FfiConverterBoolean.lower(`enabled`),_status)
}
    }
                )
            }
    
    
    /**
     * Mode toggle.
     */override fun `setEnabled`(`enabled`: kotlin.Boolean) {
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_set_enabled(
        it, 
        FfiConverterBoolean.lower(`enabled`),_status)
}
            }
    }
    
    
    /**
     * Register the event listener.
     */override fun `setListener`(`listener`: CrListener) {
            // The listener is lowered and handed across for later events. clearListener()
            // unregisters it.
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_set_listener(
        it, 
        FfiConverterTypeCrListener.lower(`listener`),_status)
}
            }
    }
    
    
    /**
     * Advertised-bandwidth hint.
     */override fun `setMbps`(`mbps`: kotlin.UInt) {
            // Unsigned 32-bit value.
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_set_mbps(
        it, 
        FfiConverterUInt.lower(`mbps`),_status)
}
            }
    }
    
    
    /**
     * Start the engine.
     */override fun `start`() {
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_start(
        it, _status)
}
            }
    }
    
    
    /**
     * Stop the engine.
     */override fun `stop`() {
            callWithPointer {
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_method_crshare_stop(
        it, _status)
}
            }
    }
    
    
    
    
    companion object {
        
        /**
         * Create a share configured to `server` + `port`, authenticated with `developerKey`,
         * keyed off `uid`.
         */fun `create`(`server`: kotlin.String, `port`: kotlin.UShort, `developerKey`: kotlin.String, `uid`: kotlin.String): CrShare {
            // Each factory returns a wrapper owning a new native object. Callers should close()
            // it, or use it in a `use` block, rather than waiting for the cleaner.
            return FfiConverterTypeCrShare.lift(
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_constructor_crshare_create(
        FfiConverterString.lower(`server`),
        FfiConverterUShort.lower(`port`),
        FfiConverterString.lower(`developerKey`),
        FfiConverterString.lower(`uid`),_status)
}
                )
        }
        
        /**
         * As [create] but with brand colors for the consent modal.
         */fun `createBranded`(`server`: kotlin.String, `port`: kotlin.UShort, `developerKey`: kotlin.String, `uid`: kotlin.String, `background`: kotlin.String, `text`: kotlin.String, `accent`: kotlin.String, `muted`: kotlin.String): CrShare {
            // The four color strings are lowered unchanged, with no format check on this side.
            return FfiConverterTypeCrShare.lift(
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_constructor_crshare_create_branded(
        FfiConverterString.lower(`server`),
        FfiConverterUShort.lower(`port`),
        FfiConverterString.lower(`developerKey`),
        FfiConverterString.lower(`uid`),
        FfiConverterString.lower(`background`),
        FfiConverterString.lower(`text`),
        FfiConverterString.lower(`accent`),
        FfiConverterString.lower(`muted`),_status)
}
                )
        }
        
        /**
         * As [create] but with a host-supplied stable `deviceId`.
         */fun `createHeadless`(`server`: kotlin.String, `port`: kotlin.UShort, `developerKey`: kotlin.String, `uid`: kotlin.String, `deviceId`: kotlin.String): CrShare {
            // The caller supplies deviceId here instead of it being derived. deviceId() returns
            // the stable device id.
            return FfiConverterTypeCrShare.lift(
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_constructor_crshare_create_headless(
        FfiConverterString.lower(`server`),
        FfiConverterUShort.lower(`port`),
        FfiConverterString.lower(`developerKey`),
        FfiConverterString.lower(`uid`),
        FfiConverterString.lower(`deviceId`),_status)
}
                )
        }
        
        /**
         * As [create] but with [ConsentColors] / [ConsentCustomization] values.
         */fun `createWithBranding`(`server`: kotlin.String, `port`: kotlin.UShort, `developerKey`: kotlin.String, `uid`: kotlin.String, `colors`: ConsentColors, `custom`: ConsentCustomization): CrShare {
            // Takes structured ConsentColors and ConsentCustomization values in place of
            // createBranded's separate color strings.
            return FfiConverterTypeCrShare.lift(
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_constructor_crshare_create_with_branding(
        FfiConverterString.lower(`server`),
        FfiConverterUShort.lower(`port`),
        FfiConverterString.lower(`developerKey`),
        FfiConverterString.lower(`uid`),
        FfiConverterTypeConsentColors.lower(`colors`),
        FfiConverterTypeConsentCustomization.lower(`custom`),_status)
}
                )
        }
        
    }
    
}
