/*
 * Exercises StorageUtil against the Robolectric application: high score keeping, the saved-name
 * list, game history and leaderboards kept per snake count. Each test assumes storage starts empty
 * and reads back through the getters what the setters wrote.
 */
package com.taldevio.app

import com.taldevio.app.data.LeaderboardEntry
import com.taldevio.app.util.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageUtilTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Derives the third field as score / 10 + 3, e.g. 30 gives 6, and fixes the other strings, so
     * two calls with equal arguments build equal entries.
     */
    private fun entry(name: String, score: Int, snakeCount: Int) =
        LeaderboardEntry(name, score, score / 10 + 3, "NORMAL", "FIRE", "2026-12-12 10:00", snakeCount)

    @Test
    fun highScoreOnlyRises() {
        assertEquals(0, StorageUtil.getHighScore(app))
        assertEquals("玩家", StorageUtil.getHighScoreName(app))
        StorageUtil.updateHighScore(app, 50, "Ann")
        // A lower score leaves Ann in place and so does an equal one, so only a strictly higher
        // score replaces the holder.
        StorageUtil.updateHighScore(app, 30, "Bob")
        StorageUtil.updateHighScore(app, 50, "Cid")
        assertEquals(50, StorageUtil.getHighScore(app))
        assertEquals("Ann", StorageUtil.getHighScoreName(app))
        StorageUtil.updateHighScore(app, 51, "Bob")
        assertEquals("Bob", StorageUtil.getHighScoreName(app))
    }

    @Test
    fun savedNamesKeepTheirOrderAndAreKeptOnce() {
        StorageUtil.addSavedName(app, "Bob")
        StorageUtil.addSavedName(app, "Ann")
        // Re-adding Bob neither duplicates him nor moves him to the end.
        StorageUtil.addSavedName(app, "Bob")
        assertEquals(listOf("Bob", "Ann"), StorageUtil.getSavedNames(app))
    }

    @Test
    fun historyIsNewestFirstWithNumbersAsDoubleAndClears() {
        StorageUtil.addGameHistory(app, 10, "EASY", "FIRE")
        StorageUtil.addGameHistory(app, 40, "HARD", "WATER")
        val history = StorageUtil.getGameHistory(app)
        // Scores come back as Double, 40 as 40.0, with the latest entry first.
        assertEquals(listOf(40.0, 10.0), history.map { it["score"] })
        assertEquals("HARD", history[0]["difficulty"])
        assertEquals("WATER", history[0]["element"])
        // Both entries can carry the same timestamp, hence >= rather than >.
        assertTrue((history[0]["timestamp"] as Double) >= (history[1]["timestamp"] as Double))
        StorageUtil.clearGameHistory(app)
        assertTrue(StorageUtil.getGameHistory(app).isEmpty())
    }

    @Test
    fun leaderboardsAreKeptApartBySnakeCountSortedAndClearedAlone() {
        StorageUtil.addToLeaderboard(app, entry("Ann", 30, 1))
        StorageUtil.addToLeaderboard(app, entry("Bob", 90, 1))
        StorageUtil.addToLeaderboard(app, entry("Cid", 60, 1))
        StorageUtil.addToLeaderboard(app, entry("Dan", 70, 4))
        // Only the three one-snake entries, highest score first: 90, 60, 30.
        assertEquals(listOf("Bob", "Cid", "Ann"), StorageUtil.getLeaderboard(app, 1).map { it.name })
        assertEquals(listOf(entry("Dan", 70, 4)), StorageUtil.getLeaderboard(app, 4))
        // A snake count never written yields an empty list.
        assertTrue(StorageUtil.getLeaderboard(app, 2).isEmpty())

        StorageUtil.clearLeaderboard(app, 1)
        assertTrue(StorageUtil.getLeaderboard(app, 1).isEmpty())
        // Clearing board 1 leaves board 4's single entry.
        assertEquals(1, StorageUtil.getLeaderboard(app, 4).size)
    }
}
