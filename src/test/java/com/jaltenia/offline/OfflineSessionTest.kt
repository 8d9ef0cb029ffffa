/*
 * J8, J14 and J13 through the package's own modules, in one session because
 * NativeOfflineDownloads.production is one instance per process (bound to the first application
 * context it sees): before any session the catalog has no account; a refresh with a learner's web
 * session resolves its account id and display name; the library then syncs and its snapshot shows
 * the enrolled course; a read receipt queued in the outbox is flushed and the server marks the
 * notice read.
 */
package com.jaltenia.offline

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.RecordingPromise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.network.ForwardingCookieHandler
import com.jaltenia.FoximoonNativePackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.LessonsApiServer
import stubs.server.LoopbackTls
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class OfflineSessionTest {
    private fun resolved(call: (RecordingPromise) -> Unit): Map<String, Any?>? {
        val promise = RecordingPromise().also(call)
        assertTrue(promise.toString(), promise.await(20_000) && promise.isResolved)
        return (promise.value as WritableMap?)?.toHashMap()
    }

    @Test
    fun sessionThenLibrarySyncThenReadOutboxFlush() {
        LoopbackTls.trustStandIns()
        AndroidKeyStoreStandIn.install()
        LessonsApiServer.start().use { server ->
            val modules = FoximoonNativePackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))
            val downloads = modules.filterIsInstance<FoximoonOfflineDownloads>().single()

            // J8
            val before = resolved { downloads.snapshot(it) }!!
            assertTrue(before.containsKey("accountId"))
            assertEquals(null, before["accountId"])
            server.addLearner("learner-8", "Ada Learner")
            ForwardingCookieHandler().put(
                URI("https://api.lessons.example/"),
                mapOf("Set-Cookie" to listOf(server.sessionCookie("learner-8"))),
            )
            val after = resolved { downloads.refresh(it) }!!
            assertEquals("learner-8", after["accountId"])
            assertEquals("Ada Learner", after["displayName"])

            // J14
            server.enroll("learner-8", "tenant-1", "course-1", "Kotlin Basics", "kotlin-basics", "Academy", 0, 0)
            val library = modules.filterIsInstance<FoximoonLibrarySync>().single()
            resolved { library.sync("learner-8", it) }
            assertTrue(resolved { library.snapshot("learner-8", it) }.toString().contains("Kotlin Basics"))

            // J13
            val notice = server.notify("learner-8", "lesson", "New lesson", "Body", "/lessons/1")
            val outbox = modules.filterIsInstance<FoximoonReadOutbox>().single()
            resolved { outbox.enqueue("learner-8", notice, it) }
            assertTrue(resolved { outbox.snapshot("learner-8", it) }.toString().contains(notice))
            resolved { outbox.flush("learner-8", it) }
            assertTrue(server.isRead("learner-8", notice))
        }
    }
}
