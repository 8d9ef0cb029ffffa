/*
 * Decides whether this process may play, attest or hold leases. It names the first SecurityDenial
 * found: debugger, developer options, signing certificate, hooking, root, then capture policy. A
 * check that throws is reported as UNKNOWN, never as allowed.
 */
package com.jaltenia

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.provider.Settings
import com.jaltenia.offline.packageDigest
import com.jaltenia.offline.packageSha256

object NativeSecurityPolicy {
    // Returns null only when every check ran and found nothing.
    fun denial(context: Context): SecurityDenial? {
        val app = context.applicationContext ?: context
        val checks = listOf<Pair<SecurityDenial, () -> Boolean>>(
            SecurityDenial.DEBUGGER to { Debug.isDebuggerConnected() || Debug.waitingForDebugger() },
            SecurityDenial.DEVELOPER to { developerOptions(app) },
            SecurityDenial.SIGNATURE to { !ownerSigned(app) },
            SecurityDenial.INSTRUMENTATION to { DeviceIntegrity.current(app).instrumented },
            SecurityDenial.ROOT to { DeviceIntegrity.current(app).rooted },
            SecurityDenial.CAPTURE to { !SecureMediaPolicy.application(app) },
        )
        for ((kind, found) in checks) {
            val hit = try { found() } catch (_: Throwable) { return SecurityDenial.UNKNOWN }
            if (hit) return kind
        }
        return null
    }

    // Callers catch Exception; SecurityException carries the denial's fixed message.
    fun requireAllowed(context: Context) {
        denial(context)?.let { throw SecurityException(it.message) }
    }

    private fun developerOptions(context: Context): Boolean {
        return Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
    }

    // Every current signer of the APK must hash to the expected signer; no signer, no
    // certificates or an empty expected value all count as not signed by the owner.
    @Suppress("DEPRECATION")
    private fun ownerSigned(context: Context): Boolean {
        val expected = if (BuildConfig.FOXIMOON_STAGE_QA) BuildConfig.FOXIMOON_STAGE_QA_SIGNER else BuildConfig.FOXIMOON_OWNER_SIGNER
        if (!packageDigest(expected)) return false
        val certificates = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            (info.signingInfo ?: return false).apkContentsSigners
        } else {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        if (certificates.isNullOrEmpty()) return false
        return certificates.all { packageSha256(it.toByteArray()) == expected }
    }
}
