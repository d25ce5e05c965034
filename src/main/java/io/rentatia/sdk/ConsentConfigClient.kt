package io.rentatia.sdk

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import uniffi.cr_android.CrShare

/**
 * Fetches the app's consent config from the vendor's consent endpoint and applies it to the core.
 * A failed fetch leaves the stored config as it was.
 */
internal object ConsentConfigClient {
  private const val TIMEOUT_MS = 10_000

  /** Fetches and applies on a background thread; returns at once. */
  fun refresh(inner: CrShare, endpoint: String, developerKey: String, appId: String) {
    fetchThread(inner, endpoint, developerKey, appId).start()
  }

  /** Fetches and applies, waiting at most [budgetMs]; a slower fetch still applies when it ends. */
  fun refreshBlocking(inner: CrShare, endpoint: String, developerKey: String, appId: String, budgetMs: Long) {
    val t = fetchThread(inner, endpoint, developerKey, appId)
    t.start()
    t.join(budgetMs)
  }

  private fun fetchThread(inner: CrShare, endpoint: String, developerKey: String, appId: String) =
    Thread({ fetchAndApply(inner, endpoint, developerKey, appId) }, "cr-consent-config").apply { isDaemon = true }

  private fun fetchAndApply(inner: CrShare, endpoint: String, developerKey: String, appId: String) {
    runCatching {
      val url = URL(endpoint.trimEnd('/') + "/v1/consent-config?app_id=" + URLEncoder.encode(appId, "UTF-8"))
      val conn = url.openConnection() as HttpURLConnection
      try {
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("X-Developer-Key", developerKey)
        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
          val json = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
          inner.applyConsentConfig(json)
        }
      } finally {
        conn.disconnect()
      }
    }
  }
}
