package io.rentatia.sdk

/** Receives each event the core reports. */
fun interface CrEventListener {
  fun onEvent(event: CrEvent)
}
