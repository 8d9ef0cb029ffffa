/*
 * Session refresh, the library and the read outbox through the package's own modules: before any
 * session the catalog has no account; a refresh with a learner's web session resolves its account
 * id and display name; the library then syncs and its snapshot shows the enrolled course; read
 * receipts queued in the outbox are listed, flushed, and the server marks the notices read.
 */
package com.jaltenia.offline

import com.facebook.react.bridge.ReactApplicationContext
import com.jaltenia.FoximoonNativePackage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.LessonsApiServer
import stubs.server.LoopbackTls

@RunWith(RobolectricTestRunner::class)
class OfflineSessionTest {
    private val server = run {
        resetOfflineSingleton(); LoopbackTls.trustStandIns(); AndroidKeyStoreStandIn.install()
        LessonsApiServer.start()
    }
    private val modules = FoximoonNativePackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))
    private val downloads = modules.filterIsInstance<FoximoonOfflineDownloads>().single()

    @After fun stop() = server.close()

    private fun signIn(id: String, name: String): Map<String, Any?> {
        server.addLearner(id, name)
        webSession(server.sessionCookie(id))
        return resolved { downloads.refresh(it) }!!
    }

    @Test
    fun refreshResolvesTheLearnerSession() {
        assertEquals(null, resolved { downloads.snapshot(it) }!!.getValue("accountId"))
        val after = signIn("learner-8", "Ada Learner")
        assertEquals("learner-8", after["accountId"])
        assertEquals("Ada Learner", after["displayName"])
    }

    @Test
    fun librarySyncStoresTheShelf() {
        signIn("learner-14", "Shelf Learner")
        server.enroll("learner-14", "tenant-1", "course-1", "Kotlin Basics", "kotlin-basics", "Academy", 0, 0)
        val library = modules.filterIsInstance<FoximoonLibrarySync>().single()
        resolved { library.sync("learner-14", it) }
        assertTrue(resolved { library.snapshot("learner-14", it) }.toString().contains("Kotlin Basics"))
    }

    @Test
    fun readOutboxFlushMarksNoticesRead() {
        signIn("learner-13", "Reader")
        val notices = List(2) { server.notify("learner-13", "lesson", "New lesson $it", "Body", "/lessons/$it") }
        val outbox = modules.filterIsInstance<FoximoonReadOutbox>().single()
        notices.forEach { notice -> resolved { outbox.enqueue("learner-13", notice, it) } }
        val queued = resolved { outbox.snapshot("learner-13", it) }.toString()
        assertTrue(queued, notices.all { it in queued })
        assertTrue(resolved { outbox.flush("learner-13", it) }.toString().let { out -> notices.all { it in out } })
        assertTrue(notices.all { server.isRead("learner-13", it) })
    }
}
