/*
 * Keeps one random UUID for this install in no-backup storage, so it is neither restored onto
 * another device nor changed by later calls. The first call creates it; every later call and every
 * module instance reads the same value.
 */
package com.jaltenia

import android.content.Context
import java.io.File
import java.util.UUID

object PlaybackDeviceIdStore {
    private const val FILE_NAME = "foximoon-playback-device-id"
    @Volatile private var cached: String? = null

    fun get(context: Context): String = cached ?: synchronized(this) {
        cached ?: load(context.applicationContext ?: context).also { cached = it }
    }

    // A missing or unreadable file gets a new id, written to a temporary file and renamed into place.
    private fun load(context: Context): String {
        val file = File(context.noBackupFilesDir, FILE_NAME)
        val stored = if (file.isFile) file.readText().trim() else null
        if (stored != null && valid(stored)) return stored
        val id = UUID.randomUUID().toString()
        val temporary = File(file.parentFile, "$FILE_NAME.tmp")
        temporary.writeText(id)
        check(temporary.renameTo(file)) { "Playback device id could not be stored" }
        return id
    }

    private fun valid(value: String): Boolean =
        try { UUID.fromString(value).toString() == value } catch (_: IllegalArgumentException) { false }
}
