/*
 * Package choices and generation, downloads, saved access and resume, device identity and the
 * offline player. The integrity policy refuses identity calls and lease steps here; the only device
 * identity is a legacy v1 one (OfflineDeviceIdentity.publicKeys), so downloads stop once saved and
 * renew is refused before any lease request.
 */
package com.jaltenia.offline

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.RecordingPromise
import com.facebook.react.uimanager.ThemedReactContext
import com.jaltenia.FoximoonNativePackage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.LessonsApiServer
import stubs.server.LoopbackTls
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class OfflinePackagesTest {
    /**
     * This initializer runs before the fields below it, so singleton reset, TLS trust and key
     * store setup happen before the modules are created; learner u is enrolled in course c of
     * tenant t.
     */
    private val server = run {
        resetOfflineSingleton(); LoopbackTls.trustStandIns(); AndroidKeyStoreStandIn.install(); AndroidKeyStoreStandIn.wipe()
        LessonsApiServer.start().apply { addLearner("u", "Ada"); enroll("u", "t", "c", "Course", "course", "Academy", 0, 0) }
    }
    private val app = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val modules = FoximoonNativePackage().createNativeModules(app)
    private val downloads = modules.filterIsInstance<FoximoonOfflineDownloads>().single()
    /**
     * pkg is the id addPackage returns for a 720p package with one 32-byte chunk.
     */
    private val pkg = server.addPackage("t", "c", "l", "asset-1", 3, "720p", "{}".toByteArray(), listOf(ByteArray(32)))

    /**
     * Each test starts signed in as u, with a refresh so the catalog knows the account.
     */
    @Before fun signIn() {
        webSession(server.sessionCookie("u"))
        resolved { downloads.refresh(it) }
    }

    @After fun stop() { server.close(); AndroidKeyStoreStandIn.wipe() }

    /**
     * Resolves the call and reads its "items" list; it defaults to the downloads snapshot.
     */
    private fun items(call: (RecordingPromise) -> Unit = { downloads.snapshot(it) }) = resolved(call)!!["items"] as List<*>
    private fun item() = items().single() as Map<*, *>
    /**
     * Registers with the server the deviceKeyId from OfflineDeviceIdentity's publicKeys for t and
     * u.
     */
    private fun register() = server.registerDevice("t", "u", OfflineDeviceIdentity("t", "u").publicKeys().getString("deviceKeyId"), "android")
    private fun download(p: RecordingPromise) = downloads.download("t", "c", "l", pkg, "Course", "Lesson", p)
    /**
     * Passes only if no recorded request contains any of the given path fragments.
     */
    private fun noRequest(vararg paths: String) = assertTrue(server.requests().none { r -> paths.any { it in r } })
    /**
     * The download is saved and then rejected, so the returned id names an entry that exists but
     * cannot open.
     */
    private fun saved(): String { register(); rejected(::download); return item()["id"] as String }

    @Test fun packageChoicesNeedARegisteredDevice() {
        // Without a registered device, choices are refused.
        assertEquals("OFFLINE_DEVICE_REQUIRED", rejected { downloads.choices("t", "c", "l", it) })
        register(); server.offerGeneration("t", "c", "l", "480p")
        // The offered 480p generation is not a choice; only the existing 720p package is, with its
        // download size.
        assertEquals(listOf(mapOf("id" to pkg, "qualityId" to "720p", "downloadBytes" to 34.0)), items { downloads.choices("t", "c", "l", it) })
        assertEquals(listOf(mapOf("qualityId" to "480p")), items { downloads.generationOptions("t", "c", "l", it) })
        // A request for the offered quality resolves as queued.
        assertEquals(mapOf("qualityId" to "480p", "state" to "queued"), resolved { downloads.requestGeneration("t", "c", "l", "480p", it) })
        // refused before any request (the server's 400 would be OFFLINE_NETWORK)
        assertEquals("OFFLINE_DOWNLOAD_FAILED", rejected { downloads.requestGeneration("t", "c", "l", "240p", it) })
    }

    @Test fun downloadSavesTheEntryAndThePolicyRefusesTheLease() {
        register()
        val busy = RecordingPromise(); val canceled = RecordingPromise()
        synchronized(server) { // keeps the worker in choices, so the download is cancelled while queued
            downloads.choices("t", "c", "l", busy); download(canceled)
            // Cancelling inside the lock means the cancel lands while the download is still
            // queued.
            downloads.cancelDownload("u", "t", "c", "l", pkg, RecordingPromise())
        }
        // Both promises must settle within 20 s each.
        assertTrue(busy.await(20_000) && canceled.await(20_000))
        assertEquals("OFFLINE_DOWNLOAD_FAILED", canceled.code)
        assertEquals(emptyList<Any>(), items())
        // With nothing queued ahead of it, the download saves its entry and is then refused.
        assertEquals("OFFLINE_DOWNLOAD_FAILED", rejected(::download))
        assertEquals(listOf(pkg, "needs-validation"), item().let { listOf(it["packageId"], it["state"]) })
        // Renew is refused, and noRequest confirms that no /leases path was ever requested.
        assertEquals("OFFLINE_DOWNLOAD_FAILED", rejected { downloads.renew(item()["id"] as String, it) })
        noRequest("/leases")
    }

    @Test fun refreshSkipsEntriesThatCannotOpen() {
        val id = saved()
        // Refresh must still resolve with the unopenable entry present, and the entry stays
        // listed.
        resolved { downloads.refresh(it) }
        assertEquals("OFFLINE_DOWNLOAD_FAILED", rejected { downloads.resumeFromServer(id, it) })
        assertEquals(1, items().size); noRequest("/access", "/progress", "/resume")
    }

    @Test fun identityCallsAreRefusedByThePolicy() {
        val id = modules.filterIsInstance<FoximoonOfflineIdentity>().single()
        // The same code for all four calls shows that none of them gets past the policy.
        assertEquals(List(4) { "OFFLINE_IDENTITY_FAILED" }, listOf<(RecordingPromise) -> Unit>(
            { id.inspect("t", "u", it) }, { id.prepareAttestation("t", "u", it) },
            { id.attest("t", "u", "c", "e30", it) }, { id.retire("t", "u", "a".repeat(64), it) },
        ).map(::rejected))
        // An empty AndroidKeyStore shows that the refused calls created no key.
        assertEquals(0, KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.size())
    }

    @Test fun offlinePlayerReportsAnUnplayableDownloadOnce() {
        val id = saved()
        val manager = FoximoonNativePackage().createViewManagers(app).filterIsInstance<FoximoonOfflinePlayerManager>().single()
        val view = manager.createView(21, ThemedReactContext(app, app))
        manager.updateProperties(view, linkedMapOf("downloadId" to id, "paused" to false))
        // A second identical update must not add a second error, so exactly one "access" event is
        // expected.
        manager.updateProperties(view, linkedMapOf("paused" to false))
        val errors = app.eventDispatcher.getEvents("topPlaybackError")
        assertEquals(listOf(mapOf("reason" to "access")), errors.map { it.eventData!!.toHashMap() })
        manager.dropView(view)
    }
}
