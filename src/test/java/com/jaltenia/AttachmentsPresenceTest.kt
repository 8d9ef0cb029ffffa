/*
 * Attachments and live presence through the package's own modules: live presence ids and
 * per-account device keys, attachment metadata checks, opening, cancelling and clearing attachments,
 * and live presence refused before the host resumes, then ready, stopped and started again under
 * the same id against the presence stand-in.
 */
package com.jaltenia

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.RecordingPromise
import com.facebook.react.bridge.WritableMap
import com.jaltenia.live.FoximoonLivePresence
import com.jaltenia.live.LivePresenceLeases
import com.jaltenia.offline.webSession
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.LessonsApiServer
import stubs.server.LivePresenceServer
import stubs.server.LoopbackTls

@RunWith(RobolectricTestRunner::class)
class AttachmentsPresenceTest {
    /**
     * One React context is shared by every module below, so host resume, device events and module
     * calls in a test all refer to the same context.
     */
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    /**
     * The TLS trust call runs inside the same block before createNativeModules, so it is already
     * in place when any module is created.
     */
    private val modules = run { LoopbackTls.trustStandIns(); FoximoonNativePackage().createNativeModules(context) }
    /**
     * single() fails test setup if the package registers no presence module or more than one.
     */
    private val presence = modules.filterIsInstance<FoximoonLivePresence>().single()
    private val attachments = modules.filterIsInstance<FoximoonAttachments>().single()
    /**
     * The tests count entries in this cache subfolder to see what opening, canceling and clearing
     * leave behind.
     */
    private val cache = File(context.cacheDir, "lesson-attachments")
    /**
     * Handed to the await helpers so queued main-looper tasks, such as starting the viewer
     * activity, can run while a test waits.
     */
    private val idle = Runnable { ShadowLooper.idleMainLooper() }

    private fun file(id: String) = "/api/v1/portal/tenants/t1/courses/c1/lessons/l1/files/$id/download"

    /**
     * The size argument is the expected byte count, passed as a Double as the JS bridge delivers
     * numbers; f1 holds the four bytes of "%PDF", so 4.0 matches and 5.0 does not.
     */
    private fun open(path: String, size: Double, type: String = "application/pdf", origin: String = "https://api.lessons.example") =
        RecordingPromise().also { attachments.open(origin, path, "notes.pdf", type, size, it) }

