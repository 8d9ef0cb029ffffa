/*
 * Native video view that plays one offline download, draws a moving watermark derived from the
 * learner, and reports failures to JavaScript as topPlaybackError. The prop setters only store
 * wanted and paused. apply reconciles them: when the selection changes it tears down the old
 * player and history writer, then it pauses, starts or resumes playback. A main-thread handler
 * moves the watermark while the view is attached, and the activity window is held through
 * SecurePlaybackWindow from attach until detach. A reported failure blocks playback until the
 * selection changes, and release is final.
 */
package com.jaltenia.offline

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.uimanager.ThemedReactContext
import com.jaltenia.SecureMediaPolicy
import com.jaltenia.SecurePlaybackWindow
import com.jaltenia.dispatchPlayerEvent

class FoximoonOfflinePlayer(private val react: ThemedReactContext) :
  FrameLayout(react),
  LifecycleEventListener {
  private val manager = NativeOfflineDownloads.production(react)
  private val display = PlayerView(react)
  private val mark = TextView(react)
  private val handler = Handler(Looper.getMainLooper())
  private var player: NativeOfflinePlayer? = null
  private var historyWorker: NativeOfflineHistoryWriter? = null
  private var current: String? = null
  /**
   * The selection requested by props. current is the selection that apply last built a player for.
   */
  private var wanted: String? = null
  private var paused = true
  private var released = false
  /**
   * Set by failed so that each selection sends at most one error event. apply clears it when the
   * selection changes.
   */
  private var reportedFailure = false
  private var window: Window? = null
  private var step = 0

  private fun failed(reason: String) {
    // Sends no event after release, when the view has no React tag, or a second time for the same
    // selection.
    if (released || reportedFailure || id == View.NO_ID) return
    reportedFailure = true
    player?.engine?.pause()
    player?.engine?.clearMediaItems()
    val event = Arguments.createMap().apply { putString("reason", reason) }
    dispatchPlayerEvent(react, "topPlaybackError", event)
  }

  fun selection(id: String?) {
    wanted = id
  }

  fun pause(value: Boolean) {
    paused = value
    if (value) player?.engine?.pause()
  }

  fun apply() {
    if (released) return
    try {
      // A changed selection, including a change to null, first drops the old player and writer.
      // When the new selection is null nothing is built, so the view stays empty.
      if (wanted != current) {
        player?.release()
        historyWorker?.close()
        historyWorker = null
        player = null
        display.player = null
        prepared = false
        current = wanted
        reportedFailure = false
        wanted?.let { id ->
          val source = manager.entry(id)
          // The watermark shows the first 10 characters of the package hash of the owner's learner
          // id.
          val identity = packageSha256(packageFrame(source.owner.learnerId))
          mark.text = "فاکسیمون · ${identity.take(10)}"
          val authority = manager.playable(id)
          val worker = NativeOfflineHistoryWriter(manager.progressWriter(id))
          historyWorker = worker
          // Completed downloads start at 0 and others at the stored resume position. Progress goes
          // to the history writer, and the trailing lambda reports any call as an access failure.
          player = NativeOfflinePlayer(
            react,
            authority,
            if (source.completed) 0 else source.resumePositionMillis,
            { media, position, completed -> worker.record(media, position, completed) },
          ) { failed("access") }.also {
            it.engine.addListener(object : Player.Listener {
              override fun onPlayerError(error: PlaybackException) {
                failed("media")
              }
            })
            display.player = it.engine
          }
        }
      }
      // After a failure, nothing plays until a new selection resets reportedFailure.
      if (reportedFailure) return
      if (paused) {
        player?.engine?.pause()
      } else if (!prepared) {
        player?.play()
        prepared = player != null
      } else {
        player?.engine?.play()
      }
    } catch (error: Exception) {
      // Any exception thrown during lookup, setup or playback control is reported as an access
      // failure.
      failed("access")
    }
  }

  private var prepared = false
  private val move = object : Runnable {
    override fun run() {
      if (released) return
      step += 1
      // Cycles through 4 horizontal and 3 vertical offsets. Step 5 gives x -18 and y 52, and the
      // pattern repeats every 12 steps.
      mark.translationX = -((step % 4) * 18).toFloat()
      mark.translationY = ((step % 3) * 26).toFloat()
      handler.postDelayed(this, 1800)
    }
  }

  init {
    setBackgroundColor(Color.BLACK)
    display.useController = true
    addView(display, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    SecureMediaPolicy.surface(display.videoSurfaceView)
    mark.setTextColor(0x99FFFFFF.toInt())
    mark.textSize = 11f
    addView(mark, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    react.addLifecycleEventListener(this)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Keeps the window that was acquired, so that detach releases that same window.
    react.currentActivity?.window?.let {
      SecurePlaybackWindow.acquire(it)
      window = it
    }
    handler.post(move)
  }

  override fun onDetachedFromWindow() {
    handler.removeCallbacks(move)
    player?.engine?.pause()
    window?.let { SecurePlaybackWindow.release(it) }
    window = null
    super.onDetachedFromWindow()
  }

  override fun onHostResume() {
  }

  /**
   * Setting paused keeps the next apply from restarting playback after the host pauses.
   */
  override fun onHostPause() {
    paused = true
    player?.engine?.pause()
  }

  override fun onHostDestroy() {
    release()
  }

  fun release() {
    // Idempotent, because both onHostDestroy and the view manager's onDropViewInstance call it.
    if (released) return
    released = true
    handler.removeCallbacks(move)
    player?.release()
    historyWorker?.close()
    historyWorker = null
    display.player = null
    react.removeLifecycleEventListener(this)
  }
}
