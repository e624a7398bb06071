/*
 * Plays a whole game against AI snakes through the real screens. AI mode and a snake count are
 * picked on the selection screen, and the game is built from the intent that screen started. The
 * check then walks through the AI count, score text, opening commentary and AI movement, the
 * player's death while AIs live, surrender from the pause dialog, and the saved leaderboard entry.
 */
package com.taldevio.app

import android.app.AlertDialog
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldevio.app.data.AISnake
import com.taldevio.app.data.Food
import com.taldevio.app.util.GameCommentaryManager
import com.taldevio.app.util.StorageUtil
import com.taldevio.app.view.SnakeGameView
import com.taldevio.app.view.SnakeGameView.GameStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AiGameTest {
    private val app = Host.start()

    /**
     * countButton is the view id of the count choice; openingLines names the private template list
     * the opening line must come from.
     */
    private fun playAgainst(aiCount: Int, countButton: Int, openingLines: String) {
        StorageUtil.setPlayerName(app, "Tom")
        val select = Robolectric.buildActivity(SelectActivity::class.java, Intent().putExtra("mode", "ai")).setup().get()
        select.findViewById<View>(countButton).performClick()
        select.findViewById<View>(R.id.fireCard).performClick()
        // Built from the very intent the select screen started, so its extras reach the game.
        val game = Robolectric.buildActivity(GameActivity::class.java, shadowOf(select).nextStartedActivity).setup().get()
        Host.passTime(0)
        val view = game.findViewById<SnakeGameView>(R.id.gameView)

        // A press on a direction button starts the game.
        game.findViewById<Button>(R.id.btnDown).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // No food on the board: nothing random lies in the snakes' way.
        Host.field<MutableList<Food>>(view, "foods").clear()
        Host.passTime(20)

        val ais = Host.field<List<AISnake>>(view, "aiSnakes")
        assertEquals(aiCount, ais.size)
        val scores = game.findViewById<TextView>(R.id.aiScoreText).text.toString()
        // Each AI shows as "name: score" in the score text.
        ais.forEach { assertTrue(scores, scores.contains("${it.name}: ${it.score}")) }

        val list = game.findViewById<RecyclerView>(R.id.commentaryRecyclerView)
        assertEquals(1, list.adapter!!.itemCount)
        val opening = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.commentaryText).text.toString()
        val templates = Host.field<List<String>>(GameCommentaryManager(), openingLines)
        // Every template is formatted with the player name, so whichever template the manager
        // picked, the shown line must be among them.
        assertTrue(opening, templates.map { String.format(it, "Tom") }.contains(opening))

        val heads = ais.map { it.segments[0] }
        Host.passTime(400)
        // At least one AI head moved within 400 ms.
        assertNotEquals(heads, ais.map { it.segments[0] })

        var waited = 0
        // With no food and no further input the player runs on until it dies. The 5 s limit turns
        // a hang into a failure.
        while (!view.isPlayerDead && waited < 5000) { Host.passTime(200); waited += 200 }
        assertTrue(view.isPlayerDead)
        // The player's death alone does not end the game while an AI lives.
        assertEquals(GameStatus.PLAYING, view.gameStatus)
        assertTrue(ais.any { !it.isDead })

        game.findViewById<Button>(R.id.pauseBtn).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("认输", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.passTime(20)

        assertEquals(GameStatus.OVER, view.gameStatus)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.gameOverLayout).visibility)
        // The one entry is filed under the player plus all AIs, so the solo board stays empty.
        val entry = StorageUtil.getLeaderboard(app, 1 + aiCount).single()
        assertEquals(listOf("Tom", 1 + aiCount), listOf(entry.name, entry.snakeCount))
        assertTrue(StorageUtil.getLeaderboard(app, 1).isEmpty())
    }

    @Test
    fun oneAiSnake() = playAgainst(1, R.id.aiCount1, "openingCommentary1v1")

    @Test
    fun threeAiSnakes() = playAgainst(3, R.id.aiCount3, "openingCommentary1v3")
}
