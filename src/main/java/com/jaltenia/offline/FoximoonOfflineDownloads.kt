/*
 * Bridges offline lesson downloads from a React Native module to a native manager, turning each JS
 * call into background work and settling its promise. Mutating and network calls go through
 * perform onto one worker thread, while snapshots use a separate reader thread. scoped and
 * download first capture an account guard on the calling thread, then run it on the worker before
 * the work. Every result passes through publicMap, which admits only listed keys, and failures
 * become short error codes. The alive flag, cleared by invalidate, stops promises being settled
 * and progress events being emitted after teardown.
 */
package com.jaltenia.offline

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.jaltenia.specs.NativeFoximoonOfflineDownloadsSpec
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class FoximoonOfflineDownloads(private val react: ReactApplicationContext) : NativeFoximoonOfflineDownloadsSpec(react) {
    private val manager = NativeOfflineDownloads.production(react)
    /**
     * Tracks requests keyed by five-element lists of account, tenant, course, lesson and package,
     * and receives manager.cancel as its callback.
     */
    private val downloads = OfflineDownloadRequests { manager.cancel() }
    /**
     * Single thread, so refresh, downloads, generation calls, removal and clearing run one at a
     * time in call order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from worker so that snapshot calls are not queued behind a long download.
     */
    private val reader = Executors.newSingleThreadExecutor()
    /**
     * Cleared once by invalidate; it is checked before queuing and again before settling a promise
     * or emitting progress.
     */
    private val alive = AtomicBoolean(true)

    /**
     * Runs work on worker and resolves with the result converted by publicMap. Exceptions from
     * either are mapped to a code: an OfflineHttpFailure with status 409 gives OFFLINE_REVALIDATE,
     * and one with status 500 gives OFFLINE_NETWORK.
     */
    private fun perform(promise: Promise, work: () -> JSONObject) {
        if (!alive.get()) {
            promise.reject("OFFLINE_UNAVAILABLE", "Offline downloads are unavailable")
            return
        }
        try {
            worker.execute {
                try {
                    val map = publicMap(work())
                    // Results that finish after invalidate are dropped, and the promise is left
                    // unsettled.
                    if (alive.get()) promise.resolve(map)
                } catch (error: Exception) {
                    val code = when (error) {
                        is OfflineDeviceRequired -> "OFFLINE_DEVICE_REQUIRED"
                        is OfflineHttpFailure -> when (error.status) {
                            401 -> "OFFLINE_AUTH_REQUIRED"
                            409 -> "OFFLINE_REVALIDATE"
                            403 -> "OFFLINE_FORBIDDEN"
                            404 -> "OFFLINE_NOT_AVAILABLE"
                            else -> "OFFLINE_NETWORK"
                        }
                        else -> "OFFLINE_DOWNLOAD_FAILED"
                    }
                    if (alive.get()) promise.reject(code, "Offline operation could not complete")
                }
            }
        } catch (_: Exception) {
            promise.reject("OFFLINE_UNAVAILABLE", "Offline downloads are unavailable")
        }
    }

    /**
     * Reads the catalog on reader. Any failure, including a key that publicMap refuses, is
     * reported as OFFLINE_UNAVAILABLE.
     */
    override fun snapshot(promise: Promise) {
        try {
            reader.execute {
                try {
                    val map = publicMap(manager.snapshot())
                    if (alive.get()) promise.resolve(map)
                } catch (_: Exception) {
                    if (alive.get()) promise.reject("OFFLINE_UNAVAILABLE", "Offline catalog unavailable")
                }
            }
        } catch (_: Exception) {
            promise.reject("OFFLINE_UNAVAILABLE", "Offline catalog unavailable")
        }
    }

    /**
     * The steps run in this order on worker, and a failure in any of them skips the rest. The
     * snapshot comes last so the returned catalog reflects the session refresh and the three
     * syncs.
     */
    override fun refresh(promise: Promise) = perform(promise) {
        manager.refreshSession()
        manager.syncSaved()
        manager.syncProgress()
        manager.syncResume()
        manager.snapshot()
    }

    /**
     * The guard is obtained on the calling thread but invoked on worker just before work. If it
     * throws, work never runs and perform rejects the promise.
     */
    private fun scoped(promise: Promise, work: () -> JSONObject) {
        val guard = try {
            manager.intentGuard()
        } catch (_: Exception) {
            promise.reject("OFFLINE_AUTH_REQUIRED", "Current native account unavailable")
            return
        }
        perform(promise) {
            guard()
            work()
        }
    }

    override fun choices(tenantId: String, courseId: String, lessonId: String, promise: Promise) = scoped(promise) {
        JSONObject().put("available", true).put("items", manager.choices(tenantId, courseId, lessonId))
    }

    override fun download(
        tenantId: String,
        courseId: String,
        lessonId: String,
        packageId: String,
        courseTitle: String,
        lessonTitle: String,
        promise: Promise,
    ) {
        // The intent is captured when the call arrives, so the accountId in the request key is the
        // account at call time.
        val (accountId, guard) = try {
            manager.captureIntent()
        } catch (_: Exception) {
            promise.reject("OFFLINE_AUTH_REQUIRED", "Current native account unavailable")
            return
        }
        // cancelDownload builds this same five-element list, so both places must keep this field
        // order.
        val request = downloads.enqueue(listOf(accountId, tenantId, courseId, lessonId, packageId))
        perform(promise) {
            // canceled comes from downloads and is handed to manager.download. guard runs first,
            // so it can stop the transfer by throwing.
            downloads.execute(request) { canceled ->
                guard()
                manager.download(tenantId, courseId, lessonId, packageId, courseTitle, lessonTitle, canceled) { item ->
                    if (alive.get()) {
                        // Each progress item is filtered by publicMap; a disallowed key there
                        // throws inside the download and fails the promise.
                        react.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            .emit("foximoonOfflineProgress", publicMap(item))
                    }
                }
            }
        }
    }

    override fun generationOptions(tenantId: String, courseId: String, lessonId: String, promise: Promise) =
        scoped(promise) { manager.generationOptions(tenantId, courseId, lessonId) }

    override fun generationStatus(
        tenantId: String,
        courseId: String,
        lessonId: String,
        qualityId: String,
        promise: Promise,
    ) = scoped(promise) { manager.generationStatus(tenantId, courseId, lessonId, qualityId) }

    override fun requestGeneration(
        tenantId: String,
        courseId: String,
        lessonId: String,
        qualityId: String,
        promise: Promise,
    ) = scoped(promise) { manager.requestGeneration(tenantId, courseId, lessonId, qualityId) }

    /**
     * Resolves at once, without waiting for running downloads to stop.
     */
    override fun cancel(promise: Promise) {
        downloads.cancelAll()
        promise.resolve(null)
    }

    override fun cancelDownload(
        accountId: String,
        tenantId: String,
        courseId: String,
        lessonId: String,
        packageId: String,
        promise: Promise,
    ) {
        downloads.cancel(listOf(accountId, tenantId, courseId, lessonId, packageId))
        promise.resolve(null)
    }

    /**
     * Runs synchronously on the calling thread rather than on worker, and any failure is reported
     * as pending cleanup.
     */
    override fun suspend(expectedAccountId: String, promise: Promise) {
        try {
            manager.suspendIfMatches(expectedAccountId)
            promise.resolve(null)
        } catch (_: Exception) {
            promise.reject("OFFLINE_CLEANUP_PENDING", "Native access was stopped; cleanup remains pending")
        }
    }

    /**
     * The value returned by suspendIfMatches here is what clearAccountFiles receives later on
     * worker.
     */
    override fun clear(expectedAccountId: String, promise: Promise) {
        val suspendedAccountId = try {
            manager.suspendIfMatches(expectedAccountId)
        } catch (_: Exception) {
            promise.reject("OFFLINE_CLEANUP_PENDING", "Native access was stopped; cleanup remains pending")
            return
        }
        perform(promise) {
            manager.clearAccountFiles(suspendedAccountId)
            manager.snapshot()
        }
    }

    override fun remove(id: String, promise: Promise) {
        // Called on the calling thread before the removal is queued, because the removal itself
        // waits on worker behind whatever is running there.
        manager.cancel()
        scoped(promise) { manager.remove(id); manager.snapshot() }
    }

    override fun resumeFromServer(id: String, promise: Promise) =
        scoped(promise) { manager.resumeFromServer(id) }

    override fun renew(id: String, promise: Promise) = scoped(promise) { manager.renew(id) }

    /**
     * alive is cleared first so that work still finishing is silenced before cancellation and
     * thread shutdown.
     */
    override fun invalidate() {
        alive.set(false)
        downloads.cancelAll()
        worker.shutdownNow()
        reader.shutdownNow()
        super.invalidate()
    }

    /**
     * Both methods are empty because events are emitted unconditionally through
     * RCTDeviceEventEmitter.
     */
    override fun addListener(name: String) {}
    override fun removeListeners(count: Double) {}

    companion object {
        /**
         * Copies a JSONObject into a bridge map, checking each key against fields with
         * packageDemand before copying its value.
         */
        internal fun publicMap(json: JSONObject): WritableMap = Arguments.createMap().also { map ->
            json.keys().forEach { key ->
                packageDemand(key in fields, "Unexpected private native bridge field")
                // Numbers always cross as doubles, so downloadBytes 1048576 becomes 1048576.0 in
                // JS.
                when (val item = json.get(key)) {
                    JSONObject.NULL -> map.putNull(key)
                    is String -> map.putString(key, item)
                    is Boolean -> map.putBoolean(key, item)
                    is Number -> map.putDouble(key, item.toDouble())
                    is JSONArray -> map.putArray(key, Arguments.createArray().also { array ->
                        repeat(item.length()) { index -> array.pushMap(publicMap(item.getJSONObject(index))) }
                    })
                    else -> throw IOException("Unsupported public native bridge field")
                }
            }
        }

        /**
         * Allowlist of keys that may reach JS, shared by top-level results, array items and
         * progress events.
         */
        private val fields = setOf(
            "accountId",
            "displayName",
            "items",
            "id",
            "tenantId",
            "courseId",
            "lessonId",
            "packageId",
            "qualityId",
            "courseTitle",
            "lessonTitle",
            "state",
            "notAfterMillis",
            "downloadBytes",
            "downloadedChunks",
            "reusedChunks",
            "downloadedCipherBytes",
            "available",
            "resumePositionMillis",
            "durationMillis",
            "completed",
            "progressSyncState",
            "completedChunks",
            "totalChunks",
        )
    }
}
