/*
 * The rules the streaming player rests on: expiry instants and seek clamping.
 */
package com.jaltenia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlayerRulesTest {
    @Test
    fun expiryReadsServerInstantsOnly() {
        // Worked number: 2026-12-17T10:00:00Z is 1 797 501 600 seconds after the epoch, and the
        // three fraction digits are read as milliseconds, so .123 adds 123.
        assertEquals(1_797_501_600_000L, PlayerExpiry.millis("2026-12-17T10:00:00.000Z"))
        assertEquals(1_797_501_600_123L, PlayerExpiry.millis("2026-12-17T10:00:00.123Z"))
        // Each malformed input must give 0 rather than throw: a missing fraction, a non-Z offset,
        // a space separator, an impossible date, hour 25, a bare number and a leading space. "$it"
        // names the input that failed.
        listOf(
            null, "", "2026-12-17T10:00:00Z", "2026-12-17T10:00:00.000+01:00", "2026-12-17 10:00:00.000Z",
            "2026-02-30T10:00:00.000Z", "2026-12-17T25:00:00.000Z", "1797501600000", " 2026-12-17T10:00:00.000Z",
        ).forEach { assertEquals("$it", 0L, PlayerExpiry.millis(it)) }
    }

    @Test
    fun seekIsClampedToDurationAndGate() {
        // The fraction is dropped (95 000.7 becomes 95 000), then any non-negative second or third
        // argument caps the result; with both set, the smaller cap, 60 000, wins.
        assertEquals(60_000L, PlayerSeekPolicy.position(95_000.7, 90_000L, 60_000L))
        assertEquals(90_000L, PlayerSeekPolicy.position(95_000.7, 90_000L, -1L))
        assertEquals(95_000L, PlayerSeekPolicy.position(95_000.7, -1L, -1L))
        // A negative request is floored at 0.
        assertEquals(0L, PlayerSeekPolicy.position(-5.0, 90_000L, 60_000L))
        assertEquals(30_000L, PlayerSeekPolicy.position(95_000.0, -1L, 30_000L))
        // NaN and infinity give null instead of a clamped position.
        assertNull(PlayerSeekPolicy.position(Double.NaN, -1L, -1L))
        assertNull(PlayerSeekPolicy.position(Double.POSITIVE_INFINITY, -1L, -1L))
    }
}
