package io.rentatia.sdk

/** How a consent request ended; DISMISSED means closed without an answer. */
enum class CrConsentResult {
  GRANTED,
  DECLINED,
  DISMISSED,
}
