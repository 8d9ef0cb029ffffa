/*
 * Schedules the background access job while anything offline needs the server: a saved download,
 * a pending receipt or progress row, or an enabled library or inbox replica. The job waits for a
 * network, repeats while it stays scheduled and, when it runs, checks saved downloads, uploads
 * progress, imports resume positions, delivers read receipts and syncs the library and inbox of the
 * signed-in account. Once the system stops the job, every step's continueWork throws, so the run
 * ends at its next check; the stopped run asks to be rescheduled.
 */
package com.jaltenia.offline

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object OfflineAccessJobs {
    private const val JOB_ID = 0x0F0C_A55E
    // Six hours between runs; the network constraint defers a run until a network is available.
    private val PERIOD = TimeUnit.HOURS.toMillis(6)

    private fun scheduler(context: Context): JobScheduler =
        context.getSystemService(JobScheduler::class.java)
            ?: throw IOException("Job scheduler unavailable")

    /** Schedules the job when [needed] and it is not already pending; otherwise cancels it. */
    fun reconcile(context: Context, needed: Boolean) {
        if (!needed) return cancel(context)
        val jobs = scheduler(context)
        // An already scheduled job keeps its timing, so repeated reconciles do not push it back.
        if (jobs.getPendingJob(JOB_ID) != null) return
        val info = JobInfo.Builder(JOB_ID, ComponentName(context, Service::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(PERIOD)
            // Surviving a reboot needs RECEIVE_BOOT_COMPLETED, which JobScheduler otherwise refuses.
            .setPersisted(
                context.checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) ==
                    PackageManager.PERMISSION_GRANTED,
            )
            .build()
        if (jobs.schedule(info) != JobScheduler.RESULT_SUCCESS) throw IOException("Offline access job refused")
    }

    fun cancel(context: Context) {
        scheduler(context).cancel(JOB_ID)
    }

    private class JobStopped : IOException("Offline access job stopped")

    /**
     * Runs every step for the signed-in account. Returns whether a later retry is worthwhile: a
     * step reported work left over, or failed for a reason other than the server's answer or an
     * account change. A stop ends the run by rethrowing JobStopped.
     */
    private fun runSteps(context: Context, continueWork: () -> Unit): Boolean {
        // Signed out, or a session restore would refuse: nothing to bring in step or retry.
        if (runCatching { NativeOfflineSessionStore(context).read() }.getOrNull() == null) return false
        val manager = NativeOfflineDownloads.production(context)
        val steps: List<() -> Boolean> = listOf(
            { manager.syncSaved(continueWork); false },
            { manager.syncProgress(continueWork) },
            { manager.syncResume(continueWork) },
            { manager.readReceipts().flushCurrent(continueWork); false },
            // The library and inbox are kept in step only once their replica exists.
            { if (manager.librarySync().enabled()) manager.librarySync().syncCurrent(continueWork); false },
            { if (manager.inboxSync().enabled()) manager.inboxSync().syncCurrent(continueWork); false },
        )
        var retry = false
        for (step in steps) {
            continueWork()
            retry = try {
                step() || retry
            } catch (stopped: JobStopped) {
                throw stopped
            } catch (failure: OfflineHttpFailure) {
                // A server error may pass; an authorization or conflict answer will not.
                failure.status >= 500 || retry
            } catch (_: LibraryAccountChanged) {
                retry
            } catch (_: InboxAccountChanged) {
                retry
            } catch (_: ReadOutboxAccountChanged) {
                retry
            } catch (_: Exception) {
                true
            }
        }
        continueWork()
        // Cancels the job when nothing is left to keep in step.
        manager.reconcileBackground()
        return retry
    }

    /** The job's service; the manifest declares it with android.permission.BIND_JOB_SERVICE. */
    class Service : JobService() {
        private val running = mutableMapOf<Int, AtomicBoolean>()

        override fun onStartJob(params: JobParameters): Boolean {
            val stopped = AtomicBoolean(false)
            synchronized(running) { running[params.jobId] = stopped }
            worker.execute {
                val retry = try {
                    runSteps(applicationContext) { if (stopped.get()) throw JobStopped() }
                } catch (_: JobStopped) {
                    null
                } catch (_: Exception) {
                    true
                }
                synchronized(running) { if (running[params.jobId] === stopped) running.remove(params.jobId) }
                // After a stop the system has already ended the job, so it is not finished again.
                if (retry != null && !stopped.get()) jobFinished(params, retry)
            }
            return true
        }

        override fun onStopJob(params: JobParameters): Boolean {
            synchronized(running) { running.remove(params.jobId) }?.set(true)
            // Asks for the interrupted run to be rescheduled.
            return true
        }

        private companion object {
            // One run at a time across the process.
            val worker = Executors.newSingleThreadExecutor()
        }
    }
}
