package uniffi.cr_android

/**
 * The name JNA loads: the component name, unless the system property
 * uniffi.component.<name>.libraryOverride names another library.
 */
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "cr_android"
}
