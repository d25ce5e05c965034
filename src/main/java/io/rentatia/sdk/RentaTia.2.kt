package io.rentatia.sdk

import uniffi.cr_android.CrEventInfo

/** Time budget, in milliseconds, for fetching the consent screen. */
private const val CONSENT_FETCH_BUDGET_MS = 2500L

/** Project the UniFFI event mirror onto the public [CrEvent]. */
internal fun CrEventInfo.toCrEvent() = CrEvent(
    seq,
    atUnix,
    lastAtUnix,
    CrEventKind.valueOf(kind.name),
    code,
    message,
    count,
    isError,
)
