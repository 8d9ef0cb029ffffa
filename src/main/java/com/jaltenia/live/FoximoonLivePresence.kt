/*
 * Exposes native live presence to React Native. start passes its arguments to one production
 * NativeLivePresence and forwards each (ready, remaining) callback to JavaScript as a
 * FoximoonLivePresence event. Host lifecycle events resume or pause that object.
 * NativeLivePresence.start requires the foreground flag, so start only succeeds after onHostResume
 * has run, and a pause or destroy stops every live connection. deviceKey gives an identifier that
 * is stable per install and per account.
 */
package com.jaltenia.live

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.jaltenia.specs.NativeFoximoonLivePresenceSpec
import java.security.MessageDigest
import java.util.UUID

class FoximoonLivePresence(private val context: ReactApplicationContext) : NativeFoximoonLivePresenceSpec(context), LifecycleEventListener {
  private val presence = NativeLivePresence.production()
  override fun uuid(): String = UUID.randomUUID().toString()
  override fun deviceKey(account: String): String {
    // Accepts 1 to 160 characters with no newline. Any other input makes require throw
    // IllegalArgumentException to the caller.
    require(account.length in 1..160 && !account.contains('\n'))
    val preferences = context.getSharedPreferences("foximoon-live-selector", android.content.Context.MODE_PRIVATE)
    // Per-install random id, created once and then reused for every account key.
    val installation = synchronized(this) {
      preferences.getString("installation", null) ?: UUID.randomUUID().toString().also {
        check(preferences.edit().putString("installation", it).commit())
      }
    }
    // Hashes the text installation:account into a 64-character hex key. The same account gets the
    // same key on this install, and a different key once the stored installation id is gone.
    return MessageDigest.getInstance("SHA-256")
      .digest("$installation:$account".toByteArray())
      .joinToString("") { "%02x".format(it) }
  }
  init { context.addLifecycleEventListener(this) }
  override fun start(id: String, origin: String, room: String, credential: String, expiresAt: String, promise: Promise) {
    try {
      presence.start(id, origin, room, credential, expiresAt) {
          ready, remaining ->
        if (context.hasActiveReactInstance()) {
          context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
            "FoximoonLivePresence",
            Arguments.createMap().apply {
              putString("id", id)
              putBoolean("ready", ready)
              putDouble("remainingMillis", remaining.toDouble())
            },
          )
        }
      }
      promise.resolve(null)
    } catch (_: Exception) {
      // Any failure in start, including rejected arguments or a paused host, removes a partly
      // registered connection before the promise is rejected.
      presence.stop(id)
      promise.reject("LIVE_PRESENCE_UNAVAILABLE", "Live presence unavailable")
    }
  }
  override fun stop(id: String) = presence.stop(id)
  override fun addListener(name: String) {}
  override fun removeListeners(count: Double) {}
  override fun onHostResume() = presence.resume()
  override fun onHostPause() = presence.pause()
  override fun onHostDestroy() = presence.pause()
  override fun invalidate() {
    context.removeLifecycleEventListener(this)
    presence.close()
    super.invalidate()
  }
}
