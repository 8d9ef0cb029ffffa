/*
 * The integrity policy and the playback device id through the package's own modules: the integrity
 * policy denies this build, which is not signed with the owner's key, and the playback device id
 * stays the same for the install.
 */
package com.jaltenia

import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.RecordingPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PolicyAndDeviceIdTest {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())

    @Test
    fun unsignedBuildIsDeniedForItsSignature() {
        assertEquals(SecurityDenial.SIGNATURE, NativeSecurityPolicy.denial(context))
        val error = assertThrows(SecurityException::class.java) { NativeSecurityPolicy.requireAllowed(context) }
        assertEquals(SecurityDenial.SIGNATURE.message, error.message)
    }

    @Test
    fun installDeviceIdIsStableAcrossCallsAndModules() {
        val modules = FoximoonNativePackage().createNativeModules(context)
        val module = modules.filterIsInstance<FoximoonPlaybackDevice>().single()
        val first = RecordingPromise().also { module.installDeviceId(it) }.awaitValue(5_000) as String
        val second = RecordingPromise().also { module.installDeviceId(it) }.awaitValue(5_000) as String
        val fresh = FoximoonNativePackage().createNativeModules(context).filterIsInstance<FoximoonPlaybackDevice>().single()
        val third = RecordingPromise().also { fresh.installDeviceId(it) }.awaitValue(5_000) as String
        assertEquals(UUID.fromString(first).toString(), first)
        assertEquals(first, second)
        assertEquals(first, third)
        // Kept in no-backup storage.
        assertTrue(context.noBackupFilesDir.listFiles().orEmpty().any { it.isFile && it.readText().trim() == first })
    }
}
