/*
 * Registers the offline player as the native view FoximoonOfflinePlayer and routes prop setters
 * through the generated delegate. The setters only record values. onAfterUpdateTransaction then
 * calls apply once per batch, so downloadId and paused are reconciled together. Dropping a view
 * releases it, and topPlaybackError reaches JavaScript as onPlaybackError.
 */
package com.jaltenia.offline

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.FoximoonOfflinePlayerManagerDelegate
import com.facebook.react.viewmanagers.FoximoonOfflinePlayerManagerInterface

class FoximoonOfflinePlayerManager :
  SimpleViewManager<FoximoonOfflinePlayer>(),
  FoximoonOfflinePlayerManagerInterface<FoximoonOfflinePlayer> {
  private val delegate = FoximoonOfflinePlayerManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<FoximoonOfflinePlayer> = delegate

  override fun getName(): String = "FoximoonOfflinePlayer"

  override fun createViewInstance(context: ThemedReactContext): FoximoonOfflinePlayer =
    FoximoonOfflinePlayer(context)

  override fun setDownloadId(view: FoximoonOfflinePlayer, value: String?) {
    view.selection(value)
  }

  override fun setPaused(view: FoximoonOfflinePlayer, value: Boolean) {
    view.pause(value)
  }

  /**
   * Runs after all props in one update, so a new id and an unpause sent together start the new
   * player in a single apply.
   */
  override fun onAfterUpdateTransaction(view: FoximoonOfflinePlayer) {
    super.onAfterUpdateTransaction(view)
    view.apply()
  }

  override fun onDropViewInstance(view: FoximoonOfflinePlayer) {
    // Releasing before the superclass drops the view frees the player and the lifecycle listener.
    view.release()
    super.onDropViewInstance(view)
  }

  /**
   * Maps the native event name to the onPlaybackError prop on the JavaScript component.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
    mapOf("topPlaybackError" to mapOf("registrationName" to "onPlaybackError"))
}
