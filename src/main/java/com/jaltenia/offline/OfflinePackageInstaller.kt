/*
 * Installs a package's files under its private directory: the manifest, then every chunk, then the
 * `.complete` marker holding the manifest digest. Each file is written as a `.part` file, synced and
 * renamed into place, so a crash never leaves a half-written file under its final name. The marker
 * is removed first and written last, so OfflineCipherAsset only opens a package whose every chunk
 * has been checked. A chunk already on disk is reused when its size and digest match the manifest;
 * any other chunk is fetched, bounded to its encrypted size and checked before it is kept. The
 * guard is checked before and after every step, so a revoked lease or a canceled download stops
 * the install at its next step.
 */
package com.jaltenia.offline

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

internal data class OfflinePackageInstallation(
    val downloadedChunks: Int,
    val reusedChunks: Int,
    val downloadedCipherBytes: Long,
)

internal class OfflinePackageInstaller(private val context: Context) {
    @Throws(IOException::class)
    fun install(
        owner: OfflinePackageOwner,
        binding: OfflinePackageBinding,
        manifest: ByteArray,
        guard: OfflinePackageReadGuard,
        fetch: (Int) -> InputStream,
    ): OfflinePackageInstallation {
        guard.check()
        packageDemand(owner.tenantId == binding.tenantId, "Offline install owner mismatch")
        val index = OfflinePackageIndex(manifest, binding)
        val folder = OfflinePackageFiles.directory(context, owner, binding.packageId, create = true)
        // The package stops counting as complete before anything in it changes.
        remove(folder, ".complete")
        guard.check()
        write(folder, "manifest.json", manifest)
        guard.check()
        var downloaded = 0
        var reused = 0
        var cipherBytes = 0L
        index.chunks.forEachIndexed { number, chunk ->
            val name = "$number.chunk"
            val size = chunk.length + OfflinePackageIndex.TAG_BYTES
            val present = try {
                packageSha256(readOfflinePrivateFile(folder, name, size, size)) == chunk.sha256
            } catch (_: IOException) {
                false
            }
            if (present) {
                reused += 1
            } else {
                remove(folder, name)
                guard.check()
                // One byte past the encrypted size is allowed through the bounded read only to be
                // refused, so an oversized answer fails instead of being cut short.
                val encrypted = fetch(number).use { it.boundedOfflineBytes(size + 1) }
                packageDemand(encrypted.size == size, "Offline chunk size mismatch")
                packageDemand(packageSha256(encrypted) == chunk.sha256, "Offline chunk digest mismatch")
                guard.check()
                write(folder, name, encrypted, "$number.part")
                downloaded += 1
                cipherBytes += encrypted.size
            }
            guard.check()
        }
        write(folder, ".complete", binding.manifestSha256.toByteArray(Charsets.US_ASCII))
        guard.check()
        return OfflinePackageInstallation(downloaded, reused, cipherBytes)
    }

    // Chunks stage as `<number>.part` and the fixed files as `<name>.part`: the names retirement
    // knows.
    private fun write(folder: File, name: String, bytes: ByteArray, partName: String = "$name.part") {
        val target = File(folder, name)
        val part = File(folder, partName)
        packageDemand(
            target.canonicalFile == File(folder.canonicalFile, name) &&
                part.canonicalFile == File(folder.canonicalFile, partName) &&
                (!target.exists() || target.isFile) && (!part.exists() || part.isFile),
            "Offline private path substitution",
        )
        try {
            FileOutputStream(part).use { output ->
                output.write(bytes)
                output.fd.sync()
            }
            packageDemand(part.renameTo(target), "Offline package file could not be committed")
        } catch (error: Exception) {
            part.delete()
            throw error
        }
    }

    private fun remove(folder: File, name: String) {
        val file = File(folder, name)
        packageDemand(
            file.canonicalFile == File(folder.canonicalFile, name) && (!file.exists() || file.isFile),
            "Offline private path substitution",
        )
        packageDemand(!file.exists() || file.delete(), "Offline package file could not be removed")
    }
}
