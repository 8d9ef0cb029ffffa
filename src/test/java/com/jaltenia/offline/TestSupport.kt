/*
 * Robolectric gives every test a new Application, while NativeOfflineDownloads.production keeps
 * one instance per process (as one app process would). Tests drop it so each binds to its own.
 * resolved and rejected give what JavaScript would get from a module's promise; webSession leaves
 * the cookie the web sign-in would.
 */
package com.jaltenia.offline

import com.facebook.react.bridge.RecordingPromise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.network.ForwardingCookieHandler
import java.net.URI

fun resetOfflineSingleton() {
    NativeOfflineDownloads::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** The map the promise resolved with (null for none); fails unless it resolves within 20 s. */
fun resolved(call: (RecordingPromise) -> Unit): Map<String, Any?>? =
    (RecordingPromise().also(call).awaitValue(20_000) as WritableMap?)?.toHashMap()

/** The code the promise rejected with; fails unless it rejects within 20 s. */
fun rejected(call: (RecordingPromise) -> Unit): String = RecordingPromise().also(call).awaitRejection(20_000)

/** Puts a lessons API session cookie in the app's cookie store, as the web sign-in would. */
fun webSession(cookie: String) =
    ForwardingCookieHandler().put(URI("https://api.lessons.example/"), mapOf("Set-Cookie" to listOf(cookie)))
