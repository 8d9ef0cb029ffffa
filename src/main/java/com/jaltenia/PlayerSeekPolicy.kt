/*
 * Turns a requested seek position into a bounded millisecond value.
 */
package com.jaltenia

/** Clamps a seek target to the known duration and an optional gate; null for non-finite targets. */
object PlayerSeekPolicy {
    fun position(requested: Double, duration: Long, gate: Long): Long? {
        if (!requested.isFinite()) return null
        val durationLimit = if (duration >= 0) duration else Long.MAX_VALUE
        // Negative values mean no limit. For example, 95000.7 with duration 90000 and gate 60000
        // gives 60000.
        val gateLimit = if (gate >= 0) minOf(durationLimit, gate) else durationLimit
        return requested.toLong().coerceIn(0L, gateLimit)
    }
}
