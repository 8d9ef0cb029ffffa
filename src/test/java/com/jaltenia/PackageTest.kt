/*
 * The host loads the package and finds each module and view manager under its name.
 */
package com.jaltenia

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Application from which a ReactApplicationContext is built.
 */
@RunWith(RobolectricTestRunner::class)
class PackageTest {
    @Test
    fun registersEightModulesAndTwoPlayerViews() {
        val react = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val foximoon = FoximoonNativePackage()
        // The expected lists are ordered, so these assertions fix both which names
        // createNativeModules returns and the order it returns them in.
        assertEquals(
            listOf("FoximoonAttachments", "FoximoonOfflineIdentity", "FoximoonOfflineDownloads",
                "FoximoonReadOutbox", "FoximoonLibrarySync", "FoximoonInboxSync",
                "FoximoonLivePresence", "FoximoonPlaybackDevice"),
            foximoon.createNativeModules(react).map { it.name })
        // Order counts here as well: the streaming player manager must come before the offline
        // one.
        assertEquals(listOf("FoximoonPlayer", "FoximoonOfflinePlayer"),
            foximoon.createViewManagers(react).map { it.name })
        // getModule looks a module up by name; the safe call turns a null result into a null name,
        // so a failed lookup fails the assertion instead of throwing.
        assertEquals("FoximoonReadOutbox", foximoon.getModule("FoximoonReadOutbox", react)?.name)
    }
}
