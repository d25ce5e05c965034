package uniffi.cr_android

/**
 * An object holding a native resource that destroy() releases.
 */
interface Disposable {
    fun destroy()
}
