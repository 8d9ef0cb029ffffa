/*
 * Returns the playback device id to JavaScript. It reads PlaybackDeviceIdStore on a private
 * single-thread executor, so the lookup runs off the calling thread and requests are served one at
 * a time, in order.
 */
package com.jaltenia

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.jaltenia.specs.NativeFoximoonPlaybackDeviceSpec
import java.util.concurrent.Executors

class FoximoonPlaybackDevice(context: ReactApplicationContext) :
  NativeFoximoonPlaybackDeviceSpec(context) {
  private val worker = Executors.newSingleThreadExecutor()

  override fun installDeviceId(promise: Promise) {
    try {
      worker.execute {
        try {
          promise.resolve(PlaybackDeviceIdStore.get(reactApplicationContext))
        } catch (_: Exception) {
          promise.reject("PLAYBACK_DEVICE_UNAVAILABLE", "Playback device id is unavailable")
        }
      }
    } catch (_: Exception) {
      // Reached when execute throws, such as after invalidate has shut the executor down.
      promise.reject("PLAYBACK_DEVICE_UNAVAILABLE", "Playback device id is unavailable")
    }
  }

  override fun invalidate() {
    worker.shutdownNow()
    super.invalidate()
  }
}
