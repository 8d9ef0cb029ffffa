/*
 * Keeps a per-account, file-backed queue of notification read receipts and sends them to the
 * server while the device has a network. Every read or write of the queue runs under
 * readOutboxLock and first calls guard, which checks the signed-in account and a per-account
 * epoch. invalidateAccount bumps that epoch, so an in-flight flush stops at its next locked step.
 * A per-account revision advances on every queue change, so callers can read revision, work
 * outside the lock, then commit through withRevision only if nothing changed.
 */
package com.jaltenia.offline

import android.content.Context
import android.net.ConnectivityManager
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class NativeReadOutbox internal constructor(
    private val context: Context,
    private val http: OfflineNativeTransport = NativeOfflineHttp.production(),
    private val account: () -> String? = {
        NativeOfflineSessionStore(context).read()?.offlineString("id")
    },
    private val connected: () -> Boolean = {
        context.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
    }
) {
    companion object {
        /**
         * Instances keyed by canonical no-backup path; access is serialized by the companion's
         * monitor in production.
         */
        private val shared = LinkedHashMap<String, NativeReadOutbox>()

        /** One shared outbox per application no-backup directory. */
        fun production(context: Context): NativeReadOutbox = synchronized(this) {
            val app = context.applicationContext
            shared.getOrPut(app.noBackupFilesDir.canonicalPath) { NativeReadOutbox(app) }
        }
    }
    // Per instance, so only one flush runs at a time for each shared outbox.
    private val running = AtomicBoolean(false)

    // Scopes the global epoch and revision maps to this app directory plus account, so equal
    // account ids in different directories never share counters.
    private fun key(accountId: String) =
        "${context.noBackupFilesDir.canonicalPath}/$accountId"

    // An account never invalidated has epoch 0.
    private fun epoch(accountId: String) = readOutboxEpochs[key(accountId)] ?: 0L

    private fun advanceRevision(accountId: String) {
        val revisionKey = key(accountId)
        readOutboxRevisions[revisionKey] = (readOutboxRevisions[revisionKey] ?: 0L) + 1L
    }

    /** Counter that changes on every queue mutation and account invalidation. */
    fun revision(id: String): Long = synchronized(readOutboxLock) {
        guard(id, epoch(id))
        readOutboxRevisions[key(id)] ?: 0L
    }

    /** Runs [work] under the queue lock, only if the revision still equals [version]. */
    fun <T> withRevision(id: String, version: Long, work: () -> T): T =
        synchronized(readOutboxLock) {
            guard(id, epoch(id))
            val current = readOutboxRevisions[key(id)] ?: 0L
            // Example: a caller reads revision 3, an enqueue moves it to 4, and this call then
            // refuses to run work.
            packageDemand(current == version, "Receipt state changed during inbox sync")
            work()
        }

    // Fails when the id is invalid, another account is signed in, or the account was invalidated
    // since expectedEpoch was read.
    private fun guard(expectedAccountId: String, expectedEpoch: Long) {
        if (!validReadAccount(expectedAccountId) ||
            account() != expectedAccountId ||
            epoch(expectedAccountId) != expectedEpoch
        ) throw ReadOutboxAccountChanged()
    }

    private fun snapshotLocked(expectedAccountId: String): JSONObject =
        JSONObject()
            .put("accountId", expectedAccountId)
            .put(
                "pendingReadIds",
                JSONArray(NativeReadOutboxStore(context, expectedAccountId).read()
                    .map { it.notificationId })
            )

    fun snapshot(expectedAccountId: String): JSONObject = synchronized(readOutboxLock) {
        guard(expectedAccountId, epoch(expectedAccountId))
        snapshotLocked(expectedAccountId)
    }

    fun enqueue(expectedAccountId: String, notificationId: String): JSONObject =
        synchronized(readOutboxLock) {
            val expectedEpoch = epoch(expectedAccountId)
            guard(expectedAccountId, expectedEpoch)
            packageDemand(validNotice(notificationId), "Invalid read receipt target")
            val store = NativeReadOutboxStore(context, expectedAccountId)
            val current = store.read()
            // A duplicate target leaves the file and revision untouched and just returns the
            // current snapshot.
            if (current.none { it.notificationId == notificationId }) {
                // The 256 limit applies only to new targets, so re-enqueuing a queued one still
                // succeeds when the queue is full.
                packageDemand(current.size < 256, "Read receipt queue is full")
                guard(expectedAccountId, expectedEpoch)
                store.write(
                    current + PendingRead(
                        UUID.randomUUID().toString(), notificationId
                    )
                )
                advanceRevision(expectedAccountId)
            }
            snapshotLocked(expectedAccountId)
        }

    fun hasPending(): Boolean = synchronized(readOutboxLock) {
        // No signed-in account means nothing pending, with no exception.
        val expectedAccountId = account() ?: return false
        guard(expectedAccountId, epoch(expectedAccountId))
        NativeReadOutboxStore(context, expectedAccountId).read().isNotEmpty()
    }

    fun invalidateAccount(id: String?): Unit = synchronized(readOutboxLock) {
        // Null or invalid ids are ignored without error.
        if (id == null || !validReadAccount(id)) return
        // Bumping the epoch makes every guard holding the old epoch throw
        // ReadOutboxAccountChanged; the revision bump also fails pending withRevision calls.
        readOutboxEpochs[key(id)] = epoch(id) + 1L
        advanceRevision(id)
    }

    /** Invalidates the account and erases its queued receipts under the lock. */
    fun clearAccount(id: String) = synchronized(readOutboxLock) {
        packageDemand(validReadAccount(id), "Invalid read receipt owner")
        // Invalidating before erasing, inside one lock, means a flush that captured the old epoch
        // cannot write the queue back after the erase.
        invalidateAccount(id)
        NativeReadOutboxStore(context, id).erase()
    }

    fun flush(
        expectedAccountId: String,
        continueWork: () -> Unit = {}
    ): JSONObject {
        // The epoch is captured once; every later locked step checks against it rather than a
        // fresh value.
        val expectedEpoch = synchronized(readOutboxLock) {
            guard(expectedAccountId, epoch(expectedAccountId))
            epoch(expectedAccountId)
        }
        val delivered = mutableListOf<String>()
        val discarded = mutableListOf<String>()
        if (!running.compareAndSet(false, true)) {
            // Another flush already holds running, so this returns the queue unchanged with empty
            // result lists and leaves running alone.
            return snapshot(expectedAccountId).put("deliveredIds", JSONArray())
                .put("discardedIds", JSONArray())
        }
        try {
            if (connected()) {
                var processed = 0
                // At most 20 receipts per call; with 25 queued, 20 are handled and 5 stay for the
                // next flush.
                while (processed < 20) {
                    val current = synchronized(readOutboxLock) {
                        continueWork(); guard(expectedAccountId, expectedEpoch)
                        NativeReadOutboxStore(context, expectedAccountId).read().firstOrNull()
                    } ?: break
                    // The request runs outside the lock; an exception from continueWork
                    // propagates, and finally still clears running.
                    continueWork()
                    synchronized(readOutboxLock) { guard(expectedAccountId, expectedEpoch) }
                    // true when acknowledged, false when the server rejected the target for good
                    val acknowledged = try {
                        val body = http.request(
                            "/api/v1/portal/notifications/inbox/${current.notificationId}/read",
                            JSONObject().put("expectedLearnerAccountId", expectedAccountId),
                            1_024
                        )
                        val payload = JSONObject(String(body))
                        packageDemand(
                            payload.keys().asSequence().toSet() == setOf("read") &&
                                payload.get("read") == true,
                            "Read receipt was not acknowledged"
                        )
                        true
                    } catch (error: OfflineHttpFailure) {
                        // 401 and 409 abort the whole flush; 403 and 404 drop the receipt as
                        // discarded; any other status, or any other failure including a bad reply
                        // body, stops the loop and keeps the receipt queued.
                        if (error.status in setOf(401, 409)) throw error
                        if (error.status !in setOf(404, 403)) break
                        false
                    } catch (ignored: Exception) {
                        break
                    }
                    synchronized(readOutboxLock) {
                        continueWork(); guard(expectedAccountId, expectedEpoch)
                        val store = NativeReadOutboxStore(context, expectedAccountId)
                        val pending = store.read()
                        // The entry is removed only if it is still queued, since the queue may
                        // have changed while the request ran; it is reported either way.
                        if (pending.any { it == current }) {
                            store.write(pending.filterNot { it == current })
                            advanceRevision(expectedAccountId)
                        }
                        if (acknowledged) {
                            delivered.add(current.notificationId)
                        } else {
                            discarded.add(current.notificationId)
                        }
                        processed++
                    }
                }
            }
            return synchronized(readOutboxLock) {
                continueWork(); guard(expectedAccountId, expectedEpoch)
                snapshotLocked(expectedAccountId)
                    .put("deliveredIds", JSONArray(delivered))
                    .put("discardedIds", JSONArray(discarded))
            }
        } finally {
            running.set(false)
        }
    }

    @Throws(ReadOutboxAccountChanged::class)
    fun flushCurrent(continueWork: () -> Unit = {}): JSONObject {
        // The account is only read here; flush then guards against it and captures the epoch
        // itself.
        val expectedAccountId = synchronized(readOutboxLock) {
            account() ?: throw ReadOutboxAccountChanged()
        }
        return flush(expectedAccountId, continueWork)
    }
}
