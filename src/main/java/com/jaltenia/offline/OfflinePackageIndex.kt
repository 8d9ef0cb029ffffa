/*
 * Parses a package manifest and checks it against the binding before anything uses it. The
 * manifest's SHA-256 must equal binding.manifestSha256; its body must hold exactly the expected
 * fields, repeat the binding's claims, and list 1 to 8192 chunks of 1 MiB each but the last (1 byte
 * to 1 MiB), each with the SHA-256 of its encrypted file. length is the clear package size.
 *
 * Manifest (UTF-8 JSON):
 *   {"protocol":"foximoon-offline-manifest-v2","version":2,"tenantId":..,"assetId":..,
 *    "sourceRevision":..,"contentFingerprint":..,"packageId":..,"qualityId":..,
 *    "chunkBytes":1048576,"length":<clear bytes>,"chunks":[{"length":..,"sha256":..},..]}
 *
 * A chunk file is AES-256-GCM ciphertext followed by its 16-byte tag, exactly length + 16 bytes.
 * Its place is bound in twice: the 12-byte nonce is the chunk number big-endian, and the
 * associated data is chunkContext(number), the framed package id, content fingerprint, number
 * and clear length. A chunk copied to another place or package fails its tag.
 */
package com.jaltenia.offline

import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class OfflinePackageIndex(manifest: ByteArray, val binding: OfflinePackageBinding) {
    val chunks: List<OfflineCipherChunk>
    val length: Long

    init {
        packageDemand(
            manifest.size in 1..MAXIMUM_MANIFEST &&
                MessageDigest.isEqual(
                    packageSha256(manifest).toByteArray(Charsets.US_ASCII),
                    binding.manifestSha256.toByteArray(Charsets.US_ASCII),
                ),
            "Offline manifest digest mismatch",
        )
        // Malformed UTF-8 fails instead of being replaced, so the parsed text is the hashed text.
        val body = JSONObject(strictUtf8(manifest))
        body.offlineJsonFields(
            setOf(
                "protocol", "version", "tenantId", "assetId", "sourceRevision", "contentFingerprint",
                "packageId", "qualityId", "chunkBytes", "length", "chunks",
            ),
        )
        packageDemand(
            body.offlineString("protocol") == "foximoon-offline-manifest-v2" &&
                body.offlineInteger("version") == 2L &&
                body.offlineString("tenantId") == binding.tenantId &&
                body.offlineString("assetId") == binding.assetId &&
                body.offlineInteger("sourceRevision", max = Int.MAX_VALUE.toLong()) == binding.sourceRevision &&
                body.offlineString("contentFingerprint") == binding.contentFingerprint &&
                body.offlineString("packageId") == binding.packageId &&
                body.offlineString("qualityId") == binding.qualityId &&
                body.offlineInteger("chunkBytes") == CHUNK_BYTES.toLong(),
            "Offline manifest scope mismatch",
        )
        val items = body.getJSONArray("chunks")
        packageDemand(items.length() in 1..MAXIMUM_CHUNKS, "Offline manifest chunk count exceeds bounds")
        chunks = (0 until items.length()).map { number ->
            val item = items.getJSONObject(number)
            item.offlineJsonFields(setOf("length", "sha256"))
            val size = item.offlineInteger("length", max = CHUNK_BYTES.toLong()).toInt()
            val digest = item.offlineString("sha256")
            // Every chunk but the last is full, so a byte position maps to one chunk by division.
            packageDemand(
                (number == items.length() - 1 || size == CHUNK_BYTES) && packageDigest(digest),
                "Invalid offline manifest chunk",
            )
            OfflineCipherChunk(size, digest)
        }
        length = chunks.sumOf { it.length.toLong() }
        packageDemand(body.offlineInteger("length") == length, "Offline manifest length mismatch")
    }

    /**
     * Checks the encrypted bytes against the chunk's size and digest, then opens them with the key.
     * A wrong key, place or any altered byte makes GCM throw instead of returning data.
     */
    @Throws(IOException::class)
    fun decrypt(number: Int, encrypted: ByteArray, key: SecretKey): ByteArray {
        packageDemand(number in chunks.indices, "Offline chunk out of range")
        val chunk = chunks[number]
        packageDemand(
            encrypted.size == chunk.length + TAG_BYTES && packageSha256(encrypted) == chunk.sha256,
            "Offline chunk digest mismatch",
        )
        val clear = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BYTES * 8, chunkNonce(number)))
            updateAAD(chunkContext(number))
            doFinal(encrypted)
        }
        if (clear.size != chunk.length) {
            clear.fill(0)
            throw IOException("Offline chunk length mismatch")
        }
        return clear
    }

    /** The associated data of one chunk: its package, content, place and clear length. */
    fun chunkContext(number: Int): ByteArray = packageFrame(
        "foximoon-offline-chunk-v2",
        binding.packageId,
        binding.contentFingerprint,
        number.toString(),
        chunks[number].length.toString(),
    )

    companion object {
        const val CHUNK_BYTES = 1_048_576
        const val TAG_BYTES = 16
        const val MAXIMUM_CHUNKS = 8192
        const val MAXIMUM_MANIFEST = 2_097_152

        /** The 12-byte GCM nonce of a chunk: its number, big-endian. */
        fun chunkNonce(number: Int): ByteArray = ByteBuffer.allocate(12).putInt(8, number).array()
    }
}
