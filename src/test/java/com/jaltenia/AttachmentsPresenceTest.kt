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
import stubs.server.LoopbackTls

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
