/*
 * Caches one IntegrityFindings result and refreshes it on a single daemon thread. The modified-OS
 * flag comes from build tags, su and Magisk files and root packages; the hooking flag comes from
 * memory maps, thread names and a loopback port. After the first call, current returns the
 * previous result while a rescan runs, so a new signal shows up only on a later call.
 */
package com.jaltenia

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Best-effort in-process checks for a modified operating system and an
// in-process hooking framework; every check fails open.
object DeviceIntegrity {
    private const val REFRESH_MILLIS = 10_000L
    private const val MAX_MAPS_LINES = 200_000
    /**
     * Written by the worker thread and read by callers, hence volatile.
     */
    @Volatile private var last: IntegrityFindings? = null
    @Volatile private var checkedAt = 0L
    // Single background worker reused across refreshes.
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "foximoon-integrity").apply { isDaemon = true } }
    private val refreshing = AtomicBoolean(false)

    // Returns the cached findings. The first call scans synchronously without
    // the port probe; later calls schedule at most one background rescan once
    // REFRESH_MILLIS have passed since the last completed one.
    fun current(context: Context): IntegrityFindings {
        val app = context.applicationContext ?: context
        val cached = last ?: synchronized(this) {
            // checkedAt stays 0 after this first scan, so the same call normally schedules the
            // fuller rescan with the port probe right away.
            last ?: scan(app, probePort = false).also { last = it; checkedAt = 0L }
        }
        // compareAndSet lets only one caller submit a rescan. The flag is cleared by the worker
        // after scanning, even when the scan throws, or here when the executor rejects the task.
        if (SystemClock.elapsedRealtime() - checkedAt >= REFRESH_MILLIS && refreshing.compareAndSet(false, true)) {
            try {
                worker.execute {
                    // checkedAt is set after last and only on success, so a failed rescan is
                    // scheduled again on the next call.
                    try { last = scan(app, probePort = true); checkedAt = SystemClock.elapsedRealtime() } catch (_: Throwable) { }
                    refreshing.set(false)
                }
            } catch (_: Exception) {
                refreshing.set(false)
            }
        }
        return cached
    }

    private fun scan(context: Context, probePort: Boolean): IntegrityFindings {
        val modifiedOs = probe { modifiedBuildTags(Build.TAGS) } ||
            probe { (SU_PATHS + MAGISK_PATHS).any { path -> File(path).exists() } } ||
            probe { rootPackageInstalled(context.packageManager) }
        val maps = probe { mapsShowInstrumentation() }
        // Thread names are checked only when the maps scan found nothing.
        val tasks = !maps && probe { threadsShowInstrumentation() }
        // The loopback port probe runs only on background rescans and only
        // when no other hooking signal was found.
        val port = !maps && !tasks && probePort && probe { fridaPortOpen() }
        return IntegrityFindings(modifiedOs, maps || tasks || port)
    }

    // Any throwable from a check counts as "no signal".
    private inline fun probe(check: () -> Boolean): Boolean = try { check() } catch (_: Throwable) { false }

    /**
     * Only NameNotFoundException means "absent"; any other exception ends the whole check, which
     * probe then counts as no signal.
     */
    private fun rootPackageInstalled(pm: PackageManager): Boolean = ROOT_PACKAGES.any { packageName ->
        try { pm.getPackageInfo(packageName, 0); true } catch (_: PackageManager.NameNotFoundException) { false }
    }

    // Scans a bounded number of /proc/self/maps lines for instrumentation modules.
    @Throws(IOException::class)
    private fun mapsShowInstrumentation(): Boolean =
        File("/proc/self/maps").bufferedReader().useLines { lines ->
            instrumentationInMaps(lines.take(MAX_MAPS_LINES))
        }

    // Looks for instrumentation thread names in /proc/self/task/<tid>/comm.
    private fun threadsShowInstrumentation(): Boolean =
        (File("/proc/self/task").listFiles() ?: emptyArray()).any { task ->
            probe { instrumentationThread(File(task, "comm").readText()) }
        }

    private val SU_PATHS = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/vendor/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk")
    private val MAGISK_PATHS = listOf("/sbin/.magisk", "/data/adb/magisk", "/data/adb/modules", "/cache/.disable_magisk", "/dev/.magisk.unblock")
    private val ROOT_PACKAGES = listOf("com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser", "me.weishu.kernelsu", "com.kingroot.kinguser")
    private val INSTRUMENTATION_MARKERS = listOf("frida", "gum-js", "xposed", "lsposed", "edxp", "substrate", "libriru")

    // Release builds carry release-keys; test-keys or dev-keys mean a self-built system image.
    internal fun modifiedBuildTags(tags: String?): Boolean =
        tags != null && (tags.contains("test-keys") || tags.contains("dev-keys"))

    internal fun instrumentationInMaps(lines: Sequence<String>): Boolean =
        lines.any { line -> line.lowercase().let { lower -> INSTRUMENTATION_MARKERS.any { lower.contains(it) } } }

    internal fun instrumentationThread(name: String): Boolean =
        name.trim().lowercase().let { it == "gum-js-loop" || it.startsWith("frida") || it.startsWith("pool-frida") }

    @Throws(IOException::class)
    private fun fridaPortOpen(): Boolean = Socket().use { socket ->
        try {
            // The 150 ms timeout bounds the worker's wait; refusal or timeout yields false.
            socket.connect(InetSocketAddress("127.0.0.1", 27_042), 150)
            true
        } catch (_: IOException) {
            false
        }
    }
}
