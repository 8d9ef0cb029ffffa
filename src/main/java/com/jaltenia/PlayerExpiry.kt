/*
 * Reads the ISO-8601 UTC instants the server sends (2026-12-17T10:00:00.000Z) as epoch
 * milliseconds. Null or any other form gives 0, which the player and live presence treat as expired.
 */
package com.jaltenia

import java.time.Instant
import java.time.format.DateTimeParseException

object PlayerExpiry {
    private val FORMAT = Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z")

    fun millis(value: String?): Long {
        if (value == null || !FORMAT.matches(value)) return 0L
        return try {
            Instant.parse(value).toEpochMilli().coerceAtLeast(0L)
        } catch (_: DateTimeParseException) {
            0L
        }
    }
}
