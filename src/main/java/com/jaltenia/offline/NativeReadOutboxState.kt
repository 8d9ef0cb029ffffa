/*
 * Holds the process-wide read receipt state NativeReadOutbox and NativeReadOutboxStore share: the
 * lock, the per-account epoch and revision maps (keyed by no-backup root plus account, read and
 * written only under readOutboxLock), the queued receipt row, the account-change failure and the
 * promise code each failure maps to.
 */
package com.jaltenia.offline

import java.io.IOException

internal val readOutboxLock = Any()

/** Bumped by invalidateAccount; a flush holding an older epoch stops at its next locked step. */
internal val readOutboxEpochs = mutableMapOf<String, Long>()

/** Advances on every queue change and account invalidation. */
internal val readOutboxRevisions = mutableMapOf<String, Long>()

/** One queued receipt: a random UUID of the entry and the inbox notice it marks read. */
internal data class PendingRead(val id: String, val notificationId: String)

internal class ReadOutboxAccountChanged : IOException("Read receipt account changed")

/**
 * An account change gives SYNC_ACCOUNT_CHANGED, a 401 or 409 response SYNC_AUTH_REQUIRED, and any
 * other failure, including an invalid target, SYNC_UNAVAILABLE.
 */
internal fun readReceiptFailureCode(error: Exception): String = when {
    error is ReadOutboxAccountChanged -> "SYNC_ACCOUNT_CHANGED"
    error is OfflineHttpFailure && error.status in setOf(401, 409) -> "SYNC_AUTH_REQUIRED"
    else -> "SYNC_UNAVAILABLE"
}
