/*
 * Serves React Native library requests with snapshots on the reader executor and syncs on the
 * sender executor. Each JSON result is converted to a native map before the promise resolves. The
 * alive flag is cleared by invalidate, after which new calls are rejected, the sync callback
 * throws LibraryAccountChanged, and tasks stop settling promises.
 */
package com.jaltenia.offline

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.jaltenia.specs.NativeFoximoonLibrarySyncSpec
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class FoximoonLibrarySync(
    private val context: ReactApplicationContext,
) : NativeFoximoonLibrarySyncSpec(context) {
    private val manager = NativeLibrarySync.production(context)
    private val reader = Executors.newSingleThreadExecutor()
    private val sender = Executors.newSingleThreadExecutor()
    private val alive = AtomicBoolean(true)

    override fun snapshot(accountId: String, promise: Promise) {
        perform(promise, network = false) { manager.snapshot(accountId) }
    }

    override fun sync(accountId: String, promise: Promise) {
        perform(promise, network = true) {
            manager.sync(accountId) {
                // After invalidate, any check the manager makes aborts the sync as an account
                // change.
                if (!alive.get()) {
                    throw LibraryAccountChanged()
                }
            }
        }
    }

    private fun perform(
        promise: Promise,
        network: Boolean,
        work: () -> JSONObject?
    ) {
        if (!alive.get()) {
            promise.reject("SYNC_UNAVAILABLE", "Library unavailable")
            return
        }
        try {
            (if (network) sender else reader).execute {
                try {
                    val value = work()
                    // Reconciles downloads only after a successful sync, never after a snapshot.
                    if (network) {
                        NativeOfflineDownloads.production(context)
                            .reconcileBackground()
                    }
                    if (alive.get()) {
                        promise.resolve(value?.let { Arguments.makeNativeMap(jsonMap(it)) })
                    }
                } catch (error: Exception) {
                    val code = when {
                        error is LibraryAccountChanged -> "SYNC_ACCOUNT_CHANGED"
                        // A 401 or 409 response becomes SYNC_AUTH_REQUIRED; any other failure,
                        // including a failed reconcile, becomes SYNC_UNAVAILABLE.
                        error is OfflineHttpFailure &&
                            error.status in setOf(401, 409) -> "SYNC_AUTH_REQUIRED"
                        else -> "SYNC_UNAVAILABLE"
                    }
                    if (alive.get()) {
                        promise.reject(code, "Library operation could not complete")
                    }
                }
            }
        } catch (error: Exception) {
            // Reached when execute is refused after the executors shut down.
            promise.reject("SYNC_UNAVAILABLE", "Library unavailable")
        }
    }

    /**
     * Unlike the inbox mapping, this keeps every key. Nested objects and arrays of objects convert
     * recursively, and a non-object array item makes getJSONObject throw.
     */
    private fun jsonMap(value: JSONObject): Map<String, Any?> =
        value.keys().asSequence().associateWith { key ->
            when (val item = value.get(key)) {
                is JSONObject -> jsonMap(item)
                is JSONArray -> (0 until item.length()).map { index ->
                    jsonMap(item.getJSONObject(index))
                }
                JSONObject.NULL -> null
                else -> item
            }
        }

    override fun invalidate() {
        // Set first so that tasks interrupted by shutdownNow leave their promises unsettled rather
        // than settling them late.
        alive.set(false)
        reader.shutdownNow()
        sender.shutdownNow()
        super.invalidate()
    }
}
