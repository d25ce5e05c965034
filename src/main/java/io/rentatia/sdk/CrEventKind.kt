package io.rentatia.sdk

/** The kind of a user-visible event; mirrors the core's event types constant for constant. */
enum class CrEventKind {
  CONNECTED,
  DISCONNECTED,
  WORKER_CHANGED,
  DNS_FAILED,
  CONNECT_FAILED,
  HANDSHAKE_FAILED,
  ENCRYPTION_FAILED,
  REJECTED_BY_WORKER,
  TARGET_BLOCKED,
  QUOTA_EXCEEDED,
  PROTECTION_BACKOFF,
  RESUMED,
  AUTH_REJECTED,
}
