/*
 * Keeps the signed-in learner's session document ({"version": 2, "id", "name"}) in the no-backup
 * directory through AtomicFile. refreshSession writes it, restore and the outboxes read the
 * account id from it, and suspend destroys it. Reads and writes accept only that exact shape, so
 * a damaged or foreign document never yields an account.
 */
package com.jaltenia.offline

import android.content.Context
import org.json.JSONObject

/** The account a stored session names: its learner id and display name. */
internal data class NativeOfflineAccount(val id: String, val name: String)

internal class NativeOfflineSessionStore(private val context: Context) {
    private fun file() = checkedOfflineFile(context, "session.json", "Offline session path changed", "offline-session-v1")

    private fun check(value: JSONObject) {
        value.offlineJsonFields(setOf("version", "id", "name"))
        packageDemand(
            value.offlineInteger("version") == 2L && identifier(value.offlineString("id"), 120) &&
                value.offlineString("name").length <= 240,
            "Invalid offline session",
        )
    }

    /** The stored session, or null when none is stored. */
    fun read(): JSONObject? = synchronized(sessionFileLock) {
        val atomic = file()
        if (!atomic.readable()) return null
        val value = JSONObject(String(atomic.openRead().use { it.boundedOfflineBytes(4_096) }, Charsets.UTF_8))
        check(value)
        value
    }

    fun write(value: JSONObject) = synchronized(sessionFileLock) {
        check(value)
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        packageDemand(bytes.size <= 4_096, "Offline session exceeds bounds")
        atomicCatalogWrite(file(), bytes)
    }

    /** Deletes the session and demands that none of AtomicFile's three names survives. */
    fun destroy() = synchronized(sessionFileLock) { file().erase("Offline session cleanup incomplete") }

    private companion object {
        val sessionFileLock = Any()
    }
}
