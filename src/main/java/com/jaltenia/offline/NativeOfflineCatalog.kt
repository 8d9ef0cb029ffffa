/*
 * Stores offline download entries as one JSON catalog in an atomic file. Every public method holds
 * one lock shared by all instances, and the mutators read the whole list, replace or drop an entry
 * by id, and write the list back. save keeps the stored playback fields, progress records local
 * playback and clears the server revision, and resume adopts a server position only if the
 * caller's entry is still current.
 */
package com.jaltenia.offline

import android.content.Context
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/** Serialized metadata catalog of offline downloads. */
internal class NativeOfflineCatalog(private val context: Context) {
  fun read(): List<NativeDownloadEntry> = synchronized(lock) {
    val file = atomicCatalogFile(context, "catalog.json")
    // AtomicFile can restore from the .bak copy, so the catalog counts as absent only when neither
    // file exists.
    if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return emptyList()
    val raw = file.openRead().use { boundedOfflineBytes(it, 1_048_576) }
    val root = JSONObject(raw.toString(Charsets.UTF_8))
    packageDemand(root.offlineInteger("version") == CATALOG_VERSION, "Unsupported catalog")
    val values = root.getJSONArray("items")
    // These limits match what write enforces, so any catalog written here reads back; unique ids
    // also let progress and resume find their entry with singleOrNull.
    packageDemand(values.length() <= 256, "Too many offline downloads")
    (0 until values.length()).map { NativeDownloadEntry.parse(values.getJSONObject(it)) }
      .also { entries ->
        packageDemand(entries.map(NativeDownloadEntry::id).toSet().size == entries.size, "Duplicate catalog identity")
      }
  }

  fun save(entry: NativeDownloadEntry) = synchronized(lock) {
    val entries = read()
    val current = entries.firstOrNull { it.id == entry.id }
    packageDemand(
      current == null ||
        (current.owner == entry.owner && current.binding == entry.binding),
      "Immutable offline catalog binding changed",
    )
    // Playback fields come from the stored entry, so saving metadata again never resets progress;
    // the updated entry then moves to the end of the list.
    val resolved = current?.let {
      entry.copy(
        resumePositionMillis = it.resumePositionMillis,
        durationMillis = it.durationMillis,
        completed = it.completed,
        serverResumeRevision = it.serverResumeRevision,
      )
    } ?: entry
    write(entries.filterNot { it.id == entry.id } + resolved)
  }

  /** Records local playback progress for an entry already in the catalog. */
  fun progress(entry: NativeDownloadEntry, position: Long, duration: Long, completed: Boolean, guard: () -> Unit) = synchronized(lock) {
    // guard is called before any work and again after the checks, just before writing.
    guard()
    packageDemand(
      duration in 1..604_800_000L &&
        position in 0..duration,
      "Invalid playback history",
    )
    val entries = read()
    val current = entries.singleOrNull { it.id == entry.id }
    packageDemand(current != null &&
      current.owner == entry.owner &&
        current.binding == entry.binding, "Playback history owner changed")
    // Local progress clears any adopted server resume revision.
    guard()
    write(entries.map {
      if (it.id != entry.id) it else it.copy(
        resumePositionMillis = position,
        durationMillis = duration,
        completed = completed,
        serverResumeRevision = 0L,
      )
    })
  }

  /** Adopts a server resume position while the local entry is unchanged. */
  fun resume(entry: NativeDownloadEntry, position: Long, duration: Long, completed: Boolean, revision: Long, guard: () -> Unit) = synchronized(lock) {
    guard()
    packageDemand(
      duration in 1..604_800_000L &&
        position in 0..duration &&
        revision in 1..Int.MAX_VALUE.toLong(),
      "Invalid server resume",
    )
    val entries = read()
    val current = entries.singleOrNull { it.id == entry.id }
    // Whole-entry equality makes this a compare-and-set, so any local progress or metadata change
    // since the caller's snapshot fails the check and keeps the server position from overwriting
    // it.
    packageDemand(current == entry, "Local playback history changed")
    guard()
    write(entries.map {
      if (it.id != entry.id) it else it.copy(
        resumePositionMillis = position,
        durationMillis = duration,
        completed = completed,
        serverResumeRevision = revision,
      )
    })
  }

  fun remove(id: String) = synchronized(lock) {
    packageDemand(packageDigest(id), "Invalid download identity")
    write(read().filterNot { it.id == id })
  }

  private fun write(values: List<NativeDownloadEntry>) {
    packageDemand(values.size <= 256, "Too many offline downloads")
    val array = JSONArray(values.map { it.json() })
    val bytes = JSONObject().put("version", CATALOG_VERSION).put("items", array).toString().toByteArray(Charsets.UTF_8)
    packageDemand(bytes.size <= 1_048_576, "Catalog exceeds bounds")
    atomicCatalogWrite(atomicCatalogFile(context, "catalog.json"), bytes)
  }

  private companion object {
    const val CATALOG_VERSION = 2L
    /**
     * As a companion field, this lock is shared by every catalog instance; synchronized is
     * reentrant, which lets the mutators call read while holding it.
     */
    val lock = Any()
  }
}

/*
 * Resolves the catalog directory in no-backup storage, checks its files, and reads and writes them
 * through AtomicFile within size bounds.
 */
fun offlineCatalogRoot(context: Context): File {
  val canonical = context.noBackupFilesDir.canonicalFile
  val base = File(canonical, "offline-catalog-v2")
  // Comparing canonical paths fails the check if the directory resolves somewhere else, for
  // example through a symbolic link.
  packageDemand(base.canonicalFile == File(canonical, "offline-catalog-v2") && (base.mkdir() || base.isDirectory), "Offline catalog path changed")
  return base
}

internal fun atomicCatalogFile(context: Context, name: String): AtomicFile {
  val root = offlineCatalogRoot(context)
  // Checks the base name and AtomicFile's .bak and .new companions, each of which must be absent
  // or a regular file at its expected path.
  listOf("", ".bak", ".new").forEach { suffix ->
    val candidate = File(root, "$name$suffix")
    packageDemand(candidate.canonicalFile == File(root.canonicalFile, "$name$suffix") && (!candidate.exists() || candidate.isFile), "Offline catalog file changed")
  }
  return AtomicFile(File(root, name))
}

internal fun atomicCatalogWrite(file: AtomicFile, value: ByteArray) {
  val output: FileOutputStream = file.startWrite()
  try {
    output.write(value)
    file.finishWrite(output)
  } catch (error: Throwable) {
    // failWrite discards the partial new file and leaves the previous catalog in place before the
    // error propagates.
    file.failWrite(output)
    throw error
  }
}

fun boundedOfflineBytes(input: InputStream, maximum: Int): ByteArray = ByteArrayOutputStream().let { output ->
  val buffer = ByteArray(8192)
  while (true) {
    // With maximum 1,048,576, once 1,044,480 bytes are held, a full 8,192-byte read would make
    // 1,052,672 and fails the check.
    val count = input.read(buffer)
    if (count < 0) break
    // Reject empty reads and any data that would exceed the bound.
    packageDemand(count > 0 && output.size() + count <= maximum, "Native offline data exceeds bounds")
    output.write(buffer, 0, count)
  }
  output.toByteArray()
}
