/*
 * Connects React Native to FoximoonPlayer: it creates the views and sends each prop to its
 * matching setter through the delegate. It also names the two direct events for JavaScript and
 * ends each prop batch with applyPlayback. Dropped views are released.
 */
package com.jaltenia

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.FoximoonPlayerManagerDelegate
import com.facebook.react.viewmanagers.FoximoonPlayerManagerInterface

class FoximoonPlayerManager : SimpleViewManager<FoximoonPlayer>(), FoximoonPlayerManagerInterface<FoximoonPlayer> {
  /**
   * The delegate calls the set* methods below by prop name.
   */
  private val delegate = FoximoonPlayerManagerDelegate<FoximoonPlayer, FoximoonPlayerManager>(this)
  override fun getDelegate(): ViewManagerDelegate<FoximoonPlayer> = delegate
  override fun getName() = "FoximoonPlayer"
  override fun createViewInstance(context: ThemedReactContext) = FoximoonPlayer(context)
  override fun setStreamUrl(view: FoximoonPlayer, value: String?) = view.source(value)
  override fun setExpiresAt(view: FoximoonPlayer, value: String?) = view.expires(value)
  override fun setWatermark(view: FoximoonPlayer, value: String?) = view.watermark(value)
  override fun setMuted(view: FoximoonPlayer, value: Boolean) = view.muted(value)
  override fun setSpeed(view: FoximoonPlayer, value: Float) = view.speed(value)
  override fun setLivePresenceId(view: FoximoonPlayer, value: String?) = view.livePresence(value)
  override fun setPaused(view: FoximoonPlayer, value: Boolean) = view.paused(value)
  override fun setResumeMillis(view: FoximoonPlayer, value: Double) = view.resume(value)
  override fun setSeekMillis(view: FoximoonPlayer, value: Double) = view.seek(value)
  override fun setStopAtMillis(view: FoximoonPlayer, value: Double) = view.stopAt(value)
  override fun setFullscreen(view: FoximoonPlayer, value: Boolean) = view.fullscreen(value)
  /**
   * Maps the native event names used by emit to the onProgress and onPlaybackError JS callbacks.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> = mapOf(
    "topProgress" to mapOf("registrationName" to "onProgress"),
    "topPlaybackError" to mapOf("registrationName" to "onPlaybackError"),
  )
  /**
   * Releases the player before the view is dropped, so it does not outlive its view.
   */
  override fun onDropViewInstance(view: FoximoonPlayer) { view.release(); super.onDropViewInstance(view) }
  /**
   * All setters of a batch have run by now, so applyPlayback sees the full set of new values at
   * once.
   */
  override fun onAfterUpdateTransaction(view: FoximoonPlayer) { super.onAfterUpdateTransaction(view); view.applyPlayback() }
}
