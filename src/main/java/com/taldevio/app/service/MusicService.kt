/*
 * Plays one looping background track as a bound Android service, exposing play, pause and two
 * volume presets. onCreate builds the MediaPlayer. Clients get the instance through
 * MusicBinder.getService, then call startMusic, pauseMusic or a volume setter, and onDestroy stops
 * and releases the player. If creation throws, the error is only logged, the player stays null and
 * each later player call is skipped.
 */
package com.taldevio.app.service

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.taldevio.app.R

class MusicService : Service() {

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Cached flag set only by startMusic and pauseMusic; isPlaying() returns it rather than asking
     * the player.
     */
    private var isPlaying = false
    private val binder = MusicBinder()
    /**
     * Menu level and also the starting volume; gameVolume is the quieter in-game level.
     */
    private var normalVolume = 0.8f
    private var gameVolume = 0.2f

    inner class MusicBinder : Binder() {
        fun getService(): MusicService = this@MusicService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        initMusic()
    }

    private fun initMusic() {
        try {
            // Frees any earlier player before replacing it, so re-initialising does not leak one.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(this, R.raw.background_music).apply {
                isLooping = true
                setVolume(normalVolume, normalVolume)
            }
            Log.d("MusicService", "背景音乐初始化完成")
        } catch (e: Exception) {
            Log.e("MusicService", "初始化背景音乐失败: ${e.message}")
        }
    }

    fun startMusic() {
        mediaPlayer?.let { player ->
            if (!player.isPlaying) {
                player.start()
                isPlaying = true
                Log.d("MusicService", "开始播放背景音乐")
            }
        }
    }

    fun pauseMusic() {
        mediaPlayer?.let { player ->
            if (player.isPlaying) {
                player.pause()
                isPlaying = false
                Log.d("MusicService", "暂停背景音乐")
            }
        }
    }

    fun setMenuVolume() {
        mediaPlayer?.setVolume(normalVolume, normalVolume)
        Log.d("MusicService", "切换到菜单音量: $normalVolume")
    }

    fun setGameVolume() {
        mediaPlayer?.setVolume(gameVolume, gameVolume)
        Log.d("MusicService", "切换到游戏音量: $gameVolume")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops and releases, then nulls the field so any later call finds no player.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        Log.d("MusicService", "MusicService 已销毁")
    }

    fun isPlaying(): Boolean = isPlaying
}
