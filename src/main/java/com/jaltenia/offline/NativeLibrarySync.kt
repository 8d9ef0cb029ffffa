/*
 * Syncs an account's library shelf with the server and caches the result on disk, guarding each
 * step against a change of account. The shared libraryLock and the per-account epochs in
 * libraryEpochs tie the methods together. invalidateAccount bumps an epoch, while sync records the
 * epoch before the request and checks it again before writing, so a clear or sign-out during the
 * network call discards the result. The sender lock serializes whole syncs, but libraryLock is
 * held only around cache access, never across the HTTP request.
 */
package com.jaltenia.offline

import android.content.Context
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** @property denied Called with the account id when the library sync is rejected with 401 or 409. */
class NativeLibrarySync(
  private val context: Context,
  private val http: OfflineNativeTransport = NativeOfflineHttp.production(),
  private val account: () -> String? = { NativeOfflineSessionStore(context).read()?.offlineString("id") },
  private val denied: (String) -> Unit = {},
) {
  // Lock that serializes sync calls on this instance; unlike libraryLock, it stays held across the
  // network request.
  private val sender = Any()

  // Epochs are keyed by the private storage root and the account id.
  private fun epochKey(id: String) = "${context.noBackupFilesDir.canonicalPath}/$id"

  // An account with no entry counts as epoch 0, so its first invalidation yields 1.
  private fun epoch(id: String) = libraryEpochs[epochKey(id)] ?: 0L
  // Callers hold libraryLock.
  private fun guard(id: String, version: Long) {
    // Throws if the id fails the libraryId pattern, is no longer the active account, or its epoch
    // has moved since the caller read it.
    if (!libraryId(id) || account() != id || epoch(id) != version) {
      throw LibraryAccountChanged()
    }
  }

  /** Return the cached account shelf; callers must treat it as unverified until sync succeeds. */
  fun snapshot(id: String): JSONObject? = synchronized(libraryLock) {
    // Passing the current epoch makes the epoch test pass trivially, so here only the id format
    // and the active account are checked.
    guard(id, epoch(id))
    NativeLibraryStore(context, id).read()
  }

  /** True only when there is an active account and its library cache is present on disk. */
  @Throws(IOException::class)
  fun enabled(): Boolean = synchronized(libraryLock) {
    val active = account() ?: return@synchronized false
    guard(active, epoch(active))
    NativeLibraryStore(context, active).present()
  }

  /** Bump the account's epoch so that syncs already in flight for it are rejected. */
  fun invalidateAccount(id: String?) = synchronized(libraryLock) {
    // Null ids and ids that fail libraryId are ignored without error.
    if (id != null && libraryId(id)) libraryEpochs[epochKey(id)] = epoch(id) + 1
  }

  /** Invalidates the account, then deletes only its cache. */
  fun clearAccount(id: String) = synchronized(libraryLock) {
    invalidateAccount(id)
    NativeLibraryStore(context, id).erase()
  }

  /**
   * Sync the account's library, sending the cached cursor if any; syncs run one at a time and the
   * result is only stored if the account's epoch has not changed meanwhile.
   */
  fun sync(id: String, continueWork: () -> Unit = {}): JSONObject = synchronized(sender) {
    // The epoch and the cached snapshot are read under one lock, so the cursor sent belongs to the
    // epoch that is checked later.
    val (startingEpoch, previous) = synchronized(libraryLock) {
      continueWork()
      guard(id, epoch(id))
      val version = epoch(id)
      val store = NativeLibraryStore(context, id)
      // An unreadable cache is erased and the sync goes ahead as a full fetch with no cursor.
      version to try {
        store.read()
      } catch (_: Exception) {
        store.erase()
        null
      }
    }
    continueWork()
    // Checks again before any network traffic, in case the account changed while continueWork ran.
    synchronized(libraryLock) { guard(id, startingEpoch) }
    val body = JSONObject().put("expectedLearnerAccountId", id)
    previous?.let { body.put("cursor", it.getString("cursor")) }

    val response = try {
      http.request("/api/v1/portal/library/sync?includeAcademy=1", body, LIBRARY_BYTES)
    } catch (failure: OfflineHttpFailure) {
      // On 401 or 409 the epoch is bumped, so any other in-flight store for this account fails,
      // and denied is told before the failure is rethrown.
      if (failure.status in setOf(401, 409)) {
        invalidateAccount(id)
        denied(id)
      }
      throw failure
    }
    continueWork()
    // Parsing runs outside libraryLock; an unchanged response is filled in from previous.
    val next = librarySnapshot(JSONObject(String(response, Charsets.UTF_8)), id, previous)
    synchronized(libraryLock) {
      continueWork()
      // Checks against startingEpoch rather than the current epoch, so an invalidation during the
      // request throws here and nothing is written.
      guard(id, startingEpoch)
      NativeLibraryStore(context, id).write(next)
    }
    return next
  }

  /** Sync the currently active account, if there is one. */
  @Throws(LibraryAccountChanged::class)
  fun syncCurrent(continueWork: () -> Unit = {}): JSONObject {
    // The account is read under the lock, and sync checks it again before using it.
    val id = synchronized(libraryLock) { account() } ?: throw LibraryAccountChanged()
    return sync(id, continueWork)
  }

  companion object {
    private val shared = LinkedHashMap<String, NativeLibrarySync>()

    /** One shared instance per private storage root. */
    fun production(context: Context): NativeLibrarySync = synchronized(this) {
      val app = context.applicationContext
      // Instances are keyed by the canonical no-backup directory path and built from the
      // application context, with denied wired to suspend that account's downloads.
      shared.getOrPut(app.noBackupFilesDir.canonicalPath) {
        NativeLibrarySync(
          app,
          denied = { id -> NativeOfflineDownloads.production(app).suspendIfMatches(id) },
        )
      }
    }
  }
}

