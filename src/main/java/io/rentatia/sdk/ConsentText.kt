package io.rentatia.sdk

/**
 * The default consent disclosure copy and its document links.
 */
class ConsentText(
  val title: String,
  val intro: String,
  val acknowledgement: String,
  val safety: String,
  val age: String,
  val accept: String,
  val decline: String,
  val termsUrl: String,
  val privacyUrl: String,
  val eulaUrl: String,
)
