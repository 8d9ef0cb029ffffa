/*
 * Tracks, for each window, how many callers currently need FLAG_SECURE. It clears the flag only
 * when the last of them releases, and only if the flag was not already set before the first
 * acquire.
 */
package com.jaltenia

import android.view.Window
import android.view.WindowManager
import java.util.WeakHashMap

/** Refcounts FLAG_SECURE so concurrent players cannot reveal each other on release. */
object SecurePlaybackWindow {
    /**
     * count is the number of acquire calls not yet matched by a release. alreadySecure records the
     * window's flag as it was at the first acquire.
     */
    private data class Owner(val count: Int, val alreadySecure: Boolean)
    /**
     * Weak keys let a window be garbage-collected without a matching release.
     */
    private val owners = WeakHashMap<Window, Owner>()

    fun acquire(window: Window) {
        val old = owners[window]
        /**
         * Once the window is tracked, the value from the first acquire is kept, so the flag this
         * class set itself is never mistaken for a flag that was there before.
         */
        val alreadySecure = old?.alreadySecure
            ?: ((window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0)
        owners[window] = Owner((old?.count ?: 0) + 1, alreadySecure)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun release(window: Window) {
        // A release with no matching acquire is ignored.
        val owner = owners[window] ?: return
        if (owner.count > 1) {
            owners[window] = owner.copy(count = owner.count - 1)
        } else {
            owners.remove(window)
            // For example, two acquires on a window that was not secure give count 2. The first
            // release leaves count 1 and keeps the flag, and the second release clears it.
            if (!owner.alreadySecure) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
