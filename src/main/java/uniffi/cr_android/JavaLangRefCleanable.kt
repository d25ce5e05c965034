package uniffi.cr_android

import java.lang.ref.Cleaner

/**
 * clean() runs the task at most once, whether it is called here or by the cleaner's thread.
 */
internal class JavaLangRefCleanable(
    val cleanable: Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
