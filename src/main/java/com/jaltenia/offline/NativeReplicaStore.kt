/*
 * Keeps one JSON document per account and replica kind in the no-backup directory, written through
 * AtomicFile. The file name is the SHA-256 of the framed kind and account id, under a folder per
 * kind. Every document passes through project on the way in and on the way out, so only a
 * document the owner accepts, rebuilt by it, is ever stored or returned. Paths are checked
 * canonically so a symbolic link cannot redirect them, and documents are bounded in size.
 */
package com.jaltenia.offline

import android.content.Context
import org.json.JSONObject

internal class NativeReplicaStore(
    private val context: Context,
    accountId: String,
    private val kind: NativeReplicaKind,
    private val project: (JSONObject) -> JSONObject,
) {
    init {
        packageDemand(identifier(accountId, 120), "Invalid replica owner")
    }

    private val name = "${packageSha256(packageFrame(kind.namespace, accountId))}.json"

    internal fun file() = checkedOfflineFile(context, name, "Offline replica path changed", "offline-replica-v1", kind.namespace)

    fun present(): Boolean = file().readable()

    /** The stored document as project rebuilds it, or null when nothing is stored. */
    fun read(): JSONObject? {
        if (!present()) return null
        val bytes = file().openRead().use { it.boundedOfflineBytes(REPLICA_BYTES) }
        return project(JSONObject(String(bytes, Charsets.UTF_8)))
    }

    fun write(value: JSONObject) {
        val bytes = project(value).toString().toByteArray(Charsets.UTF_8)
        packageDemand(bytes.size <= REPLICA_BYTES, "Offline replica exceeds bounds")
        atomicCatalogWrite(file(), bytes)
    }

    fun erase() = file().erase("Offline replica cleanup incomplete")

    private companion object {
        // Twice the largest sync response (2 MiB), which the stored documents are rebuilt from.
        const val REPLICA_BYTES = 4 * 1024 * 1024
    }
}
