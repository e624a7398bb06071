/*
 * Tests the leaderboard and history screens against data written through StorageUtil. rows reads
 * cell texts from the shown list, shown checks visibility, and confirmClear presses the clear
 * button and accepts its dialog. The leaderboard test covers one tab per snake count, best-first
 * order and clearing one board; the history test covers newest-first order and clearing.
 */
package com.taldevio.app

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.taldevio.app.data.LeaderboardEntry
import com.taldevio.app.util.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RankAndHistoryTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun rows(screen: android.app.Activity, vararg ids: Int): List<List<String>> {
        // Lets posted work run so the list is laid out and bound before it is read.
        Host.passTime(20)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // A hidden list reads as no rows, the same as an empty one.
        if (list.visibility != View.VISIBLE) return emptyList()
        return (0 until list.adapter!!.itemCount).map { position ->
            val row = list.findViewHolderForAdapterPosition(position)!!.itemView
            ids.map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    private fun shown(screen: android.app.Activity, id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    private fun confirmClear(screen: android.app.Activity) {
        screen.findViewById<View>(R.id.clearBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Only the positive button is pressed; the pause after it gives the clear time to run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.passTime(20)
    }

    @Test
    fun eachTabShowsItsOwnBoardBestFirstAndClearEmptiesItAlone() {
        val date = "2026-12-12 10:00"
        // Two entries go on the one-snake board, added lower score first, and one on the
        // four-snake board.
        StorageUtil.addToLeaderboard(app, LeaderboardEntry("Ann", 30, 6, "EASY", "GRASS", date, 1))
        StorageUtil.addToLeaderboard(app, LeaderboardEntry("Bob", 80, 11, "HARD", "WATER", date, 1))
        StorageUtil.addToLeaderboard(app, LeaderboardEntry("Cid", 50, 8, "NORMAL", "FIRE", date, 4))
        val rank = Robolectric.buildActivity(RankActivity::class.java).setup().get()
        val columns = intArrayOf(R.id.rankText, R.id.nameText, R.id.scoreText, R.id.elementText, R.id.detailText)

        // Shown best first with rank #n, and with the element, difficulty and snake count as
        // display text rather than stored codes.
        assertEquals(listOf(
            listOf("#1", "Bob", "80", "水", "困难 | 1蛇"),
            listOf("#2", "Ann", "30", "草", "简单 | 1蛇")
        ), rows(rank, *columns))

        // There are no two-snake entries, so the empty text shows and the list hides.
        rank.findViewById<View>(R.id.tab2).performClick()
        assertTrue(shown(rank, R.id.emptyText))
        assertTrue(!shown(rank, R.id.recyclerView))

        rank.findViewById<View>(R.id.tab4).performClick()
        assertEquals(listOf(listOf("#1", "Cid", "50", "火", "普通 | 4蛇")), rows(rank, *columns))

        // Clearing on the four-snake tab empties only that board.
        confirmClear(rank)
        assertTrue(shown(rank, R.id.emptyText))
        assertTrue(StorageUtil.getLeaderboard(app, 4).isEmpty())
        assertEquals(2, StorageUtil.getLeaderboard(app, 1).size)
    }

    @Test
    fun historyListsGamesNewestFirstAndClearKeepsTheHighScore() {
        // Nothing in the app opens this screen: its manifest entry registers it.
        val entry = Intent().setComponent(ComponentName(app, HistoryActivity::class.java))
        // The package manager resolves the component, which shows the manifest declares it.
        assertEquals(HistoryActivity::class.java.name, app.packageManager.resolveActivity(entry, 0)!!.activityInfo.name)
        val empty = Robolectric.buildActivity(HistoryActivity::class.java, entry).setup().get()
        assertTrue(shown(empty, R.id.emptyText))
        assertEquals("最高分：0", empty.findViewById<TextView>(R.id.highScoreText).text.toString())

        StorageUtil.addGameHistory(app, 20, "EASY", "WATER")
        StorageUtil.addGameHistory(app, 60, "HARD", "GRASS")
        StorageUtil.updateHighScore(app, 60, "Tom")
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        assertEquals("最高分：60", history.findViewById<TextView>(R.id.highScoreText).text.toString())
        // Shown newest first: 60 was added after 20.
        assertEquals(listOf(
            listOf("60", "困难", "草属性"),
            listOf("20", "简单", "水属性")
        ), rows(history, R.id.scoreText, R.id.difficultyText, R.id.elementText))

        confirmClear(history)
        assertTrue(shown(history, R.id.emptyText))
        assertTrue(StorageUtil.getGameHistory(app).isEmpty())
        // Clearing history leaves the high score line as it was.
        assertEquals("最高分：60", history.findViewById<TextView>(R.id.highScoreText).text.toString())
    }
}
