/*
 * Holds one event as mutable fields: sequence number, two Unix times, a CrEventType kind, code,
 * message, count and error flag.
 */
package uniffi.cr_android

/** A user-visible event. */
data class CrEventInfo (
    var `seq`: kotlin.ULong, 
    var `atUnix`: kotlin.ULong, 
    var `lastAtUnix`: kotlin.ULong, 
    var `kind`: CrEventType, 
    var `code`: kotlin.String, 
    var `message`: kotlin.String, 
    var `count`: kotlin.UInt, 
    var `isError`: kotlin.Boolean
) {
    companion object
}
