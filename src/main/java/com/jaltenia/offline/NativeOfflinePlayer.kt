/*
 * Plays one offline download through an ExoPlayer (engine) whose media comes only from an
 * OfflineCipherDataSource over the authority's asset. play() opens the asset, which rechecks the
 * lease, and starts from start. While the engine is prepared a main-thread tick rechecks the asset
 * guard and reports position, duration and completion to progress. When the guard refuses, on a
 * tick or behind a playback error, the engine stops and failure is called once. release() reports
 * a last position and frees the engine.
 */
package com.jaltenia.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.jaltenia.SecureMediaPolicy

internal class NativeOfflinePlayer(
    react: Context,
    private val authority: NativeOfflineAuthority,
    private val start: Long,
    private val progress: (Long, Long, Boolean) -> Unit,
    private val failure: () -> Unit,
) {
    val engine: ExoPlayer = ExoPlayer.Builder(react).setAudioAttributes(SecureMediaPolicy.audio(), true).build()
    private val handler = Handler(Looper.getMainLooper())
    private var asset: OfflineCipherAsset? = null
    private var failed = false
    private var released = false

    private val tick = object : Runnable {
        override fun run() {
            if (released || failed) return
            if (guarded()) {
                report()
                handler.postDelayed(this, 1000)
            }
        }
    }

    init {
        engine.addListener(object : Player.Listener {
            // A playback error caused by a revoked grant is an access failure; this listener is
            // added first, so it reports before any listener the view adds.
            override fun onPlayerError(error: PlaybackException) {
                guarded()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (!isPlaying) report()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) report()
            }
        })
    }

    fun play() {
        if (released || failed) return
        // openAsset rechecks policy, identity, session and lease; its failure reaches the caller.
        val opened = authority.openAsset()
        asset = opened
        val source = ProgressiveMediaSource.Factory(DataSource.Factory { OfflineCipherDataSource(opened) })
            .createMediaSource(MediaItem.fromUri(opened.uri))
        engine.setMediaSource(source, start.coerceAtLeast(0L))
        engine.prepare()
        engine.play()
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 1000)
    }

    // Returns false after stopping playback and calling failure when the guard refuses.
    private fun guarded(): Boolean {
        val current = asset ?: return true
        return try {
            current.guard.check()
            true
        } catch (_: Exception) {
            if (!failed) {
                failed = true
                handler.removeCallbacks(tick)
                engine.pause()
                engine.clearMediaItems()
                failure()
            }
            false
        }
    }

    // Only a known duration is reported, with the position kept inside it.
    private fun report() {
        if (asset == null || failed) return
        val duration = engine.duration
        if (duration == C.TIME_UNSET || duration <= 0L) return
        val completed = engine.playbackState == Player.STATE_ENDED
        val position = if (completed) duration else engine.currentPosition.coerceIn(0L, duration)
        progress(position, duration, completed)
    }

    fun release() {
        if (released) return
        report()
        released = true
        handler.removeCallbacks(tick)
        engine.release()
        asset = null
    }
}
