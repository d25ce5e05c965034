package io.rentatia.sdk

/**
 * All the strings the consent screen displays.
 */
class ResolvedConsent(
    val title: String,
    val appName: String,
    val intro: String,
    val message: String,
    val acknowledgement: String,
    val safety: String,
    val age: String,
    val accept: String,
    val decline: String,
    val termsUrl: String,
    val privacyUrl: String,
    val eulaUrl: String,
)
