/*
 * Keeps one account's queue of pending read receipts as an AES-GCM encrypted JSON file in the
 * no-backup directory, under a nonexportable Android Keystore key. The key alias and file name
 * both come from a SHA-256 digest of the account id, and the account id is also bound in as
 * associated data. read, write and erase all hold readOutboxLock; read and write call file()
 * first. write creates the key on first use, read needs it to exist, and erase removes key and
 * file together.
 */
package com.jaltenia.offline

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

internal class NativeReadOutboxStore(
    private val context: Context,
    val accountId: String,
) {
    /**
     * Kotlin runs initializers in declaration order, so this check happens before digest, alias
     * and aad are built from the account id.
     */
    init {
        packageDemand(validReadAccount(accountId), "Invalid read receipt owner")
    }

    private val digest = packageSha256(accountId.toByteArray(Charsets.UTF_8))
    private val alias = "foximoon.read-outbox.v1.$digest"
    /**
     * Associated data means decryption only succeeds when the same account id is supplied again.
     */
    private val aad = "foximoon-read-outbox-v1:$accountId".toByteArray(Charsets.UTF_8)

    private fun keys() =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Checks that the root folder and the base, .bak and .new names resolve canonically to their
     * expected place, so a symbolic link cannot redirect them. Also checks that any existing entry
     * is a plain file.
     */
    internal fun file(): AtomicFile {
        val base = context.noBackupFilesDir.canonicalFile
        val root = File(base, "read-outbox-v1")
        packageDemand(
            root.canonicalFile == File(base, "read-outbox-v1") &&
                (root.mkdir() || root.isDirectory),
            "Read receipt root changed",
        )
        val name = "$digest.bin"
        listOf("", ".bak", ".new").forEach { suffix ->
            val item = File(root, "$name$suffix")
            packageDemand(
                item.canonicalFile == File(root.canonicalFile, "$name$suffix") &&
                    (!item.exists() || item.isFile),
                "Read receipt file changed",
            )
        }
        return AtomicFile(File(root, name))
    }

    fun read(): List<PendingRead> = synchronized(readOutboxLock) {
        val atomic = file()
        // With no base, backup or pending file, nothing is queued, so a missing key is not an
        // error here.
        if (
            !atomic.baseFile.exists() &&
            !File("${atomic.baseFile.path}.bak").exists() &&
            !File("${atomic.baseFile.path}.new").exists()
        ) return emptyList()
        val key = keys().getKey(alias, null) as? SecretKey
            ?: throw IOException("Read receipt key unavailable")
        packageDemand(key.encoded == null, "Read receipt key must be nonexportable")
        // The cap is 65564 bytes: a 12-byte IV, up to 65536 plaintext bytes as write enforces, and
        // a 16-byte tag. The minimum of 29 allows one plaintext byte.
        val encrypted = atomic.openRead().use { it.boundedOfflineBytes(65560 + 4) }
        // Stored layout: 12-byte IV followed by the GCM ciphertext and tag.
        packageDemand(
            encrypted.size in (12 + 16 + 1)..(65560 + 4),
            "Invalid read receipt state",
        )
        // GCM verifies the 128-bit tag over the ciphertext and aad, so any altered byte makes
        // doFinal throw instead of returning data.
        val decrypted = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(128, encrypted.copyOfRange(0, 12)),
            )
            updateAAD(aad)
            doFinal(encrypted, 12, encrypted.size - 12)
        }
        try {
            val root = JSONObject(String(decrypted, Charsets.UTF_8))
            // The object must have exactly these three keys, version 1, and this store's account
            // id.
            packageDemand(
                root.keys().asSequence().toSet() == setOf("version", "accountId", "items") &&
                    root.offlineInteger("version") == 1L &&
                    root.offlineString("accountId") == accountId,
                "Read receipt scope changed",
            )
            val values = root.getJSONArray("items")
            packageDemand(values.length() <= 256, "Read receipt queue exceeds bounds")
            val ids = mutableSetOf<String>()
            val notices = mutableSetOf<String>()
            (0 until values.length()).map { index ->
                val item = values.getJSONObject(index)
                val id = item.offlineString("id")
                val notice = item.offlineString("notificationId")
                // Each entry needs exactly id and notificationId in valid form, with both values
                // unseen so far. set.add returns false on a duplicate.
                packageDemand(
                    item.keys().asSequence().toSet() == setOf("id", "notificationId") &&
                        id.nativeOfflineUuid() && notice.validNotice() &&
                        ids.add(id) && notices.add(notice),
                    "Invalid read receipt entry",
                )
                PendingRead(id, notice)
            }
        } finally {
            // Zeroes the plaintext whether parsing succeeds or throws.
            decrypted.fill(0)
        }
    }

    fun write(items: List<PendingRead>) = synchronized(readOutboxLock) {
        // Applies the same count, uniqueness and format rules read checks, so a written queue can
        // be read back.
        packageDemand(
            items.size <= 256 &&
                items.map(PendingRead::id).toSet().size == items.size &&
                items.map(PendingRead::notificationId).toSet().size == items.size &&
                items.all { it.id.nativeOfflineUuid() && it.notificationId.validNotice() },
            "Invalid read receipt queue",
        )
        val atomic = file()
        val key = (keys().getKey(alias, null) as? SecretKey) ?: run {
            // A key is generated only when no base, backup or pending file exists. Files left
            // without their key cannot be decrypted, so writing under a new key is refused.
            packageDemand(
                listOf("", ".bak", ".new").none { File("${atomic.baseFile.path}$it").exists() },
                "Read receipt key lost",
            )
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
                init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build(),
                )
                generateKey()
            }
        }
        packageDemand(key.encoded == null, "Read receipt key must be nonexportable")
        val plaintext = JSONObject()
            .put("version", 1)
            .put("accountId", accountId)
            .put(
                "items",
                JSONArray(
                    items.map {
                        JSONObject()
                            .put("id", it.id)
                            .put("notificationId", it.notificationId)
                    },
                ),
            )
            .toString()
            .toByteArray(Charsets.UTF_8)
        try {
            packageDemand(plaintext.size <= 65_536, "Read receipt state exceeds bounds")
            val encrypted = Cipher.getInstance("AES/GCM/NoPadding").run {
                // No IV is passed, so the cipher chooses one. Its bytes are prepended to the
                // ciphertext and tag, matching read's layout.
                init(Cipher.ENCRYPT_MODE, key)
                updateAAD(aad)
                iv + doFinal(plaintext)
            }
            // AtomicFile commits only on finishWrite. failWrite discards the partial output, so
            // the previous queue stays.
            atomicCatalogWrite(atomic, encrypted)
        } finally {
            plaintext.fill(0)
        }
    }

    fun erase() = synchronized(readOutboxLock) {
        // Deletes the key, then the files, then demands that none of the three names survives.
        keys().deleteEntry(alias)
        file().run {
            delete()
            packageDemand(
                listOf("", ".bak", ".new").none { File("${baseFile.path}$it").exists() },
                "Read receipt cleanup incomplete",
            )
        }
    }
}
