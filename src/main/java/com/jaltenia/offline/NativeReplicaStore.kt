/*
 * Keeps one JSON document per account and replica kind in the no-backup directory, written through
 * AtomicFile. The file name is the SHA-256 of the framed kind and account id, under a folder per
 * kind. Every document passes through project on the way in and on the way out, so only a
 * document the owner accepts, rebuilt by it, is ever stored or returned. Paths are checked
 * canonically so a symbolic link cannot redirect them, and documents are bounded in size.
 */
package com.jaltenia.offline

import android.content.Context
import android.util.AtomicFile
import java.io.File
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

    internal fun file(): AtomicFile {
        val base = context.noBackupFilesDir.canonicalFile
        val root = File(base, "offline-replica-v1")
        val folder = File(root, kind.namespace)
        packageDemand(
            root.canonicalFile == File(base, "offline-replica-v1") &&
                (root.mkdir() || root.isDirectory) &&
                folder.canonicalFile == File(root.canonicalFile, kind.namespace) &&
                (folder.mkdir() || folder.isDirectory),
            "Offline replica root changed",
        )
        // The base name and AtomicFile's .bak and .new companions must each be absent or a plain
        // file at their expected place.
        listOf("", ".bak", ".new").forEach { suffix ->
            val item = File(folder, "$name$suffix")
            packageDemand(
                item.canonicalFile == File(folder.canonicalFile, "$name$suffix") &&
                    (!item.exists() || item.isFile),
                "Offline replica file changed",
            )
        }
        return AtomicFile(File(folder, name))
    }

    // A lone .new file is an unfinished write that AtomicFile never reads, so it does not count.
    fun present(): Boolean = file().baseFile.let {
        it.exists() || File("${it.path}.bak").exists()
    }

    /** The stored document as project rebuilds it, or null when nothing is stored. */
    fun read(): JSONObject? {
        if (!present()) return null
        val bytes = file().openRead().use { it.boundedOfflineBytes(REPLICA_BYTES) }
        return project(JSONObject(String(bytes, Charsets.UTF_8)))
    }

    fun write(value: JSONObject) {
        val bytes = project(value).toString().toByteArray(Charsets.UTF_8)
        packageDemand(bytes.size <= REPLICA_BYTES, "Offline replica exceeds bounds")
        val atomic = file()
        atomicCatalogWrite(atomic, bytes)
    }

    fun erase() {
        file().run {
            delete()
            packageDemand(
                listOf("", ".bak", ".new").none { File("${baseFile.path}$it").exists() },
                "Offline replica cleanup incomplete",
            )
        }
    }

    private companion object {
        // Twice the largest sync response (2 MiB), which the stored documents are rebuilt from.
        const val REPLICA_BYTES = 4 * 1024 * 1024
    }
}
