package uniffi.cr_android

import java.lang.ref.Cleaner

/**
 * A task runs on the cleaner's own thread once its value is unreachable, or on the caller's
 * thread when clean() is called first.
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
