package io.rentatia.sdk

/** Receives the one result of a consent request. */
fun interface CrConsentListener {
  fun onConsent(result: CrConsentResult)
}
