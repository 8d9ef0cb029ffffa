/*
 * Shows an HLS stream through ExoPlayer inside a React Native view, with a text watermark on top.
 * Prop setters only record values such as the source, seek target, resume point, stop point,
 * expiry and live lease id. applyPlayback then commits them after each batch of props, but only
 * after the security, expiry and lease checks pass. While the view is attached, a 250 ms
 * main-thread pulse repeats those checks, holds the stop point, moves the watermark and reports
 * progress. The blocked flag decides between play and pause, and release ends all of this work.
 */
package com.jaltenia

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.jaltenia.live.LivePresenceLeases
import kotlin.math.abs

class FoximoonPlayer(private val react: ThemedReactContext) : FrameLayout(react), LifecycleEventListener {
  /**
   * Posts the pulse on the main thread, where the view and the player are also driven.
   */
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Decoder fallback lets a failed decoder be replaced by another one. The `true` passed with the
   * audio attributes lets the player handle audio focus itself.
   */
  private val engine = ExoPlayer.Builder(
    react,
    DefaultRenderersFactory(react).setEnableDecoderFallback(true),
  ).setMediaSourceFactory(protectedMediaSourceFactory())
    .setAudioAttributes(SecureMediaPolicy.audio(), true).build()

  private val playerView = PlayerView(react)
  private val mark = TextView(react)
  /**
   * Set by source() and seek(), then used and cleared in applyPlayback, so each value takes effect
   * only once.
   */
  private var pendingSource: Uri? = null
  private var pendingSeek: Double? = null
  /**
   * Start offset in milliseconds, applied only when a new source is loaded.
   */
  private var resume = 0L
  /**
   * -1 means there is no stop point; any value of 0 or more is a position the player may not pass.
   */
  private var stopAt = -1L
  private var fullscreen = false
  /**
   * Starts true, so nothing plays until paused(false) arrives. Denials, lease loss and host pause
   * set it again.
   */
  private var blocked = true
  /**
   * Wall-clock milliseconds; 0 or any past time counts as expired.
   */
  private var expiry = 0L
  private var livePresenceId: String? = null
  private var tick = 0
  private var released = false
  private var secureWindow: Window? = null

  private val pulse = object : Runnable {
    override fun run() {
      // Returning without reposting ends the loop for good.
      if (released) return
      val denial = NativeSecurityPolicy.denial(react)
      // Denial and lease loss stop the player and drop the media item, so a new source is needed.
      // Expiry below only pauses. Every early return skips the repost, which halts the pulse until
      // the view is attached again or applyPlayback passes its checks.
      if (denial != null) {
        blocked = true
        engine.stop()
        engine.clearMediaItems()
        emit("topPlaybackError", Arguments.createMap())
        return
      }
      if (!liveAllowed()) {
        blocked = true
        engine.stop()
        engine.clearMediaItems()
        emit("topPlaybackError", Arguments.createMap())
        return
      }
      if (expiry <= System.currentTimeMillis()) {
        engine.pause()
        emit("topPlaybackError", Arguments.createMap())
        return
      }
      // For example, with stopAt 60000 and a position of 60200, the player seeks back to 60000 and
      // pauses.
      if (stopAt >= 0 && engine.currentPosition >= stopAt) {
        engine.seekTo(stopAt)
        engine.pause()
      }
      // Move the watermark between opposite corners every few seconds
      if (++tick % 15 == 0) {
        // At 250 ms per tick, tick 15 moves the mark to bottom-start and tick 30 moves it back to
        // top-end, a change about every 3.75 s.
        val params = mark.layoutParams as LayoutParams
        params.gravity = if (tick % 30 == 0) Gravity.TOP or Gravity.END else Gravity.BOTTOM or Gravity.START
        mark.layoutParams = params
      }
      emit("topProgress", Arguments.createMap().apply {
        putDouble("positionMillis", engine.currentPosition.toDouble())
        // Duration is negative until it is known, so it is reported as 0.
        putDouble("durationMillis", engine.duration.coerceAtLeast(0).toDouble())
        putBoolean("playing", engine.isPlaying)
        putBoolean("ended", engine.playbackState == Player.STATE_ENDED)
      })
      handler.postDelayed(this, 250)
    }
  }

