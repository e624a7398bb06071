/*
 * Robolectric tests of the main screen: its default texts, and how the name input is trimmed,
 * stored and listed in the saved-name spinner. They also cover how picking a saved name sets the
 * player, the rules dialog, the screen each button starts with its mode extra, and the high score
 * reload on resume. The tests rely on storage being empty at the start of each.
 */
package com.taldevio.app

import android.app.Application
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.taldevio.app.util.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        // Set up before any launch, so a bind to MusicService is answered.
        app = Host.start()
    }

    /**
     * setup drives the activity through create, start and resume.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun spinnerItems(activity: MainActivity): List<String> {
        val adapter = activity.findViewById<Spinner>(R.id.playerNameSpinner).adapter
        return (0 until adapter.count).map { adapter.getItem(it) as String }
    }

    @Test
    fun freshInstallShowsDefaultsAndNamesAreTrimmedSavedAndListed() {
        val activity = launch()
        // On a fresh install the high score line shows the default name and 0.
        assertEquals("玩家: 0", activity.findViewById<TextView>(R.id.highScoreText).text.toString())
        assertEquals("v1.2.0", activity.findViewById<TextView>(R.id.versionText).text.toString())
        val input = activity.findViewById<EditText>(R.id.playerNameInput)
        assertEquals("玩家", input.text.toString())

        // IME done commits the name: the surrounding spaces are trimmed, and it becomes both the
        // player and the first saved name, since the default name was never saved.
        input.setText("  Tom ")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        Host.passTime(100)
        assertEquals("Tom", input.text.toString())
        assertEquals("Tom", StorageUtil.getPlayerName(app))
        assertEquals(listOf("Tom"), spinnerItems(activity))

        // A blank entry falls back to the default name, which is then saved after the earlier
        // name.
        input.setText("   ")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        Host.passTime(100)
        assertEquals("玩家", StorageUtil.getPlayerName(app))
        assertEquals(listOf("Tom", "玩家"), spinnerItems(activity))

        // Choosing a spinner entry fills the input and stores the player.
        activity.findViewById<Spinner>(R.id.playerNameSpinner).setSelection(0)
        Host.passTime(100)
        assertEquals("Tom", input.text.toString())
        assertEquals("Tom", StorageUtil.getPlayerName(app))
    }

    @Test
    fun pickingASavedNameMakesItThePlayer() {
        StorageUtil.addSavedName(app, "Ann")
        StorageUtil.addSavedName(app, "Bob")
        StorageUtil.setPlayerName(app, "Ann")
        val activity = launch()
        val spinner = activity.findViewById<Spinner>(R.id.playerNameSpinner)
        // The spinner opens on the stored player's position.
        assertEquals(0, spinner.selectedItemPosition)

        spinner.setSelection(1)
        Host.passTime(100)
        assertEquals("Bob", StorageUtil.getPlayerName(app))
        assertEquals("Bob", activity.findViewById<EditText>(R.id.playerNameInput).text.toString())
    }

    @Test
    fun helpOpensTheRulesDialog() {
        val activity = launch()
        activity.findViewById<Button>(R.id.btnHelp).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(android.R.id.message).text.toString()
        // The rules text includes the element cycle.
        assertTrue(message.contains("火 > 草 > 水 > 火"))
    }

    @Test
    fun eachButtonStartsItsScreenWithItsExtras() {
        val activity = launch()
        val shadow = shadowOf(activity)

        activity.findViewById<Button>(R.id.btnSolo).performClick()
        var started = shadow.nextStartedActivity
        assertEquals(SelectActivity::class.java.name, started.component!!.className)
        // The mode extra is lowercase here; the game intent carries it uppercase.
        assertEquals("solo", started.getStringExtra("mode"))

        activity.findViewById<Button>(R.id.btnAI).performClick()
        started = shadow.nextStartedActivity
        assertEquals(SelectActivity::class.java.name, started.component!!.className)
        assertEquals("ai", started.getStringExtra("mode"))

        activity.findViewById<Button>(R.id.btnRank).performClick()
        assertEquals(RankActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
    }

    @Test
    fun theHighScoreLineIsReloadedOnReturn() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StorageUtil.updateHighScore(app, 120, "Tom")
        // The score changed after launch, so the new line proves the screen rereads it on resume
        // and not only on create.
        controller.pause().resume()
        assertEquals("Tom: 120", controller.get().findViewById<TextView>(R.id.highScoreText).text.toString())
    }
}
