package uniffi.cr_android

/** The Android sharing engine. */
interface CrShareInterface {
    
    /** The app id of this engine. */
    fun `appId`(): kotlin.String
    
    /**
     * Apply a managed consent config JSON. Returns the contract version
     * recorded.
     */
    fun `applyConsentConfig`(`json`: kotlin.String): kotlin.ULong?
    
    /** Current auth state. */
    fun `authState`(): CrAuthState
    
    /** The device-session auth status. */
    fun `authStatus`(): CrAuthStatus
    
    /** Whether device-boot autostart is enabled. */
    fun `autostartEnabled`(): kotlin.Boolean
    
    /** Whether device-boot autostart is supported on this host. */
    fun `autostartSupported`(): kotlin.Boolean
    
    /** The last host-reported battery sample. */
    fun `battery`(): CrBattery?
    
    /** Clear the retained last error. */
    fun `clearLastError`()
    
    /** Clear the registered listener. */
    fun `clearListener`()
    
    /** The applied consent contract version. */
    fun `consentConfigVersion`(): kotlin.ULong
    
    /** Render-ready consent screen. */
    fun `consentScreen`(): ManagedConsentScreen
    
    /** The user's recorded consent decision. */
    fun `consentStatus`(): CrConsentStatus
    
    /** The default consent copy. */
    fun `consentText`(): ConsentCopy
    
    /** The resolved consent theme. */
    fun `consentTheme`(): ConsentColors
    
    /** The stable device id. */
    fun `deviceId`(): kotlin.String
    
    /** The earnings readout. */
    fun `earnings`(): Earnings
    
    /** The newest event sequence. */
    fun `eventSeq`(): kotlin.ULong
    
    /** The events newer than `since`. */
    fun `eventsSince`(`since`: kotlin.ULong): List<CrEventInfo>
    
    /** `true` once the user has recorded any consent decision. */
    fun `hasConsentDecision`(): kotlin.Boolean
    
    /** Whether the user has opted in. */
    fun `isOptedIn`(): kotlin.Boolean
    
    /** Whether serving is paused. */
    fun `isPaused`(): kotlin.Boolean
    
    /** Whether the sharing session is running. */
    fun `isRunning`(): kotlin.Boolean
    
    /** Whether serving is currently allowed. */
    fun `isServingAllowed`(): kotlin.Boolean
    
    /** The id of the most recent cash-out request. */
    fun `lastCashOutId`(): kotlin.String?
    
    /** The most recent error, or `null` when there is none. */
    fun `lastError`(): CrEventInfo?
    
    /** Live metrics. */
    fun `metrics`(): ShareMetrics
    
    /** Record consent and start sharing. */
    fun `optIn`()
    
    /** Revoke consent and stop sharing. */
    fun `optOut`()
    
    /** Pause serving. */
    fun `pause`()
    
    /** Feed the host-reported battery state into the engine. */
    fun `reportBattery`(`percent`: kotlin.UByte?, `state`: CrChargingState?, `tempC`: kotlin.UByte?)
    
    /** Feed the host-reported best-guess network type into the engine. */
    fun `reportNetwork`(`network`: CrNetworkType)
    
    /** Request a cash-out. */
    fun `requestCashOut`(): kotlin.Double?
    
    /** Request a cash-out and return the full structured outcome. */
    fun `requestCashOutDetailed`(): CrCashOutResult
    
    /** The effective consent copy. */
    fun `resolvedConsent`(): ResolvedConsentCopy
    
    /** Resume serving. */
    fun `resume`()
    
    /** Derived serving status with a readable reason. */
    fun `servingStatus`(): CrServingStatus
    
    /** Set the app id. */
    fun `setAppId`(`appId`: kotlin.String)
    
    /**
     * Enable or disable device-boot autostart. Returns whether the
     * change succeeded.
     */
    fun `setAutostart`(`enabled`: kotlin.Boolean): kotlin.Boolean
    
    /** Set whether sharing is enabled. */
    fun `setEnabled`(`enabled`: kotlin.Boolean)
    
    /** Register the host event listener. */
    fun `setListener`(`listener`: CrListener)
    
    /** Hint the live link bandwidth in Mbps. */
    fun `setMbps`(`mbps`: kotlin.UInt)
    
    /** Start the sharing session. */
    fun `start`()
    
    /** Stop sharing. */
    fun `stop`()
    
    /**
     * Empty, but it lets callers declare extension members on the type through
     * CrShareInterface.Companion. For polling, keep the highest seq seen and pass it to
     * eventsSince; eventSeq() gives the newest sequence to resume from. reportBattery takes
     * percent and tempC as UByte, so both range from 0 to 255 and a negative temperature cannot be
     * passed; null is a separate value from 0. setMbps takes a UInt, so the hint cannot be
     * negative. optIn both records consent and starts sharing, and optOut both revokes consent and
     * stops sharing, so neither needs a separate start or stop call. requestCashOutDetailed
     * reports the status and amounts when a refusal's reason matters.
     */
    companion object
}
