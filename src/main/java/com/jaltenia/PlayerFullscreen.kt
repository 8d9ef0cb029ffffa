/*
 * Switches the activity hosting a FoximoonPlayer into landscape with hidden system bars, and back
 * again. Only one player at a time is the owner, and only that owner can end fullscreen. Restoring
 * is posted to the decor view instead of run at once, so if another player claims fullscreen
 * first, the restore is skipped.
 */
package com.jaltenia

import android.content.pm.ActivityInfo
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.uimanager.ThemedReactContext

object PlayerFullscreen {
    /**
     * The player that last entered fullscreen, or null when none has. Exit requests from any other
     * view are ignored.
     */
    private var owner: FoximoonPlayer? = null

    fun set(view: FoximoonPlayer, value: Boolean) {
        val context = view.context as? ThemedReactContext
        // If the context is not a ThemedReactContext or has no current activity, the call does
        // nothing and leaves owner unchanged.
        val activity = context?.currentActivity ?: return
        if (value) {
            owner = view
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            // With this behavior, a swipe shows the bars briefly and they hide again, so
            // fullscreen survives a swipe.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else if (owner === view) {
            owner = null
            activity.window.decorView.post {
                // This runs later on the UI thread. If a player has set owner again in the
                // meantime, the orientation and bars are left as that player needs them.
                if (owner != null) return@post
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}
