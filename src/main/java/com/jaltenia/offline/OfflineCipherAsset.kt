/*
 * Opens a downloaded offline package and decrypts its chunks one at a time, always holding the
 * guard's lock. open checks the guard and requires the owner and binding tenants to match and the
 * key to expose no raw bytes. It then requires the 64-byte `.complete` file to equal the binding's
 * manifest hash before parsing `manifest.json` into the index. decryptChunk reads
 * `<number>.chunk`, passing the chunk's length plus 16, and decrypts it through the index.
 */
package com.jaltenia.offline

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import javax.crypto.SecretKey

internal class OfflineCipherAsset private constructor(
    val index: OfflinePackageIndex,
    private val folder: File,
    private val key: SecretKey,
    val guard: OfflinePackageReadGuard
) {
    /**
     * OfflineCipherDataSource.open rejects any DataSpec whose uri differs from this one, so it
     * ties a source to one package id.
     */
    val uri: Uri = Uri.parse("foximoon-offline://package/${index.binding.packageId}")

    @Throws(IOException::class)
    fun decryptChunk(number: Int): ByteArray = synchronized(guard.lock) {
        guard.check()
        // A number outside the index's chunk list is rejected before any file is read.
        packageDemand(number in index.chunks.indices, "Offline chunk out of range")
        val chunk = index.chunks[number]
        val encrypted = readOfflinePrivateFile(
            folder,
            "$number.chunk",
            1_048_592,
            chunk.length + 16
        )
        // Starts empty so the catch block can always zero it. If the guard check after decryption
        // throws, the catch wipes the decrypted bytes before rethrowing.
        var clear = ByteArray(0)
        try {
            clear = index.decrypt(number, encrypted, key)
            guard.check()
            clear
        } catch (e: Exception) {
            clear.fill(0)
            throw IOException("Offline asset unavailable", e)
        }
    }

    companion object {
        fun open(
            context: Context,
            owner: OfflinePackageOwner,
            binding: OfflinePackageBinding,
            key: SecretKey,
            guard: OfflinePackageReadGuard
        ): OfflineCipherAsset = synchronized(guard.lock) {
            guard.check()
            // The media key must stay inside secure hardware, so its raw bytes are never exposed.
            packageDemand(owner.tenantId == binding.tenantId && key.encoded == null, "Offline native owner/key mismatch")
            val folder = OfflinePackageFiles.directory(context, owner, binding.packageId)
            packageDemand(
                String(
                    readOfflinePrivateFile(folder, ".complete", 64, 64),
                    Charsets.US_ASCII
                ) == binding.manifestSha256,
                "Offline download is incomplete"
            )
            val index = OfflinePackageIndex(
                readOfflinePrivateFile(folder, "manifest.json", 2_097_152),
                binding
            )
            guard.check()
            OfflineCipherAsset(index, folder, key, guard)
        }
    }
}
