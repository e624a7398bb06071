/*
 * Checks the background music through the MediaPlayer the service creates. It loops at volume 0.8
 * on the menu, drops to 0.2 while a game screen is open and returns to 0.8 when the menu resumes.
 * The player is released when the service is destroyed.
 */
package com.taldevio.app

import android.content.Intent
import android.media.MediaPlayer
import com.taldevio.app.service.MusicService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {

    @Test
    fun musicLoopsAtMenuVolumeAndIsQuieterInAGame() {
        val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        // Registered before Host.start, so the first player caught is the one the service builds.
        ShadowMediaPlayer.setCreateListener { player, shadow -> players.add(player to shadow) }
        Host.start()
        val (player, shadow) = players.first()

        val menu = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.passTime(10)
        assertTrue(player.isPlaying)
        assertTrue(player.isLooping)
        assertEquals(0.8f, shadow.leftVolume)

        // The menu pauses first, as when the game screen opens over it.
        menu.pause()
        Robolectric.buildActivity(GameActivity::class.java).setup()
        Host.passTime(10)
        assertEquals(0.2f, shadow.leftVolume)
        assertEquals(0.2f, shadow.rightVolume)

        menu.resume()
        assertEquals(0.8f, shadow.leftVolume)
    }

    @Test
    fun destroyingTheServiceReleasesThePlayer() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        Host.start()
        val controller = Robolectric.buildService(MusicService::class.java, Intent()).create()
        controller.get().startMusic()
        assertTrue(controller.get().isPlaying())

        controller.destroy()
        // END is a MediaPlayer's state after release.
        assertEquals(ShadowMediaPlayer.State.END, players.last().state)
    }
}
