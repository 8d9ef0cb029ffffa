/*
 * Offline package rules: manifest vs binding, chunks opened only at their place, installs that commit
 * only checked chunks and stop on the guard, and lease state that reads back only as written.
 */
package com.jaltenia.offline

import java.io.File
import java.io.IOException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class OfflinePackageRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val owner = OfflinePackageOwner("t1", "learner-1", "c1", "l1")
    /**
     * One fingerprint feeds the manifest, every binding and each chunk's associated data.
     */
    private val print = packageSha256(byteArrayOf(1))
    private val pid = "0f0e0d0c-0b0a-4908-8706-050403020100"
    /**
     * A fixed key with bytes 0 to 31, so chunks sealed here open in decrypt.
     */
    private val key = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")
    private val full = OfflinePackageIndex.CHUNK_BYTES
    /**
     * One full chunk and a five-byte tail, so the package's plain length is full + 5.
     */
    private val clear = listOf(ByteArray(full) { 7 }, "tail!".toByteArray())
    private val sealed = clear.mapIndexed(::seal)
    private val m = manifest(sealed)
    private val other = manifest(sealed.reversed()) // its short chunk is not the last

    /**
     * Each test starts with an empty key store, so no key or lease state carries over between
     * tests.
     */
    @Before fun device() { AndroidKeyStoreStandIn.install(); AndroidKeyStoreStandIn.wipe() }

    /**
     * The nonce comes from the place, and the associated data frames the label, package id,
     * fingerprint, place and plain size. As a result, a chunk sealed for place 0 fails its tag
     * when opened at place 1.
     */
    private fun seal(place: Int, data: ByteArray): ByteArray = Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, OfflinePackageIndex.chunkNonce(place)))
        updateAAD(packageFrame("foximoon-offline-chunk-v2", pid, print, "$place", "${data.size}"))
        doFinal(data)
    }

    /**
     * Each declared size defaults to the sealed size minus the 16-byte GCM tag, and "length" is
     * their sum.
     */
    private fun manifest(files: List<ByteArray>, sizes: List<Int> = files.map { it.size - 16 }) = JSONObject()
        .put("protocol", "foximoon-offline-manifest-v2").put("version", 2).put("tenantId", "t1").put("assetId", "a1")
        .put("sourceRevision", 3).put("contentFingerprint", print).put("packageId", pid).put("qualityId", "720p")
        .put("chunkBytes", full).put("length", sizes.sum())
        .put("chunks", JSONArray(files.indices.map { JSONObject().put("length", sizes[it]).put("sha256", packageSha256(files[it])) }))
        .toString().toByteArray()

    /**
     * The binding's last field is the manifest's SHA-256, so a binding made from one manifest does
     * not match another.
     */
    private fun binding(of: ByteArray) = OfflinePackageBinding("t1", "a1", 3, print, pid, "720p", packageSha256(of))
    private fun index(of: ByteArray) = OfflinePackageIndex(of, binding(of))

    @Test
    fun indexChecksManifestAgainstBindingAndChunkSizes() {
        assertEquals(full + 5L, index(m).length)
        // The binding's manifest hash differs from m's.
        assertThrows(IOException::class.java) { OfflinePackageIndex(m, binding(other)) }
        // The copy changes only qualityId, which no longer agrees with the manifest's "720p".
        assertThrows(IOException::class.java) { OfflinePackageIndex(m, binding(m).copy(qualityId = "480p")) }
        // other matches its own binding, but its short chunk comes first, and that alone makes the
        // index refuse it.
        assertThrows(IOException::class.java) { index(other) }
        // Declared lengths of full and full + 1 do not fit the chunk size, so the index is
        // refused.
        assertThrows(IOException::class.java) { index(manifest(sealed, listOf(full, full + 1))) }
    }

    @Test
    fun decryptOpensOnlyTheListedChunkAtItsPlace() {
        assertArrayEquals(clear[1], index(m).decrypt(1, sealed[1], key))
        // Flipping one byte makes the sealed bytes disagree with the manifest's hash, so the
        // refusal is an IOException rather than a tag failure.
        val tampered = sealed[1].copyOf().also { it[20] = (it[20] + 1).toByte() }
        assertThrows(IOException::class.java) { index(m).decrypt(1, tampered, key) }
        // Listing each bad chunk's own hash gets past the hash check, so GCM must reject it: the
        // flipped byte breaks the tag, and a tail sealed for place 0 fails at place 1.
        for (bad in listOf(tampered, seal(0, clear[1]))) {
            assertThrows(AEADBadTagException::class.java) { index(manifest(listOf(sealed[0], bad))).decrypt(1, bad, key) }
        }
    }

    @Test
    fun installerCommitsCheckedChunksReusesGoodOnesAndStopsOnGuard() {
        var revoked = false
        val fetched = mutableListOf<Int>()
        val guard = object : OfflinePackageReadGuard {
            override val lock = Any()
            override fun check() = packageDemand(!revoked, "revoked")
        }
        // Every install uses a new installer, records each fetched place in order and serves the
        // answer as a stream.
        fun install(answer: (Int) -> ByteArray) = OfflinePackageInstaller(context)
            .install(owner, binding(m), m, guard) { fetched += it; answer(it).inputStream() }
        val folder = OfflinePackageFiles.directory(context, owner, pid)
        // Worked number: two chunks fetched and none reused; bytes total (full + 16) + (5 + 16) =
        // full + 37, which are the sealed sizes.
        assertEquals(OfflinePackageInstallation(2, 0, full + 37L), install { sealed[it] })
        assertEquals(setOf("manifest.json", "0.chunk", "1.chunk", ".complete"), folder.list()!!.toSet())
        assertEquals(binding(m).manifestSha256, File(folder, ".complete").readText())
        // Twenty-one zero bytes are the right sealed size for chunk 1 but the wrong content. Only
        // that chunk is fetched again, so fetched ends as 0, 1, 1.
        File(folder, "1.chunk").writeBytes(ByteArray(21))
        assertEquals(OfflinePackageInstallation(1, 1, 21), install { sealed[it] })
        assertEquals(listOf(0, 1, 1), fetched)
        // Both failing answers, a tail sealed for place 0 and a guard revoked mid-fetch, must
        // leave the manifest and chunk 0 but neither chunk 1 nor .complete.
        File(folder, "1.chunk").delete()
        for (answer in listOf({ _: Int -> seal(0, clear[1]) }, { n: Int -> revoked = true; sealed[n] })) {
            assertThrows(IOException::class.java) { install(answer) }
            assertEquals(setOf("manifest.json", "0.chunk"), folder.list()!!.toSet())
        }
    }

    @Test
    fun leaseStateReadsBackOnlyUntamperedStateOfItsBinding() {
        val state = ProtectedOfflineLeaseState(context, owner, binding(m))
        // Before any write, the state reads back as null.
        assertNull(state.read())
        state.write(JSONObject().put("floor", 1))
        val stored = File(context.noBackupFilesDir, "offline-leases-v2").listFiles()!!.single()
        stored.renameTo(File("$stored.new")) // a first write cut off before it landed: nothing to read
        assertNull(state.read())
        state.write(JSONObject().put("floor", 42))
        assertEquals(42, state.read()!!.getInt("floor"))
        // The same owner with another binding cannot authenticate the stored bytes, so state opens
        // only under the binding it was written for.
        assertThrows(AEADBadTagException::class.java) { ProtectedOfflineLeaseState(context, owner, binding(other)).read() }
        // One flipped byte in the stored file must fail authentication on read.
        stored.writeBytes(stored.readBytes().also { it[20] = (it[20] + 1).toByte() })
        assertThrows(AEADBadTagException::class.java) { state.read() }
        AndroidKeyStoreStandIn.wipe()
        // With the key store wiped, write must fail with an IOException.
        assertThrows(IOException::class.java) { state.write(JSONObject()) }
    }
}
