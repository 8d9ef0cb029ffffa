/*
 * J5, J2 and J6 through the package's own modules: live presence ids and per-account device keys,
 * attachment metadata checks, and live presence refusing to start before the host resumes.
 */
package com.jaltenia

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.RecordingPromise
import com.jaltenia.live.FoximoonLivePresence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.server.LessonsApiServer
import stubs.server.LoopbackTls
import android.app.Activity
import android.content.Intent
import com.facebook.react.modules.network.ForwardingCookieHandler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class AttachmentsPresenceTest {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val modules = run { LoopbackTls.trustStandIns(); FoximoonNativePackage().createNativeModules(context) }
    private val presence = modules.filterIsInstance<FoximoonLivePresence>().single()
    private val attachments = modules.filterIsInstance<FoximoonAttachments>().single()

    @Test
    fun presenceIdsAreFreshAndDeviceKeysStablePerAccount() {
        assertNotEquals(presence.uuid(), presence.uuid())
        val key = presence.deviceKey("learner-1")
        assertTrue(key.matches(Regex("[0-9a-f]{64}")))
        assertEquals(key, presence.deviceKey("learner-1"))
        assertNotEquals(key, presence.deviceKey("learner-2"))
        assertThrows(IllegalArgumentException::class.java) { presence.deviceKey("") }
    }

    @Test
    fun servedAttachmentOpensInViewerThroughFileProvider() {
        LessonsApiServer.start().use { server ->
            server.addLearner("learner-1", "Learner")
            server.enroll("learner-1", "t1", "c1", "Course", "course", "Academy", 0L, 0L)
            server.addLessonFile("t1", "c1", "l1", "f1", "application/pdf", "%PDF".toByteArray())
            ForwardingCookieHandler().put(URI("https://api.lessons.example/"),
                mapOf("Set-Cookie" to listOf(server.sessionCookie("learner-1"))))
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            context.onHostResume(activity)
            val promise = RecordingPromise()
            attachments.open("https://api.lessons.example", "/api/v1/portal/tenants/t1/courses/c1/lessons/l1/files/f1/download",
                "notes.pdf", "application/pdf", 4.0, promise)
            promise.awaitValue(10_000) { ShadowLooper.idleMainLooper() }
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/pdf", intent.type)
            assertEquals("content", intent.data!!.scheme)
            assertEquals("com.jaltenia.lessonfiles", intent.data!!.authority)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test
    fun attachmentFromAnotherHostIsRejected() {
        val promise = RecordingPromise()
        attachments.open("https://evil.example", "/api/v1/portal/tenants/t/courses/c/lessons/l/files/f/download",
            "notes.pdf", "application/pdf", 4.0, promise)
        assertEquals("INVALID_ATTACHMENT", promise.awaitRejection(5_000))
    }

    @Test
    fun presenceStartBeforeHostResumeIsRefused() {
        val promise = RecordingPromise()
        presence.start(presence.uuid(), "https://api.live-app.example", "room-1", "credential", "2099-01-01T00:00:00Z", promise)
        assertEquals("LIVE_PRESENCE_UNAVAILABLE", promise.awaitRejection(5_000) { ShadowLooper.idleMainLooper() })
    }
}
