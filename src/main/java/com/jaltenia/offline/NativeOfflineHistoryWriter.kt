/*
 * Hands playback history to persist on one worker thread, so record never blocks on storage.
 */
package com.jaltenia.offline

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Persists playback history on one background thread, keeping at most one pending write. */
class NativeOfflineHistoryWriter(
  private val persist: (Long, Long, Boolean) -> Unit,
) : AutoCloseable {
  /**
   * With one thread and a queue of one, DiscardOldestPolicy drops the queued write when a newer
   * one arrives, so only the latest pending value survives; after close, new records are
   * discarded.
   */
  private val worker = object : ThreadPoolExecutor(
    1,
    1,
    0L,
    TimeUnit.MILLISECONDS,
    ArrayBlockingQueue(1),
    ThreadPoolExecutor.DiscardOldestPolicy(),
  ) {
    // Closes persist once the worker has finished, if it is AutoCloseable.
    override fun terminated() {
      try {
        (persist as? AutoCloseable)?.close()
      } finally {
        super.terminated()
      }
    }
  }

  fun record(position: Long, duration: Long, completed: Boolean) {
    worker.execute {
      try {
        persist(position, duration, completed)
      } catch (error: Exception) {
      }
    }
  }

  override fun close() {
    worker.shutdown()
  }
}
