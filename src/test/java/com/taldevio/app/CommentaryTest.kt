/*
 * Checks which lines GameCommentaryManager adds for each event. Each expected line is matched
 * against a private template list, read through Host.field and formatted with the expected
 * arguments, so the check holds whichever template is picked. lines is read fresh each time and
 * lists the newest line first.
 */
package com.taldevio.app

import com.taldevio.app.data.AIResult
import com.taldevio.app.data.Element
import com.taldevio.app.data.Food
import com.taldevio.app.data.RankingResult
import com.taldevio.app.util.GameCommentaryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommentaryTest {
    private val manager = GameCommentaryManager().apply { playerName = "Tom" }
    private val lines get() = manager.getCommentary()

    /** Every line that the named template list can give with these arguments. */
    private fun from(list: String, vararg args: Any): List<String> =
        Host.field<List<String>>(manager, list).map { String.format(it, *args) }

    private fun assertFrom(list: String, line: String, vararg args: Any) = assertTrue(line, from(list, *args).contains(line))

    @Test
    fun deathCausesPickTheirLines() {
        manager.onPlayerDeath("wall")
        assertFrom("playerDeathWallCommentary", lines[0], "Tom")
        manager.onPlayerDeath("self")
        assertFrom("playerDeathSelfCommentary", lines[0], "Tom")
        // A cause that is not a known keyword is an AI name, and its parenthesised suffix must not
        // appear in the line.
        manager.onPlayerDeath("青藤(2)")
        assertFrom("playerDeathByAICommentary", lines[0], "Tom", "青藤", "Tom")
        // A poison_ prefix picks the poison lines whatever element follows.
        manager.onPlayerDeath("poison_WATER")
        assertFrom("playerPoisonCommentary", lines[0], "Tom")

        manager.onAIDeath("青藤", "poison_FIRE")
        assertFrom("aiPoisonCommentary", lines[0], "青藤")
        manager.onAIDeath("青藤", "player")
        // Nine arguments, AI and player names in the order these templates use. String.format
        // ignores extra arguments, so templates with fewer placeholders still match.
        assertFrom("aiDeathByPlayerCommentary", lines[0], "青藤", "Tom", "青藤", "青藤", "Tom", "Tom", "青藤", "Tom", "Tom")
        manager.onAIDeath("青藤", "ai")
        assertFrom("aiDeathByAICommentary", lines[0], "青藤")
        manager.onAIDeath("青藤", "wall")
        assertFrom("aiDeathCommentary", lines[0], "青藤")
    }

    @Test
    fun nearMissesWaitOutTheirCooldown() {
        manager.onNearMiss("青藤")
        assertFrom("nearMissCommentary", lines[0], "Tom", "青藤")
        // A second near miss right away is dropped by the cooldown.
        manager.onNearMiss("青藤")
        assertEquals(1, lines.size)
        // After 3 s of looper time the cooldown is over and a line is added.
        Host.passTime(3000)
        manager.onNearMiss("青藤")
        assertEquals(2, lines.size)
    }

    @Test
    fun theListKeepsTheNewestTwentyLinesFirst() {
        manager.onPlayerDeath("wall")
        repeat(20) { manager.onFoodCountered(Food(0, 0, Element.GRASS)) }
        assertEquals(20, lines.size)
        assertTrue(lines.all { from("foodCounteredCommentary", "草").contains(it) })
        // The twenty-first line pushes out the oldest: the count stays 20 and the new line is
        // first.
        manager.onPlayerDeath("wall")
        assertFrom("playerDeathWallCommentary", lines[0], "Tom")
        assertEquals(20, lines.size)
    }

    @Test
    fun foodLinesComeOnlyFromSizeFour() {
        // Size 3 food gives no line, whether the player or an AI eats it.
        manager.onPlayerEatFood(Food(0, 0, Element.FIRE, size = 3))
        manager.onAIEatFood("青藤", Food(0, 0, Element.FIRE, size = 3))
        assertTrue(lines.isEmpty())
        manager.onPlayerEatFood(Food(0, 0, Element.FIRE, size = 4))
        manager.onAIEatFood("青藤", Food(0, 0, Element.FIRE, size = 4))
        assertEquals(2, lines.size)
        manager.onFoodGrow(Food(0, 0, Element.WATER, size = 4))
        assertFrom("foodGrowCommentary", lines[0], "水", 4, 4)
    }

    @Test
    fun gameOverListsEveryoneInScoreOrderWithTheWinAndLastPlaceExtras() {
        // Newest first, so the lines were added as opening, win extra, then places first to third
        // by score. The unnamed AI result is expected as AI2.
        manager.onGameOver(RankingResult(1, 50, 8, 3, "Tom", listOf(AIResult(1, 2, 30, 6, "青藤"), AIResult(2, 3, 10, 4))))
        assertEquals(5, lines.size)
        assertFrom("gameOverThirdPlace", lines[0], "AI2", 10, 4)
        assertFrom("gameOverSecondPlace", lines[1], "青藤", 30, 6)
        assertFrom("gameOverFirstPlace", lines[2], "Tom", 50, 8)
        assertFrom("gameOverPlayerWinSpecial", lines[3], "Tom", "Tom", "Tom")
        assertFrom("gameOverOpening", lines[4])

        manager.clear()
        // The player here scores below the only AI, so the last-place extra comes after the place
        // lines.
        manager.onGameOver(RankingResult(2, 10, 4, 2, "Tom", listOf(AIResult(1, 1, 40, 7, "青藤"))))
        assertEquals(4, lines.size)
        assertFrom("gameOverPlayerLastSpecial", lines[0], "Tom")
        assertFrom("gameOverSecondPlace", lines[1], "Tom", 10, 4)
        assertFrom("gameOverFirstPlace", lines[2], "青藤", 40, 7)
    }
}
