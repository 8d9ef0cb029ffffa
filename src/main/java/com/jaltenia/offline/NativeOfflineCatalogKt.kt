/*
 * Resolves the catalog directory in no-backup storage, checks its files, and reads and writes them
 * through AtomicFile within size bounds.
 */
@file:JvmName("NativeOfflineCatalogKt")

package com.jaltenia.offline

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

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
