package uniffi.cr_android

import java.lang.ref.Cleaner

/**
 * Tasks run on the cleaner's own thread, never on the thread that registered them.
 */
internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = Cleaner.create()

    override fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): UniffiCleaner.Cleanable = JavaLangRefCleanable(
        cleaner.register(value, cleanUpTask),
    )
}
