/*
 * Applies platform capture protections at several levels. It blocks audio capture for the app and
 * for player audio, marks windows FLAG_SECURE, and sets SurfaceView output as secure.
 */
package com.jaltenia

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C

object SecureMediaPolicy {
    /** Disallows audio capture by other apps on API 29+; false if the policy could not be applied. */
    fun application(context: Context): Boolean =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                manager.allowedCapturePolicy = C.ALLOW_CAPTURE_BY_NONE
                // Reads the policy back. If the value did not stick, check throws, and the catch
                // turns that into false.
                check(manager.allowedCapturePolicy == C.ALLOW_CAPTURE_BY_NONE)
            }
            true
        } catch (e: Exception) {
            false
        }

    /**
     * Adds FLAG_SECURE directly, with no reference counting. On API 31 and later it also asks the
     * system to hide overlay windows.
     */
    fun window(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) window.setHideOverlayWindows(true)
    }

    fun surface(view: View?) {
        // Only a SurfaceView is changed. A null view or any other kind of view is ignored.
        if (view is SurfaceView) {
            view.setSecure(true)
        }
    }

    /**
     * Builds attributes for the player's media audio that set its capture policy to none.
     */
    fun audio(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_NONE)
        .build()
}
