/*
 * Checks a library-sync response from the server and rebuilds it into the normalized snapshot that
 * NativeLibrarySync stores for each account. It also holds the process-wide lock, the epoch map
 * and the id pattern that the sync class shares. Each row is copied one field at a time, keeping
 * only known fields, and any failed check aborts through packageDemand. An "unchanged" response is
 * resolved against the previous snapshot, so the stored result always has explicit items.
 */
@file:JvmName("NativeLibrarySyncKt")

package com.jaltenia.offline

import org.json.JSONArray
import org.json.JSONObject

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
  val demand = mutableSetOf<String>()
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
        demand.add(JSONArray(listOf(item.getString("tenantId"), item.getString("courseId"))).toString()),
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
