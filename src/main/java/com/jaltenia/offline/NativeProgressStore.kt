/*
 * Persists one account's queued progress events through a NativeReplicaStore of kind PROGRESS. The
 * store is given project(), which accepts a document only when it has version 1, the same
 * accountId, at most 256 events and unique owner keys. It then rebuilds the document from the
 * parsed events.
 */
package com.jaltenia.offline

import android.content.Context
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject

internal class NativeProgressStore(context: Context, private val accountId: String) {
    private val store = NativeReplicaStore(
        context,
        accountId,
        NativeReplicaKind.PROGRESS,
        ::project,
    )

    private fun project(value: JSONObject): JSONObject {
        value.offlineJsonFields(setOf("version", "accountId", "items"))
        packageDemand(
            value.offlineInteger("version") == 1L &&
                value.offlineString("accountId") == accountId,
            "Progress owner changed",
        )
        val array = value.getJSONArray("items")
        packageDemand(array.length() <= 256, "Progress queue exceeds bounds")
        val items = (0 until array.length()).map {
            NativeProgressEvent.parse(array.getJSONObject(it), accountId)
        }
        // Keys are owner.directoryId; two events for one owner scope reject the whole document.
        packageDemand(items.map { it.key }.toSet().size == items.size, "Duplicate progress scope")
        return JSONObject().put("version", 1).put("accountId", accountId)
            .put("items", JSONArray(items.map { it.json() }))
    }
    internal fun file(): AtomicFile = store.file()
    fun read(): List<NativeProgressEvent> {
        // An absent stored document yields an empty list.
        val array = store.read()?.getJSONArray("items") ?: return emptyList()
        return (0 until array.length()).map { NativeProgressEvent.parse(array.getJSONObject(it), accountId) }
    }
    fun write(rows: List<NativeProgressEvent>) {
        // json() drops the learner id, so this is where a row's owner is compared before saving.
        packageDemand(rows.all { it.owner.learnerId == accountId }, "Foreign progress owner")
        store.write(JSONObject().put("version", 1).put("accountId", accountId)
            .put("items", JSONArray(rows.map { it.json() })))
    }
    fun erase() = store.erase()
}
