/*
 * Reads one file from an offline package folder. The name must resolve to a plain file directly
 * inside the folder, so a link cannot redirect the read, and at most maximum bytes are accepted;
 * exact, when given, is the only size allowed.
 */
package com.jaltenia.offline

import java.io.File
import java.io.FileInputStream
import java.io.IOException

@Throws(IOException::class)
internal fun readOfflinePrivateFile(folder: File, name: String, maximum: Int, exact: Int? = null): ByteArray {
    val file = File(folder, name)
    packageDemand(
        name.isNotEmpty() && name != "." && name != ".." && !name.contains('/') &&
            file.canonicalFile == File(folder.canonicalFile, name) && file.isFile,
        "Offline private file unavailable",
    )
    // The size on disk is checked before reading and the read itself is bounded again, so a file
    // that grows meanwhile is refused too.
    packageDemand(file.length() <= maximum && (exact == null || file.length() == exact.toLong()), "Offline private file exceeds bounds")
    val bytes = FileInputStream(file).use { it.boundedOfflineBytes(maximum) }
    packageDemand(exact == null || bytes.size == exact, "Offline private file size mismatch")
    return bytes
}
