/*
 * Keeps each account's playback progress events for offline lessons in an on-disk store and
 * uploads the pending ones. Every read or write runs under the shared progressLock and checks an
 * account epoch through guard. Bumping that epoch makes any recording, resume fence or flush
 * captured earlier fail with an IOException instead of touching the wrong account's rows.
 * flushCurrent snapshots account and epoch and claims a sender flag for the storage root. It then
 * sends up to 20 pending rows and rewrites each row's state only if the row is still exactly the
 * one that was sent.
 */
package com.jaltenia.offline

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

/*
 * Shared process-wide progress state: a lock, per-key epochs, per-key sender flags and the allowed
 * event states.
 */
internal val progressLock = Any()
internal val progressEpochs = mutableMapOf<String, Long>()
internal val progressSenders = ConcurrentHashMap<String, AtomicBoolean>()
internal val progressStates = setOf("pending", "synced", "needs-validation")

/**
 * admit is asked twice per row during a flush, before and after the request: null skips the row
 * and leaves it untouched, false removes it without sending. The default connected check only
 * tests that some active network exists.
 */
internal class NativeProgressOutbox(
    private val context: Context,
    private val http: OfflineNativeTransport,
    private val account: () -> String?,
    private val admit: (NativeProgressEvent) -> Boolean?,
    private val denied: (String) -> Unit = {},
    private val connected: () -> Boolean = {
        context.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
    },
) {
    // The canonical no-backup path prefixes epoch keys and selects the sender flag, so instances
    // over the same directory share both.
    private val root = context.noBackupFilesDir.canonicalPath

    // One sender flag per storage root, shared by all outbox instances.
    private val running = progressSenders.getOrPut(root) { AtomicBoolean() }

    // An account with no stored epoch counts as 0.
    private fun epoch(id: String) = progressEpochs["$root/$id"] ?: 0L

    // Callers capture version first and call this again after later work, so a sign-out or account
    // switch in between aborts the operation.
    private fun guard(id: String, version: Long) {
        if (account() != id || epoch(id) != version) throw IOException("Progress account changed")
    }

    // A null id changes nothing; otherwise, for example, epoch 3 becomes 4 and any fence or flush
    // holding 3 fails at its next guard.
    fun invalidateAccount(id: String?) = synchronized(progressLock) {
        if (id != null) progressEpochs["$root/$id"] = epoch(id) + 1
    }

    // The epoch is bumped before erasing, so work captured earlier cannot write rows back after
    // the erase.
    fun clearAccount(id: String) = synchronized(progressLock) {
        invalidateAccount(id)
        NativeProgressStore(context, id).erase()
    }

    // Drops this owner's rows for the entry's package and rewrites the store only when at least
    // one row was removed.
    fun remove(entry: NativeDownloadEntry) = synchronized(progressLock) {
        val store = NativeProgressStore(context, entry.owner.learnerId)
        val current = store.read()
        val next =
            current.filterNot { it.owner == entry.owner && it.packageId == entry.binding.packageId }
        if (next.size != current.size) store.write(next)
    }

    @Throws(JSONException::class)
    fun record(
        entry: NativeDownloadEntry,
        lease: VerifiedOfflineLease,
        deviceId: String,
        position: Long,
        duration: Long,
        completed: Boolean,
    ) = synchronized(progressLock) {
        val id = entry.owner.learnerId
        val version = epoch(id)
        guard(id, version)
        packageDemand(
            lease.owner == entry.owner && lease.binding == entry.binding,
            "Progress lease/source changed"
        )
        val store = NativeProgressStore(context, id)
        val current = store.read()
        // singleOrNull yields null when several rows share the key, so duplicates are treated like
        // no row.
        val active = current.singleOrNull { it.key == entry.owner.directoryId }
        // Within one lease only position, duration and completion may change; any identity field
        // that differs is rejected.
        if (active != null && active.leaseId == lease.leaseId) {
            packageDemand(
                active.videoId == entry.binding.assetId &&
                    active.sourceRevision == entry.binding.sourceRevision &&
                    active.packageId == entry.binding.packageId &&
                    active.deviceId == deviceId &&
                    active.requestNonce == lease.requestNonce &&
                    active.leaseIssuedAtMillis == lease.issuedAtMillis,
                "Immutable progress session changed"
            )
        }
        // A row from a newer lease (by issue time, then lease id) is never overwritten.
        if (active != null && active.leaseId != lease.leaseId &&
            (
                active.leaseIssuedAtMillis > lease.issuedAtMillis ||
                    active.leaseIssuedAtMillis == lease.issuedAtMillis &&
                    active.leaseId >= lease.leaseId
                )
        ) return@synchronized
        // The same lease continues its count (sequence 4 becomes 5); a new or
        // older-but-replaceable lease restarts at 1.
        val sequence = if (active?.leaseId == lease.leaseId) active.sequence + 1L else 1L
        val next = NativeProgressEvent(
            entry.owner, entry.binding.assetId, entry.binding.sourceRevision,
            entry.binding.packageId, lease.leaseId, lease.issuedAtMillis, deviceId,
            lease.requestNonce, sequence, position, duration, completed,
        )
        // The parsed result is discarded; the round trip only checks that the new event serializes
        // into something the store can read back.
        NativeProgressEvent.parse(next.json(), id)
        guard(id, version)
        // Any earlier row with the same key is replaced, keeping one row per directory.
        store.write(current.filterNot { it.key == next.key } + next)
    }

    // No signed-in account means nothing is pending.
    fun hasPending() = synchronized(progressLock) {
        val id = account() ?: return@synchronized false
        guard(id, epoch(id))
        NativeProgressStore(context, id).read().any { it.state == "pending" }
    }

    // Data-class equality on row lets commitResume detect any change in state, sequence or content
    // since capture.
    data class ResumeFence(
        val accountId: String,
        val epoch: Long,
        val owner: OfflinePackageOwner,
        val row: NativeProgressEvent?,
    )

    fun captureResume(entry: NativeDownloadEntry, automatic: Boolean = false) = synchronized(progressLock) {
        val id = entry.owner.learnerId
        val version = epoch(id)
        guard(id, version)
        val row = NativeProgressStore(context, id).read().singleOrNull { it.owner == entry.owner }
        /**
         * Automatic resume needs a synced row plus either a server resume revision, an untouched
         * entry, or a row matching the entry's video, revision, position, duration and completion
         * exactly; otherwise it fails with 409.
         */
        if (automatic) {
            val verifiedFallback = entry.serverResumeRevision > 0L ||
                entry.resumePositionMillis == 0L && entry.durationMillis == 0L && !entry.completed
            val verifiedRow = row != null &&
                row.videoId == entry.binding.assetId &&
                row.sourceRevision == entry.binding.sourceRevision &&
                row.positionMillis == entry.resumePositionMillis &&
                row.durationMillis == entry.durationMillis &&
                row.completed == entry.completed
            // && binds tighter than ||, so this reads (row exists and is not synced) or (neither
            // fallback nor row is verified).
            if (row != null && row.state != "synced" || !verifiedFallback && !verifiedRow) {
                throw OfflineHttpFailure(409)
            }
        }
        /**
         * Manual resume skips the match checks but still refuses while a local row is unsynced.
         */
        packageDemand(row == null || row.state == "synced", "Local progress must be synchronized first")
        ResumeFence(id, version, entry.owner, row)
    }

    // commit runs inside the lock, so no record or flush can change the row between the comparison
    // and the commit.
    fun commitResume(fence: ResumeFence, commit: () -> Unit) = synchronized(progressLock) {
        guard(fence.accountId, fence.epoch)
        val current = NativeProgressStore(context, fence.accountId).read().singleOrNull { it.owner == fence.owner }
        packageDemand(current == fence.row, "Local progress changed during resume")
        commit()
    }

    @Throws(IOException::class)
    fun statuses(entries: List<NativeDownloadEntry>) = synchronized(progressLock) {
        val id = account() ?: throw IOException("Progress account unavailable")
        guard(id, epoch(id))
        // Every entry must belong to the signed-in account.
        packageDemand(entries.all { it.owner.learnerId == id }, "Foreign progress view")
        val byKey = NativeProgressStore(context, id).read().associateBy { it.key }
        entries.associate { entry ->
            val row = byKey[entry.owner.directoryId]
            // A row counts only if it describes exactly the progress the entry holds; stale rows
            // fall through to the server revision check.
            val exact = row != null && row.videoId == entry.binding.assetId &&
                row.sourceRevision == entry.binding.sourceRevision &&
                row.positionMillis == entry.resumePositionMillis &&
                row.durationMillis == entry.durationMillis &&
                row.completed == entry.completed
            entry.id to when {
                // exact is only true for a non-null row.
                exact -> row.state
                entry.serverResumeRevision > 0L -> "synced"
                else -> "local"
            }
        }
    }

    @Throws(JSONException::class)
    private fun acknowledge(value: JSONObject, event: NativeProgressEvent): String {
        // The acknowledgement must carry exactly these fields and echo the event's scope and
        // sequence.
        offlineJsonFields(
            value, setOf(
            "learnerAccountId", "courseId", "lessonId", "videoId", "sourceRevision",
            "progress", "acknowledgedSequence", "disposition",
        ))
        packageDemand(
            offlineString(value, "learnerAccountId") == event.owner.learnerId &&
                offlineString(value, "courseId") == event.owner.courseId &&
                offlineString(value, "lessonId") == event.owner.lessonId &&
                offlineString(value, "videoId") == event.videoId &&
                offlineInteger(value, "sourceRevision", maximum = Int.MAX_VALUE.toLong()) == event.sourceRevision &&
                offlineInteger(value, "acknowledgedSequence", maximum = Int.MAX_VALUE.toLong()) == event.sequence &&
                offlineString(value, "disposition") in setOf("applied", "replayed", "superseded"),
            "Progress acknowledgement scope changed"
        )
        val progress = value.getJSONObject("progress")
        offlineJsonFields(progress, setOf("positionMillis", "durationMillis", "completed", "revision"))
        val duration = offlineInteger(progress, "durationMillis", maximum = 604_800_000L)
        // Position must lie between 0 and the acknowledged duration.
        offlineInteger(progress, "positionMillis", 0, duration)
        offlineInteger(progress, "revision", maximum = Int.MAX_VALUE.toLong())
        packageDemand(progress.get("completed") is Boolean, "Invalid progress acknowledgement")
        val exactContent =
            progress.getLong("positionMillis") == event.positionMillis &&
                duration == event.durationMillis &&
                progress.getBoolean("completed") == event.completed
        packageDemand(
            value.getString("disposition") == "superseded" || exactContent,
            "Progress acknowledgement content changed"
        )
        // A superseded reply with different content (server position 90000 against local 60000)
        // marks the row needs-validation; every other accepted reply marks it synced.
        return if (value.getString("disposition") == "superseded" && !exactContent) {
            "needs-validation"
        } else {
            "synced"
        }
    }

    fun flushCurrent(continueWork: () -> Unit = {}): Boolean {
        val (id, version) = synchronized(progressLock) {
            val id = account() ?: throw IOException("Progress account unavailable")
            guard(id, epoch(id)); id to epoch(id)
        }
        // While another sender holds the flag for this root, only the pending state is reported.
        if (!running.compareAndSet(false, true)) return hasPending()
        try {
            if (!connected()) return hasPending()
            val pending = synchronized(progressLock) {
                continueWork()
                guard(id, version)
                // At most 20 rows per call; the caller learns from the return value whether more
                // remain.
                NativeProgressStore(context, id).read().filter { it.state == "pending" }.take(20)
            }
            for (event in pending) {
                continueWork()
                synchronized(progressLock) { guard(id, version) }
                val allowed = admit(event) ?: continue
                var state = "synced"
                // Rows not allowed are never sent; state stays synced, but the post-send branch
                // removes them.
                if (allowed) try {
                    val path = "/api/v1/portal/tenants/${event.owner.tenantId}/courses/" +
                        "${event.owner.courseId}/lessons/${event.owner.lessonId}" +
                        "/offline/progress"
                    val response = http.request(path, event.body(), 4_096)
                    state =
                        acknowledge(JSONObject(String(response, Charsets.UTF_8)), event)
                } catch (failure: OfflineHttpFailure) {
                    // A 401 bumps the epoch, notifies denied and propagates; finally still clears
                    // the sender flag.
                    if (failure.status == 401) {
                        invalidateAccount(id); denied(id); throw failure
                    }
                    // 403 and 409 mark the row needs-validation; any other status or exception
                    // ends the batch and leaves the remaining rows pending for a later flush.
                    if (failure.status !in setOf(403, 409)) break
                    state = "needs-validation"
                } catch (e: Exception) {
                    break
                }
                continueWork()
                synchronized(progressLock) { guard(id, version) }
                val confirmed = admit(event) ?: continue
                synchronized(progressLock) {
                    continueWork()
                    guard(id, version)
                    val store = NativeProgressStore(context, id)
                    val current = store.read()
                    // Equality compares every field, so a row that record rewrote during the
                    // request, with a new sequence or position, is left pending and not
                    // overwritten.
                    if (event in current) {
                        // Rows no longer admitted are dropped instead of being marked.
                        val next = if (allowed && confirmed) {
                            current.map { if (it == event) it.copy(state = state) else it }
                        } else {
                            current.filterNot { it == event }
                        }
                        store.write(next)
                    }
                }
            }
            continueWork()
            synchronized(progressLock) { guard(id, version) }
            // Reports whether pending rows remain after this batch.
            return hasPending()
        } finally {
            running.set(false)
        }
    }
}
