/*
 * The start: does the host's part and no more. Under Robolectric it creates the React context over
 * the application and an activity, resumes the host, loads FoximoonNativePackage, creates its
 * modules and view managers and prints each one's name.
 */
package com.jaltenia.example

import android.app.Activity
import com.facebook.react.bridge.ReactApplicationContext
import com.jaltenia.FoximoonNativePackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class FoximoonExample {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val react = ReactApplicationContext(RuntimeEnvironment.getApplication())
        react.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        val foximoon = FoximoonNativePackage()
        foximoon.createNativeModules(react).forEach { println("module ${it.name}") }
        foximoon.createViewManagers(react).forEach { println("view manager ${it.name}") }
    }
}
