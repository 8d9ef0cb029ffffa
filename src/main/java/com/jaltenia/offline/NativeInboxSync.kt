/*
 * Keeps a per-account notification inbox in the no-backup directory in step with the server's
 * inbox sync endpoint. Store access and the epoch counters are guarded by inboxLock. Each sync
 * captures the account's epoch and rechecks it before every store write, so invalidating or
 * clearing the account mid-sync aborts it with InboxAccountChanged. The per-instance sender lock
 * allows one sync at a time, and the network call runs outside inboxLock.
 */
package com.jaltenia.offline

import android.content.Context
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class NativeInboxSync(
    private val context: Context,
    private val http: OfflineNativeTransport = NativeOfflineHttp.production(),
    private val account: () -> String? = {
        NativeOfflineSessionStore(context).read()?.let { offlineString(it, "id") }
    },
    private val reads: NativeReadOutbox = NativeReadOutbox.production(context),
    private val denied: (String) -> Unit = {}
) {
    private val sender = Any()

    // Epochs are keyed by canonical no-backup path plus account id, so every instance for the same
    // directory reads and bumps the same counter.
    private fun key(id: String) = context.noBackupFilesDir.canonicalPath + "/" + id

    private fun epoch(id: String) = inboxEpochs[key(id)] ?: 0L

    private fun guard(id: String, version: Long) {
        // Fails if the id isn't an inbox account, is no longer the signed-in account, or its epoch
        // has moved past the version the caller captured.
        if (!inboxAccount(id) || account() != id || epoch(id) != version) {
            throw InboxAccountChanged()
        }
    }

    fun snapshot(id: String): JSONObject? = synchronized(inboxLock) {
        guard(id, epoch(id))
        NativeInboxStore(context, id).read()
    }

    @Throws(IOException::class)
    fun enabled(): Boolean = synchronized(inboxLock) {
        val id = account() ?: return false
        guard(id, epoch(id))
        NativeInboxStore(context, id).present()
    }

    fun invalidateAccount(id: String?) {
        synchronized(inboxLock) {
            // Bumping the epoch makes any sync holding the old value fail its next guard; null ids
            // and ids rejected by inboxAccount change nothing.
            if (id != null && inboxAccount(id)) inboxEpochs[key(id)] = epoch(id) + 1
        }
    }

    fun clearAccount(id: String) {
        synchronized(inboxLock) {
            invalidateAccount(id)
            NativeInboxStore(context, id).erase()
        }
    }

    fun sync(id: String, continueWork: () -> Unit = {}): JSONObject = synchronized(sender) {
        val (version, current) = synchronized(inboxLock) {
            continueWork()
            guard(id, epoch(id))
            val store = NativeInboxStore(context, id)
            // An unreadable snapshot is erased, and the sync continues as a fresh fetch with no
            // cursor and no retained ids.
            val read = try {
                store.read()
            } catch (_: Exception) {
                store.erase()
                null
            }
            epoch(id) to read
        }
        val revision = reads.revision(id)
        continueWork()
        // Recheck after fetching the revision, since the account may have changed while inboxLock
        // was released.
        synchronized(inboxLock) { guard(id, version) }
        val retained = current?.getJSONArray("items")?.let { items ->
            (0 until items.length()).map { items.getJSONObject(it).getString("id") }
        } ?: emptyList()
        // A forceReset flag drops the cursor, so the server is asked for a full resync rather than
        // a continuation.
        val cursor = current?.takeUnless { it.optBoolean("forceReset") }?.getString("cursor")
        val request = JSONObject().put("expectedLearnerAccountId", id).put("retainedIds", JSONArray(retained))
        cursor?.let { request.put("cursor", it) }
        val bytes = try {
            // Response size is capped at 2 MiB.
            http.request("/api/v1/portal/notifications/inbox/sync", request, 2 * 1024 * 1024)
        } catch (failure: OfflineHttpFailure) {
            // On 401 or 409 the account is invalidated and reported as denied. On 400 with a
            // stored snapshot, that snapshot is rewritten with forceReset, so the next sync starts
            // over without a cursor. Every failure is rethrown.
            if (failure.status == 401 || failure.status == 409) {
                invalidateAccount(id)
                denied(id)
            } else if (failure.status == 400 && current != null) {
                reads.withRevision(id, revision) {
                    synchronized(inboxLock) { continueWork(); guard(id, version); NativeInboxStore(context, id).write(JSONObject(current.toString()).put("forceReset", true)) }
                }
            }
            throw failure
        }
        continueWork()
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
        format.timeZone = TimeZone.getTimeZone("UTC")
        // UTC with millisecond precision and a literal Z suffix, passed to applyNativeInbox as the
        // sync time.
        val now = format.format(Date())
        val fetched = JSONObject(String(bytes, Charsets.UTF_8))
        val synced = applyNativeInbox(
            current = current,
            response = fetched,
            actorId = id,
            continuation = cursor != null,
            now = now
        )
        // The merged inbox is written only if the guard still passes, inside reads.withRevision
        // with the revision read before the request.
        reads.withRevision(id, revision) {
            synchronized(inboxLock) { continueWork(); guard(id, version); NativeInboxStore(context, id).write(synced) }
            synced
        }
    }

    @Throws(InboxAccountChanged::class)
    fun syncCurrent(continueWork: () -> Unit = {}): JSONObject = sync(
        synchronized(inboxLock) { account() ?: throw InboxAccountChanged() },
        continueWork
    )

    companion object {
        private val shared = mutableMapOf<String, NativeInboxSync>()

        // One shared instance per no-backup directory.
        fun production(context: Context): NativeInboxSync = synchronized(this) {
            val value = context.applicationContext
            // The application context's canonical no-backup path is the key, so every context in
            // the process gets the same instance.
            shared.getOrPut(value.noBackupFilesDir.canonicalPath) {
                NativeInboxSync(
                    value,
                    denied = { NativeOfflineDownloads.production(value).suspendIfMatches(it) }
                )
            }
        }
    }
}
