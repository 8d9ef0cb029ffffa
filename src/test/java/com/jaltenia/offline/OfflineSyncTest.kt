/*
 * Suspend, clear and remove, the inbox and the background access job through the package's modules,
 * and the refusals the access job rests on (non-learner session, 401 on sync, bad or foreign read
 * receipts, full receipt queue).
 */
package com.jaltenia.offline

import android.app.job.JobParameters
import android.app.job.JobScheduler
import com.facebook.react.bridge.ReactApplicationContext
import com.jaltenia.FoximoonNativePackage
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.LessonsApiServer
import stubs.server.LoopbackTls

@RunWith(RobolectricTestRunner::class)
class OfflineSyncTest {
    /**
     * As in the other suites, this runs before the modules are built, so they see a reset
     * singleton and the server's TLS trust.
     */
    private val server = run {
        resetOfflineSingleton(); LoopbackTls.trustStandIns(); AndroidKeyStoreStandIn.install()
        LessonsApiServer.start()
    }
    private val app = RuntimeEnvironment.getApplication()
    private val modules = FoximoonNativePackage().createNativeModules(ReactApplicationContext(app))
    private val downloads = modules.filterIsInstance<FoximoonOfflineDownloads>().single()
    private val outbox = modules.filterIsInstance<FoximoonReadOutbox>().single()
    private val library = modules.filterIsInstance<FoximoonLibrarySync>().single()
    /**
     * jobs shows whether enqueueing scheduled the background access job.
     */
    private val jobs = app.getSystemService(JobScheduler::class.java)!!

    @After fun stop() = server.close()

    private fun signIn(id: String) {
        server.addLearner(id, "Learner"); webSession(server.sessionCookie(id)); resolved { downloads.refresh(it) }
    }
    private fun account() = resolved { downloads.snapshot(it) }!!["accountId"]
    /**
     * Counts regular files under the three no-backup folders, so each step's effect on disk shows
     * as a number.
     */
    private fun files() = listOf("read-outbox-v1", "offline-replica-v1", "offline-packages-v2")
        .sumOf { File(app.noBackupFilesDir, it).walk().count(File::isFile) }
    private fun notice(id: String) = server.notify(id, "course", "T", "B", "/me/library")

    @Test
    fun removeSuspendAndClearDropWhatTheyName() {
        signIn("l11")
        val owner = OfflinePackageOwner("t1", "l11", "c1", "l1")
        val bind = OfflinePackageBinding("t1", "a1", 1, "a".repeat(64), UUID.randomUUID().toString(), "720p", "b".repeat(64))
        // The entry is saved straight into the catalog and given a manifest file, so remove has
        // something on disk to drop.
        val entry = NativeDownloadEntry(owner, bind, "Course", "Lesson").also { NativeOfflineCatalog(app).save(it) }
        File(OfflinePackageFiles.directory(app, owner, bind.packageId, true), "manifest.json").writeText("{}")
        assertEquals(1, files())
        // Remove returns the listing without the entry, and the file count falls from 1 to 0.
        assertEquals(emptyList<Any>(), resolved { downloads.remove(entry.id, it) }!!["items"])
        assertEquals(0, files())

        resolved { outbox.enqueue("l11", notice("l11"), it) }
        resolved { library.sync("l11", it) }
        // Suspending another account leaves the signed-in account untouched.
        resolved { downloads.suspend("someone-else", it) }
        assertEquals("l11", account())
        resolved { downloads.suspend("l11", it) }
        // Suspending l11 clears the account but keeps the outbox and library files; only clear
        // removes them.
        assertEquals(null to 2, account() to files())
        resolved { downloads.clear("l11", it) }
        assertEquals(0, files())
    }

    @Test
    fun inboxSyncStoresAndMergesTheWindow() {
        signIn("l15")
        val inbox = modules.filterIsInstance<FoximoonInboxSync>().single()
        val first = notice("l15")
        resolved { inbox.sync("l15", it) }
        val second = notice("l15")
        // Two syncs, each seeing one new notice, must merge. The snapshot counts both as unread
        // and lists the newer notice first.
        resolved { inbox.sync("l15", it) }
        val stored = resolved { inbox.snapshot("l15", it) }!!
        assertEquals(2, stored["unreadCount"])
        assertEquals(listOf(second, first), (stored["items"] as List<*>).map { (it as Map<*, *>)["id"] })
    }

    @Test
    fun accessJobDeliversPendingReceiptThenIsCancelled() {
        signIn("l16")
        // No job exists before the first receipt; enqueueing schedules exactly one, for
        // OfflineAccessJobs.Service.
        assertEquals(0, jobs.allPendingJobs.size)
        val notice = notice("l16")
        resolved { outbox.enqueue("l16", notice, it) }
        val job = jobs.allPendingJobs.single()
        assertEquals(OfflineAccessJobs.Service::class.java.name, job.service.className)
        val service = Robolectric.buildService(OfflineAccessJobs.Service::class.java).create().get()
        // Only the job id is filled in; the other arguments are null, false or 0.
        service.onStartJob(JobParameters(null, null, job.id, null, null, null, 0, false, false, false, null, null, null))
        val shadow = Shadow.extract<ShadowJobService>(service)
        // Polls for up to 1000 × 20 ms = 20 s.
        repeat(1000) { if (!shadow.isJobFinished) Thread.sleep(20) }
        // The job must finish without asking to be rescheduled, deliver the receipt, and leave no
        // pending job.
        assertTrue(shadow.isJobFinished && !shadow.isRescheduleNeeded)
        assertTrue(server.isRead("l16", notice))
        assertEquals(0, jobs.allPendingJobs.size)
    }

    @Test
    fun refusalsTheJobRestsOn() {
        signIn("le")
        // An id not of the form "inbox-" plus 64 hex digits is refused.
        assertEquals("SYNC_UNAVAILABLE", rejected { outbox.enqueue("le", "inbox-1", it) })
        val queued = List(257) { "inbox-%064x".format(it) }
        // The first 256 distinct ids fit and the 257th is refused. Enqueueing queued[0] again
        // still resolves, so a repeat is not counted as new.
        queued.take(256).forEach { id -> resolved { outbox.enqueue("le", id, it) } }
        assertEquals("SYNC_UNAVAILABLE", rejected { outbox.enqueue("le", queued[256], it) })
        resolved { outbox.enqueue("le", queued[0], it) }

        // With its sessions ended, sync gets a 401: it is refused, the account is cleared, and a
        // later enqueue reports the account change.
        server.endSessions("le")
        assertEquals("SYNC_AUTH_REQUIRED", rejected { library.sync("le", it) })
        assertEquals(null, account())
        assertEquals("SYNC_ACCOUNT_CHANGED", rejected { outbox.enqueue("le", queued[0], it) })
        webSession(server.staffSessionCookie())
        // A staff session is not a learner's, so refresh is refused.
        assertEquals("OFFLINE_AUTH_REQUIRED", rejected { downloads.refresh(it) })
    }
}
