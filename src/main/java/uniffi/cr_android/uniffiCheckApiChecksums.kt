/*
 * Compares each checksum the loaded native library reports against a fixed expected Short, in
 * sequence, and throws at the first mismatch. A mismatch means the library and these bindings were
 * generated from different interface definitions, so calls through them could encode arguments or
 * results differently on each side. Nothing is stored: the function either returns or throws.
 */
package uniffi.cr_android

/**
 * Each exported function's checksum must match the value these bindings were made for.
 */
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    // Kotlin literals are Ints, so toShort() brings each one to the Short the library returns.
    // Every expected value here is below 32768, so none wraps negative.
    if (lib.uniffi_cr_android_checksum_func_version() != 7090.toShort()) {
        // The message is the same for every check and names no function, so only the stack trace
        // shows which comparison failed.
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Each constructor (create, create_with_branding, create_branded and create_headless) carries
    // its own value, so changing one constructor's signature trips only its check.
    if (lib.uniffi_cr_android_checksum_constructor_crshare_create() != 2291.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_constructor_crshare_create_with_branding() != 29092.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_constructor_crshare_create_branded() != 8087.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // A mismatch here throws before any CrShare method checksum is compared.
    if (lib.uniffi_cr_android_checksum_constructor_crshare_create_headless() != 23155.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // One method check follows per exported CrShare method, each compared the same way. Their
    // order only decides which mismatch is reported first.
    if (lib.uniffi_cr_android_checksum_method_crshare_autostart_supported() != 25745.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_autostart_enabled() != 8722.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_set_autostart() != 3140.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // set_app_id here and app_id further down are separate exports with unrelated expected values.
    if (lib.uniffi_cr_android_checksum_method_crshare_set_app_id() != 26806.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Each consent-related function is checked separately, so one rebuilt entry point fails alone
    // even when its neighbours still match.
    if (lib.uniffi_cr_android_checksum_method_crshare_apply_consent_config() != 24306.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_opt_in() != 32237.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_opt_out() != 21449.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_is_opted_in() != 26401.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // consent_text through resolved_consent are four exports checked one by one.
    if (lib.uniffi_cr_android_checksum_method_crshare_consent_text() != 18409.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_consent_status() != 18616.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_consent_screen() != 12767.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_resolved_consent() != 27134.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_consent_config_version() != 16068.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_has_consent_decision() != 29347.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_consent_theme() != 28099.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Both auth checks call separate library functions, so each can fail without the other.
    if (lib.uniffi_cr_android_checksum_method_crshare_auth_state() != 19888.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_auth_status() != 11342.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // start, stop, pause and resume are checked in turn, each against its own expected Short.
    if (lib.uniffi_cr_android_checksum_method_crshare_start() != 6976.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_stop() != 2390.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_pause() != 14562.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_resume() != 15608.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The is_running and is_paused checks come after the four calls above; the order only decides
    // which mismatch throws first.
    if (lib.uniffi_cr_android_checksum_method_crshare_is_running() != 25267.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_is_paused() != 19894.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_serving_status() != 30557.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_clear_last_error() != 12515.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The earnings and cash-out checks follow. request_cash_out and request_cash_out_detailed are
    // separate exports, each checked against its own value.
    if (lib.uniffi_cr_android_checksum_method_crshare_earnings() != 29093.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_request_cash_out_detailed() != 30341.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_request_cash_out() != 308.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // last_cash_out_id is checked apart from the two request functions above it.
    if (lib.uniffi_cr_android_checksum_method_crshare_last_cash_out_id() != 23269.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_battery() != 29548.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_is_serving_allowed() != 5657.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The setters are compared the same way as the getters; a setter's checksum covers its
    // argument list as well.
    if (lib.uniffi_cr_android_checksum_method_crshare_set_enabled() != 18495.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_set_mbps() != 15605.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // report_battery and report_network are checked separately from the battery getter above.
    if (lib.uniffi_cr_android_checksum_method_crshare_report_battery() != 4570.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_report_network() != 27847.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_last_error() != 25185.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // device_id and app_id follow last_error, each a plain comparison.
    if (lib.uniffi_cr_android_checksum_method_crshare_device_id() != 17238.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_app_id() != 26987.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // event_seq and events_since are checked next, then metrics.
    if (lib.uniffi_cr_android_checksum_method_crshare_event_seq() != 29099.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_events_since() != 9295.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_metrics() != 25585.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The listener setters are checked just before the callback method, so every exported CrShare
    // method is compared before the callback interface.
    if (lib.uniffi_cr_android_checksum_method_crshare_set_listener() != 20533.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cr_android_checksum_method_crshare_clear_listener() != 5268.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // This check covers the callback side. The native code calls the listener's event method
    // through the signature UniffiCallbackInterfaceCrListenerMethod0 declares, so a mismatch means
    // the two sides may disagree about that call's arguments.
    if (lib.uniffi_cr_android_checksum_method_crlistener_on_event() != 12014.toShort()) {
        // Reaching the end means every listed checksum matched; the function returns Unit and
        // keeps no record of the result.
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}