    /**
     * Lessons stand-in with learner-1 signed in, enrolled in c1 and lesson file f1 ("%PDF"); host resumed.
     * FileProvider caches its roots per authority for the process; each test has a new cache dir.
     */
    private fun served(block: (LessonsApiServer, Activity) -> Unit) = LessonsApiServer.start().use { server ->
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server.addLearner("learner-1", "Learner")
        server.enroll("learner-1", "t1", "c1", "Course", "course", "Academy", 0L, 0L)
        server.addLessonFile("t1", "c1", "l1", "f1", "application/pdf", "%PDF".toByteArray())
        // The learner's session cookie is installed before any download, so requests run signed
        // in.
        webSession(server.sessionCookie("learner-1"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Resuming the host gives the context a current activity, which the viewer intent is
        // started from.
        context.onHostResume(activity)
        block(server, activity)
    }

    @Test
    fun presenceIdsAreFreshAndDeviceKeysStablePerAccount() {
        // Every uuid() call yields a new id, so two calls never compare equal.
        assertNotEquals(presence.uuid(), presence.uuid())
        val key = presence.deviceKey("learner-1")
        // A device key is 64 lowercase hex characters, the same for one account and different
        // across accounts.
        assertTrue(key.matches(Regex("[0-9a-f]{64}")))
        assertEquals(key, presence.deviceKey("learner-1"))
        assertNotEquals(key, presence.deviceKey("learner-2"))
        // An empty account name throws IllegalArgumentException instead of yielding a key.
        assertThrows(IllegalArgumentException::class.java) { presence.deviceKey("") }
    }

    @Test
    fun servedAttachmentOpensInViewerThroughFileProvider() = served { _, activity ->
        open(file("f1"), 4.0).awaitValue(10_000, idle)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.jaltenia.lessonfiles", intent.data!!.authority)
        // The file reaches the viewer as a content URI under the lesson files authority with read
        // permission granted, not as a raw file path.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun cancelAbortsSlowDownloadAndClearEmptiesCache() = served { server, _ ->
        open(file("f1"), 4.0).awaitValue(10_000, idle)
        // With 65,536 bytes at a throttled rate, f2 is still downloading when cancel runs.
        server.addLessonFile("t1", "c1", "l1", "f2", "application/pdf", ByteArray(65_536))
        server.throttleDownloads(1_024, 100)
        val slow = open(file("f2"), 65_536.0)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds until a second entry appears beside f1's cached file, so
        // cancel interrupts a running download.
        while (cache.listFiles()!!.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        attachments.cancel()
        assertEquals("ATTACHMENT_FAILED", slow.awaitRejection(10_000, idle))
        // Only f1's file remains, so the canceled download left no partial file.
        assertEquals(1, cache.listFiles()!!.size)
        attachments.clear()
        assertEquals(0, cache.listFiles()!!.size)
    }

    @Test
    fun attachmentMetadataOutsideTheRulesIsRejected() {
        val path = file("f1")
        // Each open breaks one rule: a foreign origin, a ".." file id, an HTML content type, or a
        // fractional size of 2.5. With no server or session, all four are still refused as
        // INVALID_ATTACHMENT.
        listOf(open(path, 4.0, origin = "https://evil.example"), open(file(".."), 4.0),
            open(path, 4.0, type = "text/html"), open(path, 2.5)).forEach {
            assertEquals("INVALID_ATTACHMENT", it.awaitRejection(5_000))
        }
    }

    @Test
    fun attachmentOfAnotherSizeThanServedFailsAndLeavesNoFile() = served { _, _ ->
        assertEquals("ATTACHMENT_FAILED", open(file("f1"), 5.0).awaitRejection(10_000, idle))
        // The cache folder stays empty after the failed open.
        assertEquals(0, cache.listFiles()!!.size)
    }

    @Test
    fun presenceStartBeforeHostResumeIsRefused() {
        val promise = RecordingPromise()
        // This test never resumes the host, so start rejects with LIVE_PRESENCE_UNAVAILABLE.
        presence.start(presence.uuid(), "https://api.live-app.example", "room-1", "credential", "2099-01-01T00:00:00Z", promise)
        assertEquals("LIVE_PRESENCE_UNAVAILABLE", promise.awaitRejection(5_000, idle))
    }

    @Test
    fun presenceAfterHostResumeGetsReadyLeaseUntilStopped() = LivePresenceServer.start().use { server ->
        val credential = "c".repeat(40)
        val end = System.currentTimeMillis() + 3_600_000
        server.grant("room-1", credential, end)
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        val id = presence.uuid()
        // expiresAt is the same end instant as the grant, formatted in UTC with milliseconds.
        val expiresAt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(end))
        RecordingPromise().also { presence.start(id, "https://api.live-app.example", "room-1", credential, expiresAt, it) }.awaitValue(5_000, idle)
        val ready = context.awaitDeviceEvents("FoximoonLivePresence", 1, 10_000, idle)[0].data as WritableMap
        // The ready event reports remainingMillis 20,000, not the hour left on the grant.
        assertEquals(mapOf("id" to id, "ready" to true, "remainingMillis" to 20_000.0), ready.toHashMap())
        assertTrue(LivePresenceLeases.valid(id))
        presence.stop(id)
        val stopped = context.awaitDeviceEvents("FoximoonLivePresence", 2, 5_000, idle)[1].data as WritableMap
        // Stopping sends ready false with remainingMillis 0.
        assertEquals(mapOf("id" to id, "ready" to false, "remainingMillis" to 0.0), stopped.toHashMap())
        // After stop, the lease is no longer valid.
        assertFalse(LivePresenceLeases.valid(id))
        // Started again under the same id at once: the stopped socket's late failure leaves the new one alone.
        RecordingPromise().also { presence.start(id, "https://api.live-app.example", "room-1", credential, expiresAt, it) }.awaitValue(5_000, idle)
        val again = context.awaitDeviceEvents("FoximoonLivePresence", 3, 10_000, idle)[2].data as WritableMap
        // The pause gives any late event from the stopped connection time to arrive. The checks
        // that follow require exactly three events and a valid lease.
        Thread.sleep(500)
        assertEquals(true, again.toHashMap()["ready"])
        assertEquals(3, context.awaitDeviceEvents("FoximoonLivePresence", 3, 0, idle).size)
        assertTrue(LivePresenceLeases.valid(id))
    }
}
