package com.taldevio.app

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import com.taldevio.app.service.MusicService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The part a device plays for the app: it can play the raw sounds, and binding MusicService hands
 * back the service's own binder.
 */
object Host {
    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        for (id in listOf(R.raw.background_music, R.raw.eat, R.raw.ai_dead, R.raw.player_dead)) {
            // Robolectric's MediaPlayer will only accept a data source that has media info
            // registered: 1000 ms long, ready with no delay.
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://${app.packageName}/$id"),
                ShadowMediaPlayer.MediaInfo(1000, 0)
            )
        }
        // Every bindService to MusicService gets this binder, so activities that bind to it reach
        // a real service.
        val binder = Robolectric.buildService(MusicService::class.java).create().get().onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), binder)
        return app
    }

    /** Reads a private field of the app's code, where the game keeps its random foods and templates. */
    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    /** Lets the main looper's clock run, as time passes on a device. */
    fun passTime(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
