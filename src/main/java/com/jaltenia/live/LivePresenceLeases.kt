/*
 * Holds each connection id's ready-lease deadline on the elapsed-realtime clock. An unknown id
 * reads as deadline 0, so valid returns false for it.
 */
package com.jaltenia.live

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

object LivePresenceLeases {
  private val deadlines = ConcurrentHashMap<String, Long>()
  fun ready(id: String, remaining: Long) { deadlines[id] = SystemClock.elapsedRealtime() + remaining }
  fun valid(id: String): Boolean = (deadlines[id] ?: 0L) > SystemClock.elapsedRealtime()
  fun remove(id: String) { deadlines.remove(id) }
}
