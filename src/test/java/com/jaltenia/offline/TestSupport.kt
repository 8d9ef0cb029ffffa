/*
 * Robolectric gives every test a new Application, while NativeOfflineDownloads.production keeps
 * one instance per process (as one app process would). Tests drop it so each binds to its own.
 */
package com.jaltenia.offline

fun resetOfflineSingleton() {
    NativeOfflineDownloads::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
