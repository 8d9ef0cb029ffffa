/*
 * Keeps one package's lease state as an AES-GCM encrypted JSON file in the no-backup directory,
 * under a nonexportable Android Keystore key, as NativeReadOutboxStore keeps read receipts. The
 * key alias and file name come from the slot, the digest of the owner's directory id and the
 * package id; the owner and the whole binding are bound in as associated data, so a state written
 * for another package, learner or manifest does not decrypt. Each lease's media key is imported
 * into the keystore under its own alias for decryption only, and is handed out only while the
 * keystore keeps its bytes to itself.
 */
package com.jaltenia.offline

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import java.io.IOException
import java.security.KeyStore
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

internal class ProtectedOfflineLeaseState(
    private val context: Context,
    owner: OfflinePackageOwner,
    binding: OfflinePackageBinding,
) : OfflineLeasePersistence {
    init {
        packageDemand(owner.tenantId == binding.tenantId, "Offline lease state owner mismatch")
    }

    private val slot = packageSha256(packageFrame(owner.directoryId, binding.packageId))
    private val alias = "foximoon.offline-lease.v2.$slot"
    // Every media key alias of this slot starts with this prefix and ends with its lease id.
    private val mediaPrefix = "foximoon.offline-media.v2.$slot."
    private val aad = packageFrame(
        "foximoon-offline-lease-state-v2",
        owner.tenantId, owner.learnerId, owner.courseId, owner.lessonId,
        binding.assetId, binding.sourceRevision.toString(), binding.contentFingerprint,
        binding.packageId, binding.qualityId, binding.manifestSha256,
    )

    private fun keys() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun file() = checkedOfflineFile(context, "$slot.bin", "Offline lease path changed", "offline-leases-v2")

    override fun read(): JSONObject? = synchronized(lock) {
        val atomic = file()
        // Nothing stored yet: the authority starts from a fresh state.
        if (!atomic.readable()) return null
        val key = keys().getKey(alias, null) as? SecretKey ?: throw IOException("Offline lease key unavailable")
        packageDemand(key.encoded == null, "Offline lease key must be nonexportable")
        val encrypted = atomic.openRead().use { it.boundedOfflineBytes(MAXIMUM_STATE + 12 + 16) }
        // Stored layout: 12-byte IV followed by the GCM ciphertext and its 16-byte tag.
        packageDemand(encrypted.size >= 12 + 16 + 2, "Invalid offline lease state")
        val decrypted = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, encrypted.copyOfRange(0, 12)))
            updateAAD(aad)
            doFinal(encrypted, 12, encrypted.size - 12)
        }
        try {
            JSONObject(String(decrypted, Charsets.UTF_8))
        } finally {
            decrypted.fill(0)
        }
    }

    override fun write(value: JSONObject): Unit = synchronized(lock) {
        val atomic = file()
        val store = keys()
        val key = (store.getKey(alias, null) as? SecretKey) ?: run {
            // Files left without their key cannot be decrypted, so writing under a new key is
            // refused; only destroy clears that.
            packageDemand(!atomic.stored(), "Offline lease key lost")
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
                init(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build(),
                )
                generateKey()
            }
        }
        packageDemand(key.encoded == null, "Offline lease key must be nonexportable")
        val plaintext = value.toString().toByteArray(Charsets.UTF_8)
        try {
            packageDemand(plaintext.size <= MAXIMUM_STATE, "Offline lease state exceeds bounds")
            val encrypted = Cipher.getInstance("AES/GCM/NoPadding").run {
                // The cipher chooses the IV; it is stored in front of the ciphertext.
                init(Cipher.ENCRYPT_MODE, key)
                updateAAD(aad)
                iv + doFinal(plaintext)
            }
            atomicCatalogWrite(atomic, encrypted)
        } finally {
            plaintext.fill(0)
        }
    }

    override fun mediaKey(leaseId: String): SecretKey? = synchronized(lock) {
        if (!packageUuid(leaseId)) return null
        val key = keys().getKey(mediaAlias(leaseId), null) as? SecretKey ?: return null
        // A key whose bytes can be read is never used for playback.
        if (key.encoded != null) return null
        key
    }

    override fun importMediaKey(leaseId: String, raw: ByteArray): Unit = synchronized(lock) {
        packageDemand(packageUuid(leaseId) && raw.size == 32, "Invalid offline media key")
        val store = keys()
        val alias = mediaAlias(leaseId)
        store.setEntry(
            alias,
            KeyStore.SecretKeyEntry(SecretKeySpec(raw, KeyProperties.KEY_ALGORITHM_AES)),
            KeyProtection.Builder(KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        // The imported key must come back opaque; otherwise it is removed again.
        val stored = store.getKey(alias, null) as? SecretKey
        if (stored == null || stored.encoded != null) {
            store.deleteEntry(alias)
            throw IOException("Offline media key could not be protected")
        }
    }

    override fun deleteMediaKey(leaseId: String): Unit = synchronized(lock) {
        packageDemand(packageUuid(leaseId), "Invalid offline media key")
        keys().deleteEntry(mediaAlias(leaseId))
    }

    override fun retireUnusedMediaKeys(activeLeaseId: String?): Unit = synchronized(lock) {
        val store = keys()
        val keep = activeLeaseId?.let(::mediaAlias)
        Collections.list(store.aliases())
            .filter { it.startsWith(mediaPrefix) && it != keep }
            .forEach(store::deleteEntry)
    }

    override fun destroy(): Unit = synchronized(lock) {
        retireUnusedMediaKeys(null)
        keys().deleteEntry(alias)
        file().erase("Offline lease cleanup incomplete")
    }

    private fun mediaAlias(leaseId: String) = "$mediaPrefix$leaseId"

    private companion object {
        // A stored state holds one signed lease (at most 12288 + 683 characters) and a few numbers.
        const val MAXIMUM_STATE = 65_536
        val lock = Any()
    }
}