  init {
    setBackgroundColor(Color.BLACK)
    playerView.player = engine
    SecureMediaPolicy.surface(playerView.videoSurfaceView)
    playerView.useController = false
    addView(playerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    mark.setTextColor(0x99FFFFFF.toInt()); mark.textSize = 11f
    addView(mark, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    engine.addListener(object : Player.Listener {
      // Any player error only pauses playback and sends an empty error event.
      override fun onPlayerError(error: PlaybackException) {
        engine.pause()
        emit("topPlaybackError", Arguments.createMap())
      }
    })
    // Registers for host pause and destroy, which block playback and release the player.
    react.addLifecycleEventListener(this)
  }

  /**
   * With no lease id, playback is allowed.
   */
  private fun liveAllowed() = livePresenceId?.let { LivePresenceLeases.valid(it) } ?: true

  private fun emit(name: String, value: WritableMap) {
    // Events need a React view tag, so none are sent before the view is mounted or after release.
    if (id != View.NO_ID && !released) dispatchPlayerEvent(react, name, value)
  }

  fun source(value: String?) { if (released) return
    // A null or blank value is ignored and leaves the earlier pending source in place. Any
    // non-https URI, or one with user info, wipes the state and sets expiry to 0.
    value?.takeIf { it.isNotBlank() }?.let {
      val uri = Uri.parse(it)
      if (uri.scheme == "https" && uri.userInfo.isNullOrBlank()) pendingSource = uri
      else { blocked = true; expiry = 0L; engine.stop(); engine.clearMediaItems(); pendingSource = null; pendingSeek = null
        emit("topPlaybackError", Arguments.createMap()) }
    }
  }

  fun expires(value: String?) { expiry = PlayerExpiry.millis(value) }
  fun watermark(value: String?) { mark.text = value ?: "" }
  fun muted(value: Boolean) { engine.volume = if (value) 0f else 1f }
  /**
   * Any other speed is ignored and the current one is kept.
   */
  fun speed(value: Float) { if (value == 0.75f || value == 1f || value == 1.5f || value == 2f) engine.setPlaybackSpeed(value) }
  fun livePresence(value: String?) { livePresenceId = value
    if (!liveAllowed()) { blocked = true; engine.stop(); engine.clearMediaItems() } }
  /**
   * false only lifts the block; playback starts in the next applyPlayback.
   */
  fun paused(value: Boolean) { blocked = value; if (value) engine.pause() }
  fun resume(value: Double) { resume = PlayerSeekPolicy.position(value, -1L, -1L) ?: 0L }
  /**
   * The >= 0 test rejects negatives and NaN, and the abs test rejects infinity.
   */
  fun seek(value: Double) { if (value >= 0 && abs(value) <= Double.MAX_VALUE) pendingSeek = value }
  /**
   * Infinite or NaN values become 0; a negative value turns the stop point off.
   */
  fun stopAt(value: Double) { stopAt = if (abs(value) <= Double.MAX_VALUE) value.toLong() else 0L }

  fun fullscreen(value: Boolean) { if (fullscreen == value) return
    fullscreen = value
    // When the view is not attached, onAttachedToWindow applies the stored flag later.
    if (isAttachedToWindow) PlayerFullscreen.set(this, value)
  }

  /**
   * Runs after each prop batch. The order is: checks, then restart the pulse, then load the source at
   * its start position, then the pending seek, then the stop point, then play or pause.
   */
  fun applyPlayback() {
    if (released) return
    if (NativeSecurityPolicy.denial(react) != null) {
      blocked = true
      engine.stop()
      engine.clearMediaItems()
      pendingSource = null
      pendingSeek = null
      return
    }
    if (expiry <= System.currentTimeMillis() || !liveAllowed()) {
      engine.pause(); pendingSource = null; pendingSeek = null; return
    }
    // The checks pass, so a pulse that ended on an early return runs again while attached.
    if (isAttachedToWindow) { handler.removeCallbacks(pulse); handler.post(pulse) }
    pendingSource?.let { uri ->
      pendingSource = null
      // A null position falls back to 0.
      val start = PlayerSeekPolicy.position(resume.toDouble(), -1L, stopAt) ?: 0L
      // Forces the HLS MIME type whatever the URI looks like.
      engine.setMediaItem(MediaItem.Builder().setUri(uri).setMimeType(MimeTypes.APPLICATION_M3U8).build(), start)
      engine.prepare()
    }
    pendingSeek?.let { value ->
      pendingSeek = null
      if (expiry > System.currentTimeMillis()) {
        // Uses the current duration, which may still be unknown right after prepare.
        PlayerSeekPolicy.position(value, engine.duration, stopAt)?.let { engine.seekTo(it) }
      }
    }
    if (stopAt >= 0 && engine.currentPosition >= stopAt) {
      engine.seekTo(stopAt)
      engine.pause()
      return
    }
    if (blocked || expiry <= System.currentTimeMillis()) engine.pause() else engine.play()
  }

  override fun onAttachedToWindow() { super.onAttachedToWindow()
    // The window taken here is released in onDetachedFromWindow, so these two calls stay paired.
    secureWindow = react.currentActivity?.window?.also(SecurePlaybackWindow::acquire)
    if (fullscreen) PlayerFullscreen.set(this, true)
    handler.post(pulse)
  }

  override fun onDetachedFromWindow() {
    handler.removeCallbacks(pulse)
    engine.pause()
    PlayerFullscreen.set(this, false)
    secureWindow?.let(SecurePlaybackWindow::release)
    secureWindow = null
    super.onDetachedFromWindow()
  }

  override fun onHostResume() {}
  /**
   * onHostResume does nothing, so playback after a host pause needs paused(false) again.
   */
  override fun onHostPause() { blocked = true; engine.pause() }
  override fun onHostDestroy() { release() }
  /**
   * Safe to call twice. Afterwards the pulse, source(), applyPlayback and emit do nothing.
   */
  fun release() { if (released) return; released = true; handler.removeCallbacks(pulse); engine.release(); react.removeLifecycleEventListener(this) }
}
