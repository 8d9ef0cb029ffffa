/*
 * The streaming player through the package's own view manager: props go through the generated
 * delegate and a batch end. This build is denied by the integrity policy, so nothing is ever
 * loaded, and the pulse reports topPlaybackError; an http:// stream is refused; watermark, muted
 * and speed still apply.
 */
package com.jaltenia

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class StreamingPlayerTest {
    @Test
    fun deniedPlayerStaysStoppedAndReportsErrors() {
        val app = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        app.setCurrentActivity(activity)
        val manager = FoximoonNativePackage().createViewManagers(app).filterIsInstance<FoximoonPlayerManager>().single()
        val view = manager.createView(11, ThemedReactContext(app, activity))
        val expires = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
            .format(Instant.now().plusSeconds(3_600))
        // A valid, future expiry: what stops playback below is the policy, not the expiry.
        assertTrue(PlayerExpiry.millis(expires) > System.currentTimeMillis())
        manager.updateProperties(view, linkedMapOf(
            "streamUrl" to "https://cdn.lessons.example/lesson/master.m3u8", "expiresAt" to expires,
            "watermark" to "learner-42", "muted" to true, "speed" to 1.5, "paused" to false,
        ))
        manager.updateProperties(view, linkedMapOf("speed" to 1.25))
        val engine = (view.getChildAt(0) as PlayerView).player!!
        assertEquals(0, engine.mediaItemCount)
        assertEquals(Player.STATE_IDLE, engine.playbackState)
        assertFalse(engine.playWhenReady)
        assertEquals("learner-42", (view.getChildAt(1) as TextView).text.toString())
        assertEquals(0f, engine.volume)
        assertEquals(1.5f, engine.playbackParameters.speed)

        val events = app.eventDispatcher
        manager.updateProperties(view, linkedMapOf("streamUrl" to "http://cdn.lessons.example/lesson/master.m3u8"))
        assertEquals(1, events.getEvents("topPlaybackError").size)

        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(events.getEvents("topPlaybackError").size >= 2)
        assertEquals(0, engine.mediaItemCount)
        manager.dropView(view)
    }
}
