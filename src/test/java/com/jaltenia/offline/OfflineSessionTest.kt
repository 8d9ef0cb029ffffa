/*
 * J8 through the package's own FoximoonOfflineDownloads: before any session the catalog has no
 * account, and a refresh with a learner's web session resolves its account id and display name.
 */
package com.jaltenia.offline

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.RecordingPromise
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
    @Test
    fun refreshResolvesTheLearnerSession() {
        LoopbackTls.trustStandIns()
        AndroidKeyStoreStandIn.install()
        LessonsApiServer.start().use { server ->
            val react = ReactApplicationContext(RuntimeEnvironment.getApplication())
            val downloads = FoximoonNativePackage().createNativeModules(react)
                .filterIsInstance<FoximoonOfflineDownloads>().single()
            val before = (RecordingPromise().also { downloads.snapshot(it) }.awaitValue(10_000) as WritableMap).toHashMap()
            assertTrue(before.containsKey("accountId"))
            assertEquals(null, before["accountId"])

            server.addLearner("learner-8", "Ada Learner")
            ForwardingCookieHandler().put(
                URI("https://api.lessons.example/"),
                mapOf("Set-Cookie" to listOf(server.sessionCookie("learner-8"))),
            )
            val promise = RecordingPromise().also { downloads.refresh(it) }
            assertTrue(promise.toString(), promise.await(20_000))
            val after = (promise.value as WritableMap).toHashMap()
            assertEquals("learner-8", after["accountId"])
            assertEquals("Ada Learner", after["displayName"])
        }
    }
}
