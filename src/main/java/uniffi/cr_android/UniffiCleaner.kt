package uniffi.cr_android

/**
 * Runs a clean-up task once its value becomes unreachable, unless clean() ran it first.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}

/**
 * The cleaner the bindings use: java.lang.ref.Cleaner.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    JavaLangRefCleaner()
