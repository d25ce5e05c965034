package uniffi.cr_android

/**
 * The native core's version string.
 */
fun `version`(): kotlin.String {
    return FfiConverterString.lift(
    uniffiRustCall { _status ->
    UniffiLib.INSTANCE.uniffi_cr_android_fn_func_version(
        _status)
}
    )
}
