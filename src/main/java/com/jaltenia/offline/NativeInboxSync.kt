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
import org.json.JSONArray
import org.json.JSONObject

/*
 * Validates inbox notice payloads and merges server deltas into a bounded local inbox window for
 * one learner account. applyNativeInbox starts from the previous window unless the delta resets
 * it. It drops removed identities, overlays upserts, and then passes the merged result to
 * inboxSnapshot, which checks every field again and returns a normalized copy sorted newest first.
 * notice rebuilds each row from allowed fields only, and noticeIds checks identity lists for
 * format, size and duplicates. Any violation fails through packageDemand or InboxAccountChanged
 * instead of producing a partial result.
 */
internal val inboxLock = Any()

internal val inboxEpochs = mutableMapOf<String, Long>()

/**
 * Accepts 1 to 120 characters starting with a letter or digit; inboxSnapshot rejects a
 * non-matching account id before comparing it with the payload.
 */
internal fun inboxAccount(id: String) =
  Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,119}").matches(id)

private fun inboxId(id: String) = Regex("inbox-[a-f0-9]{64}").matches(id)

private fun inboxCursor(value: String) =
  Regex("[A-Za-z0-9_-]{1,24000}").matches(value)

/**
 * Builds a fresh object holding only the listed fields, so any other keys on the incoming row are
 * dropped.
 */
private fun notice(row: JSONObject) = JSONObject().apply {
  val id = offlineString(row, "id")
  packageDemand(inboxId(id), "Invalid inbox identity")
  put("id", id)
  listOf("type", "title", "body", "titleEn", "bodyEn").forEach {
    put(it, offlineString(row, it))
  }
  val created = offlineString(row, "createdAt")
  replicaDate(created)
  put("createdAt", created)
  if (row.has("readAt")) {
    val read = offlineString(row, "readAt")
    replicaDate(read)
    put("readAt", read)
  }
  if (row.has("actionPath")) {
    val action = offlineString(row, "actionPath")
    // Any other action path is silently omitted instead of failing the row.
    if (action == "/me/library") put("actionPath", action)
  }
}

private fun noticeIds(items: JSONArray, maximum: Int): List<String> {
  packageDemand(items.length() <= maximum, "Inbox identities exceed bounds")
  return (0 until items.length()).map {
    val id = items.get(it)
    packageDemand(id is String && inboxId(id), "Invalid inbox identity")
    id as String
  }.also {
    packageDemand(it.toSet().size == it.size, "Duplicate inbox identities")
  }
}

fun inboxSnapshot(value: JSONObject, accountId: String): JSONObject {
  if (inboxAccount(accountId).not() ||
    offlineString(value, "learnerAccountId") != accountId
  ) throw InboxAccountChanged()
  val cursor = offlineString(value, "cursor")
  packageDemand(inboxCursor(cursor), "Invalid inbox cursor")
  val receivedAt = offlineString(value, "receivedAt")
  replicaDate(receivedAt)
  val rows = value.getJSONArray("items")
  packageDemand(rows.length() <= 100, "Inbox window exceeds bounds")
  val notices = (0 until rows.length()).map { notice(rows.getJSONObject(it)) }
  val ids = notices.map { it.getString("id") }
  packageDemand(ids.toSet().size == notices.size, "Duplicate inbox row")
  // Newest first; identical timestamps fall back to descending identity.
  val ordered = notices.sortedWith(
    compareByDescending<JSONObject> { replicaDate(it.getString("createdAt")) }
      .thenByDescending { it.getString("id") }
  )
  return JSONObject().apply {
    put("learnerAccountId", accountId)
    put("cursor", cursor)
    put("receivedAt", receivedAt)
    put("items", JSONArray(ordered))
    put("unreadCount", offlineInteger(value, "unreadCount", 0, Int.MAX_VALUE.toLong()).toInt())
    if (value.has("nextCursor")) offlineString(value, "nextCursor").let {
      packageDemand(Regex("[A-Za-z0-9_-]{1,512}").matches(it), "Invalid inbox page cursor")
      put("nextCursor", it)
    }
    if (value.has("forceReset")) {
      packageDemand(value.get("forceReset") is Boolean, "Invalid inbox bootstrap flag")
      if (value.getBoolean("forceReset")) put("forceReset", true)
    }
  }
}

fun applyNativeInbox(
  previous: JSONObject?,
  delta: JSONObject,
  accountId: String,
  hadCursor: Boolean,
  receivedAt: String,
): JSONObject {
  if (offlineString(delta, "learnerAccountId") != accountId) throw InboxAccountChanged()
  val reset = delta.get("reset")
  // reset must be a real Boolean, and a client without a prior cursor must receive a full reset,
  // so hadCursor=false with reset=false is refused.
  packageDemand((reset is Boolean && (hadCursor || reset)), "Inbox baseline unavailable")
  val removed = noticeIds(delta.getJSONArray("removedIds"), 100).toSet()
  val heads = noticeIds(delta.getJSONArray("headIds"), 20)
  val rows = delta.getJSONArray("upserts")
  packageDemand(rows.length() <= 100, "Inbox upserts exceed bounds")
  val upserts = (0 until rows.length()).map { notice(rows.getJSONObject(it)) }
  val upsertIds = upserts.map { it.getString("id") }
  packageDemand(
    upsertIds.toSet().size == upserts.size && upsertIds.none(removed::contains),
    "Conflicting inbox changes",
  )
  val rowsByIdentity = LinkedHashMap<String, JSONObject>()
  // An incremental delta starts from the previous items minus removed ones and keeps their order;
  // a reset ignores previous entirely.
  if (reset == false) {
    packageDemand(previous != null, "Inbox baseline unavailable")
    val base = previous!!.getJSONArray("items")
    for (index in 0 until base.length()) {
      val item = base.getJSONObject(index)
      val id = item.getString("id")
      if (id !in removed) rowsByIdentity[id] = item
    }
  }
  upserts.forEach {
    val id = it.getString("id")
    val old = rowsByIdentity[id]
    // An upsert without readAt inherits the earlier readAt, so a notice already read locally does
    // not become unread.
    if (old?.has("readAt") == true && it.has("readAt").not()) it.put("readAt", old.getString("readAt"))
    rowsByIdentity[id] = it
  }
  // Every head identity must survive the merge, and the window stays at 100 rows, matching
  // inboxSnapshot's own limit.
  packageDemand(rowsByIdentity.size <= 100 && heads.all(rowsByIdentity::containsKey), "Incomplete inbox window")
  // Passing the merged rows through inboxSnapshot revalidates them, including carried-over
  // previous rows, and applies the newest-first ordering.
  return inboxSnapshot(
    JSONObject().apply {
      put("learnerAccountId", accountId)
      put("cursor", offlineString(delta, "cursor"))
      put("receivedAt", receivedAt)
      put("items", JSONArray(rowsByIdentity.values.toList()))
      put("unreadCount", delta.get("unreadCount"))
      if (delta.has("nextCursor")) put("nextCursor", delta.get("nextCursor"))
    },
    accountId,
  )
}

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
            previous = current,
            delta = fetched,
            accountId = id,
            hadCursor = cursor != null,
            receivedAt = now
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
            val app = context.applicationContext
            // The application context's canonical no-backup path is the key, so every context in
            // the process gets the same instance.
            shared.getOrPut(app.noBackupFilesDir.canonicalPath) {
                NativeInboxSync(
                    app,
                    denied = { NativeOfflineDownloads.production(app).suspendIfMatches(it) }
                )
            }
        }
    }
}
