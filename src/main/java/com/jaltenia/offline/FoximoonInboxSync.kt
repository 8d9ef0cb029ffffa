/*
 * Serves React Native inbox requests by running the native inbox manager off the calling thread
 * and returning its JSON as a native map. Snapshots run on the reader executor and syncs on the
 * sender executor, so a quick local read never waits behind a network sync. The shared alive flag
 * is cleared by invalidate. Once it is cleared, new calls are rejected, a running sync is aborted
 * through its check callback, and finished work no longer settles promises.
 */
package com.jaltenia.offline

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.jaltenia.specs.NativeFoximoonInboxSyncSpec
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class FoximoonInboxSync(
    private val context: ReactApplicationContext,
) : NativeFoximoonInboxSyncSpec(context) {
    private val manager = NativeInboxSync.production(context)
    private val reader = Executors.newSingleThreadExecutor()
    private val sender = Executors.newSingleThreadExecutor()
    private val alive = AtomicBoolean(true)

    /**
     * If the module is invalidated while the task runs, its promise is never settled.
     */
    private fun perform(
        promise: Promise,
        network: Boolean,
        work: () -> JSONObject?,
    ) {
        if (!alive.get()) {
            promise.reject("SYNC_UNAVAILABLE", "Inbox unavailable")
            return
        }
        try {
            (if (network) sender else reader).execute {
                try {
                    val value = work()
                    if (network) {
                        // Runs only after a sync returned without throwing, so download
                        // reconciliation follows fresh inbox data; a failure here rejects the
                        // whole call.
                        NativeOfflineDownloads.production(context).reconcileBackground()
                    }
                    if (alive.get()) {
                        promise.resolve(value?.let { Arguments.makeNativeMap(map(it)) })
                    }
                } catch (error: Exception) {
                    val code = when {
                        error is InboxAccountChanged || error is ReadOutboxAccountChanged -> {
                            "SYNC_ACCOUNT_CHANGED"
                        }
                        // For example, status 401 or 409 gives SYNC_AUTH_REQUIRED, while 500 or a
                        // JSON error gives SYNC_UNAVAILABLE.
                        error is OfflineHttpFailure &&
                            error.status in setOf(401, 409) -> "SYNC_AUTH_REQUIRED"
                        else -> "SYNC_UNAVAILABLE"
                    }
                    if (alive.get()) {
                        promise.reject(code, "Inbox operation could not complete")
                    }
                }
            }
        } catch (_: Exception) {
            // execute throws once the executors are shut down, so a call racing invalidate is
            // still rejected.
            promise.reject("SYNC_UNAVAILABLE", "Inbox unavailable")
        }
    }

    override fun snapshot(accountId: String, promise: Promise) {
        perform(promise, false) { manager.snapshot(accountId) }
    }

    override fun sync(accountId: String, promise: Promise) {
        perform(promise, true) {
            manager.sync(accountId) {
                // After invalidate, any check the manager makes ends the sync as an account
                // change.
                if (!alive.get()) {
                    throw InboxAccountChanged()
                }
            }
        }
    }

    /**
     * Copies recursively and drops forceReset at every level. Array items must be objects, because
     * getJSONObject throws on anything else and the call ends as SYNC_UNAVAILABLE.
     */
    private fun map(value: JSONObject): Map<String, Any?> =
        value.keys().asSequence()
            .filter { key -> key != "forceReset" }
            .associateWith { key ->
                when (val item = value.get(key)) {
                    is JSONObject -> map(item)
                    is JSONArray -> (0 until item.length()).map {
                        map(item.getJSONObject(it))
                    }
                    JSONObject.NULL -> null
                    else -> item
                }
            }

    override fun invalidate() {
        // Cleared before shutdown so that interrupted tasks skip settling their promises.
        alive.set(false)
        reader.shutdownNow()
        sender.shutdownNow()
        super.invalidate()
    }
}
