package uniffi.cr_android

/**
 * Marker for building an object wrapper with no native object behind it.
 */
object NoPointer
