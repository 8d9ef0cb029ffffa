/*
 * Bridges read-receipt queue calls from React Native to a NativeReadOutbox and runs each one on a
 * background executor. snapshot and enqueue share the writer lane, while flush runs on the
 * separate sender lane. Each successful result triggers reconcileBackground. Its JSON is then
 * copied into a bridge map holding accountId plus any of the three id arrays present. Once
 * invalidate clears alive, new calls are rejected, queued work neither resolves nor rejects its
 * promise, and a running flush aborts at its next check.
 */
package com.jaltenia.offline

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.jaltenia.specs.NativeFoximoonReadOutboxSpec
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class FoximoonReadOutbox(private val context: ReactApplicationContext) :
  NativeFoximoonReadOutboxSpec(context) {
  private val manager = NativeReadOutbox.production(context)
  // Local writes and network delivery have independent single-worker lanes, so
  // a slow delivery cannot block local writes.
  private val writer = Executors.newSingleThreadExecutor()
  private val sender = Executors.newSingleThreadExecutor()
  private val alive = AtomicBoolean(true)

  private fun perform(
    promise: Promise,
    network: Boolean = false,
    work: () -> JSONObject,
  ) {
    // After teardown the call is rejected at once rather than queued on a shut-down executor.
    if (!alive.get()) {
      promise.reject("SYNC_UNAVAILABLE", "Read receipt queue unavailable")
      return
    }
    try {
      val lane = if (network) sender else writer
      lane.execute {
        try {
          val response = work()
          // Reconciliation runs before the result is bridged, so if it throws, the caller gets a
          // rejection even though the work itself completed.
          NativeOfflineDownloads.production(context).reconcileBackground()
          val bridge = Arguments.createMap()
          bridge.putString("accountId", offlineString(response, "accountId"))
          for (key in listOf("pendingReadIds", "deliveredIds", "discardedIds")) {
            // Absent keys are left out of the map rather than sent as empty arrays.
            if (!response.has(key)) continue
            val array = Arguments.createArray()
            val ids = response.getJSONArray(key)
            for (index in 0 until ids.length()) array.pushString(ids.getString(index))
            bridge.putArray(key, array)
          }
          // After invalidate the promise is deliberately left unsettled.
          if (alive.get()) promise.resolve(bridge)
        } catch (error: Exception) {
          val code = readReceiptFailureCode(error)
          if (alive.get()) promise.reject(code, "Read receipt operation could not complete")
        }
      }
    } catch (_: Exception) {
      // execute on a shut-down executor throws, which lands here when invalidate races this call.
      promise.reject("SYNC_UNAVAILABLE", "Read receipt queue unavailable")
    }
  }

  override fun snapshot(accountId: String, promise: Promise) =
    perform(promise) { manager.snapshot(accountId) }

  override fun enqueue(accountId: String, notificationId: String, promise: Promise) =
    perform(promise) { manager.enqueue(accountId, notificationId) }

  override fun flush(accountId: String, promise: Promise) = perform(promise, network = true) {
    manager.flush(accountId) {
      // Whenever manager.flush runs this check after invalidation, it aborts the flush with
      // ReadOutboxAccountChanged.
      if (!alive.get()) throw ReadOutboxAccountChanged()
    }
  }

  override fun invalidate() {
    alive.set(false)
    // alive is cleared first, so tasks interrupted or dropped by shutdownNow never touch their
    // promises.
    writer.shutdownNow()
    sender.shutdownNow()
    super.invalidate()
  }
}
