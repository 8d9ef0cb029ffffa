/*
 * Reads the ISO-8601 UTC instants the server sends (2026-12-17T10:00:00.000Z) as epoch
 * milliseconds, by the replica date rule. Null or any other form gives 0, which the player and live
 * presence treat as expired.
 */
package com.jaltenia

import com.jaltenia.offline.replicaDate

object PlayerExpiry {
    fun millis(value: String?): Long {
        if (value == null) return 0L
        return try { replicaDate(value) } catch (_: Exception) { 0L }
    }
}
