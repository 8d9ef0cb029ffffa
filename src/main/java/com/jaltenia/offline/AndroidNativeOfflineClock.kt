/*
 * Exposes device clocks to offline code: monotonic time since boot, wall-clock time, and the boot
 * counter.
 */
package com.jaltenia.offline

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

internal class AndroidNativeOfflineClock(
    private val context: Context,
) : NativeOfflineClock {
    override fun elapsedMillis(): Long = SystemClock.elapsedRealtime()

    override fun wallMillis(): Long = System.currentTimeMillis()

    /**
     * Falls back to -1 when the boot count setting cannot be found.
     */
    override fun boot(): Int = Settings.Global.getInt(
        context.contentResolver,
        Settings.Global.BOOT_COUNT,
        -1,
    )
}