/*
 * Checks a library-sync response from the server and rebuilds it into the normalized snapshot that
 * NativeLibrarySync stores for each account. It also holds the process-wide lock, the epoch map
 * and the id pattern that the sync class shares. Each row is copied one field at a time, keeping
 * only known fields, and any failed check aborts through packageDemand. An "unchanged" response is
 * resolved against the previous snapshot, so the stored result always has explicit items.
 */

/**
 * Response size cap of 2,097,152 bytes, passed to the HTTP request.
 */
internal const val LIBRARY_BYTES = 2 * 1_024 * 1_024
internal val libraryLock = Any()
/**
 * Maps storage root plus account to an epoch; read and written only under libraryLock by the sync
 * class.
 */
internal val libraryEpochs = mutableMapOf<String, Long>()

/**
 * Ids are 1 to 120 characters: an alphanumeric first character followed by up to 119 letters,
 * digits or _ . : -. For example, "a.b:1" matches and "-x" does not.
 */
internal fun libraryId(id: String) = "[A-Za-z0-9][A-Za-z0-9_.:-]{0,119}".toRegex().matches(id)

fun librarySnapshot(
  value: JSONObject,
  accountId: String,
  previous: JSONObject? = null,
): JSONObject {
  // The response must name the same account that was requested.
  if (!libraryId(accountId) || value.offlineString("learnerAccountId") != accountId) {
    throw LibraryAccountChanged()
  }
  val cursor = value.offlineString("cursor")
  packageDemand(packageDigest(cursor), "Invalid library cursor")
  val checkedAt = value.offlineString("checkedAt")
  replicaDate(checkedAt)
  // The field must be a JSON boolean; a string such as "true" casts to null and is rejected.
  val unchanged = value.get("unchanged") as? Boolean
  packageDemand(unchanged != null, "Invalid library comparison")
  val sourceItems: JSONArray = if (unchanged == true) {
    // An unchanged response reuses the previous items, which must carry the same cursor.
    packageDemand(
      previous?.getString("cursor") == cursor && !value.has("items"),
      "Library baseline unavailable",
    )
    // At this point previous is non-null, because the check above required its cursor to equal the
    // non-null response cursor.
    previous!!.getJSONArray("items")
  } else {
    value.getJSONArray("items")
  }
  val ids = mutableSetOf<String>()
  val tenantCourses = mutableSetOf<String>()
  val items = JSONArray()
  // Unknown source fields are dropped, because each row is rebuilt from listed fields only.
  for (i in 0 until sourceItems.length()) {
    val source = sourceItems.getJSONObject(i)
    val item = JSONObject()
    for (field in listOf("id", "tenantId", "courseId")) {
      val text = source.offlineString(field)
      packageDemand(
        libraryId(text) && (field != "tenantId" || text.length <= 96),
        "Invalid library identity",
      )
      item.put(field, text)
    }
    // Both the row id and the tenantId/courseId pair must be unique; the pair is encoded as a JSON
    // array string such as ["t1","c1"], so no separator inside an id can make two pairs collide.
    packageDemand(
      ids.add(item.getString("id")) &&
        tenantCourses.add(JSONArray(listOf(item.getString("tenantId"), item.getString("courseId"))).toString()),
      "Duplicate library row",
    )
    val title = source.offlineString("courseTitle")
    packageDemand(title.isNotBlank(), "Invalid course title")
    item.put("courseTitle", title).put("courseSlug", source.offlineString("courseSlug"))
    val accessStartsAt = source.offlineString("accessStartsAt")
    val accessStartsEpoch = replicaDate(accessStartsAt)
    item.put("accessStartsAt", accessStartsAt)
    val accessState = source.offlineString("accessState")
    packageDemand(accessState in setOf("active", "not-started", "expired"), "Invalid access display state")
    item.put("accessState", accessState)
    if (source.has("accessExpiresAt")) {
      val accessExpiresAt = source.offlineString("accessExpiresAt")
      // Expiry must fall strictly after the start, compared as replicaDate values.
      packageDemand(replicaDate(accessExpiresAt) > accessStartsEpoch, "Invalid access interval")
      item.put("accessExpiresAt", accessExpiresAt)
    }
    for (field in listOf("courseSummary", "categoryId", "demoVideoId")) {
      if (source.has(field)) item.put(field, source.offlineString(field))
    }
    // Academy is optional: an invalid displayName drops the whole academy, while an invalid logoId
    // or publicPath drops only that field.
    source.optJSONObject("academy")?.opt("displayName")?.let { value ->
      (value as? String)?.takeIf { it.isNotBlank() && it.length <= 200 }?.let { name ->
        val academy = JSONObject().put("displayName", name.trim())
        (source.optJSONObject("academy")?.opt("logoId") as? String)
          ?.takeIf(::libraryId)
          ?.takeIf { !it.contains("..") }
          ?.let { academy.put("logoId", it) }
        (source.optJSONObject("academy")?.opt("publicPath") as? String)
          ?.takeIf { it.length <= 173 }
          ?.takeIf { "/instructors/[a-z0-9]+(?:-[a-z0-9]+)*".toRegex().matches(it) }
          ?.let { academy.put("publicPath", it) }
        item.put("academy", academy)
      }
    }
    items.put(item)
  }
  // The stored snapshot always holds the full item list.
  return JSONObject()
    .put("learnerAccountId", accountId)
    .put("cursor", cursor)
    .put("checkedAt", checkedAt)
    .put("unchanged", false)
    .put("items", items)
}
