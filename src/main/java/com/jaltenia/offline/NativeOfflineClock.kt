/*
 * Abstracts the time sources: wall-clock and elapsed milliseconds, plus a boot-session identity.
 */
package com.jaltenia.offline

interface NativeOfflineClock {
  /** Wall-clock time in milliseconds. */
  fun wallMillis(): Long

  /** Elapsed time in milliseconds. */
  fun elapsedMillis(): Long

  /** Identity of the current boot session. */
  fun boot(): Int
}
