package uniffi.cr_android

/**
 * A host-supplied event listener.
 */
interface CrListener {
    
    /**
     * Errors arrive through this same method; check isError on the event to tell them apart.
     */
    fun onEvent(`event`: CrEventInfo)
    
    companion object
}
