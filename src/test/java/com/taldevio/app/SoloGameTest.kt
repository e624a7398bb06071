/*
 * Plays solo games from the selection screen with a fire snake and checks the rules through what
 * the screen shows and what is stored. Setup leaves the board READY, and a press on a direction
 * starts it. setFoods replaces the random foods so the path is known, and endsAfter pins the
 * moment the game ends. At normal difficulty the timings used here fit one step about every 200
 * ms.
 */
package com.taldevio.app

import android.content.Intent
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.taldevio.app.data.Element
import com.taldevio.app.data.Food
import com.taldevio.app.util.StorageUtil
import com.taldevio.app.view.SnakeGameView
import com.taldevio.app.view.SnakeGameView.GameStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Grid 20×20: the snake starts with its head at (10, 15) heading down, five steps from the wall. */
@RunWith(RobolectricTestRunner::class)
class SoloGameTest {
    private val app = Host.start()
    private lateinit var game: GameActivity
    private lateinit var view: SnakeGameView

    @Before
    fun openFromSelect() {
        StorageUtil.setPlayerName(app, "Tom")
        val select = Robolectric.buildActivity(SelectActivity::class.java, Intent().putExtra("mode", "solo")).setup().get()
        select.findViewById<View>(R.id.fireCard).performClick()
        game = Robolectric.buildActivity(GameActivity::class.java, shadowOf(select).nextStartedActivity).setup().get()
        // Runs anything posted while the screen was created.
        Host.passTime(0)
        view = game.findViewById(R.id.gameView)
    }

    /**
     * A bare ACTION_DOWN on the button is enough to turn the snake.
     */
    private fun press(id: Int) {
        game.findViewById<Button>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
    }

    /** Replaces the random foods with the given ones, so the snake's path is known. */
    private fun setFoods(vararg foods: Food) {
        val list = Host.field<MutableList<Food>>(view, "foods")
        list.clear()
        list.addAll(foods)
    }

    /** The game is still on a little before the given time from now, and over a little after it. */
    private fun endsAfter(millis: Long) {
        Host.passTime(millis - 100)
        assertEquals(GameStatus.PLAYING, view.gameStatus)
        Host.passTime(200)
        assertEquals(GameStatus.OVER, view.gameStatus)
    }

    private fun text(id: Int) = game.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = game.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun aDirectionStartsTheGameThatRunsIntoTheWallAndIsSaved() {
        assertEquals(GameStatus.READY, view.gameStatus)
        assertTrue(shown(R.id.startTipLayout))
        press(R.id.btnDown)
        assertEquals(GameStatus.PLAYING, view.gameStatus)
        // Fire food two rows ahead is eaten within 250 ms, giving 10 points and one segment on a
        // snake of 3.
        setFoods(Food(10, 17, Element.FIRE))
        Host.passTime(250)
        assertEquals("10", text(R.id.scoreText))
        assertEquals("4", text(R.id.lengthText))
        assertTrue(!shown(R.id.startTipLayout))
        // An empty board, so nothing but the wall can end the run.
        setFoods()

        // The head needs five steps from row 15 to leave the 20-row grid, so the end falls between
        // 650 and 850 ms after the press.
        endsAfter(500)
        assertTrue(shown(R.id.gameOverLayout))
        // The over text carries the final score of 10.
        assertEquals("冠军！\n10 分", text(R.id.overScoreText))

        assertEquals(10, StorageUtil.getHighScore(app))
        assertEquals("Tom", StorageUtil.getHighScoreName(app))
        val record = StorageUtil.getGameHistory(app).single()
        // The history is read as loose maps, so the score comes back as 10.0.
        assertEquals(listOf(10.0, "NORMAL", "FIRE"), listOf(record["score"], record["difficulty"], record["element"]))
        val entry = StorageUtil.getLeaderboard(app, 1).single()
        assertEquals(listOf("Tom", 10, 4, 1), listOf(entry.name, entry.score, entry.length, entry.snakeCount))

        game.findViewById<Button>(R.id.retryBtn).performClick()
        Host.passTime(0)
        // Retry returns the board to READY with score 0 and adds no second history record.
        assertEquals(GameStatus.READY, view.gameStatus)
        assertTrue(!shown(R.id.gameOverLayout))
        assertEquals("0", text(R.id.scoreText))
        assertEquals(1, StorageUtil.getGameHistory(app).size)

        game.findViewById<Button>(R.id.homeBtn).performClick()
        val home = shadowOf(game).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // Home goes to the main screen with CLEAR_TOP and finishes the game.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(game.isFinishing)
    }

    @Test
    fun aTapOnTheBoardStartsTheGame() {
        // Gives time for layout, so the view has a size and a position.
        Host.passTime(100)
        val board = IntArray(2).also { view.getLocationInWindow(it) }
        val x = board[0] + view.width / 2f
        val y = board[1] + view.height / 2f
        // A touch at the board's centre, in window coordinates, sent through the activity.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        assertEquals(GameStatus.PLAYING, view.gameStatus)
    }

    @Test
    fun pauseStopsTheMovesAndContinueResumesThem() {
        press(R.id.btnDown)
        setFoods()
        Host.passTime(0)
        game.findViewById<Button>(R.id.pauseBtn).performClick()
        assertTrue(shown(R.id.pauseMask))
        assertEquals("继续", text(R.id.pauseBtn))
        // Five seconds paused is far longer than the run to the wall, yet the game is still on.
        Host.passTime(5000)
        assertEquals(GameStatus.PLAYING, view.gameStatus)

        game.findViewById<Button>(R.id.continueBtn).performClick()
        assertTrue(!shown(R.id.pauseMask))
        assertEquals("暂停", text(R.id.pauseBtn))
        Host.passTime(0)
        // A pause undone before the next step keeps one step each 200 ms: two steps were made, the
        // other two and the fatal one follow now.
        game.findViewById<Button>(R.id.pauseBtn).performClick()
        game.findViewById<Button>(R.id.pauseBtn).performClick()
        endsAfter(400)
    }

    @Test
    fun aFoodThatGrowsIntoItsCounterIsGoneWithItsTimer() {
        press(R.id.btnDown)
        press(R.id.btnLeft)
        val foods = Host.field<MutableList<Food>>(view, "foods")
        val grower = foods[0]
        val timer = Host.field<Map<Food, Runnable>>(view, "foodTimers").getValue(grower)
        val counter = foods.first { Element.isCounterOf(it.element, grower.element) }
        grower.apply { x = 5; y = 5 }
        counter.apply { x = 6; y = 6 }
        // All three foods are moved off the snake's route along row 15, column 0 and row 0, so
        // only their growth changes them.
        foods.first { it !== grower && it !== counter }.apply { x = 15; y = 5 }
        // The snake runs left along row 15, up column 0 and right along row 0 while the foods grow.
        Host.passTime(1900)
        view.turnUp()
        Host.passTime(3000)
        view.turnRight()
        Host.passTime(200)
        assertTrue(grower !in foods)
        // Removal also cancels the grower's timer, so it cannot run for a food already gone.
        assertTrue(!Host.field<Handler>(view, "handler").hasCallbacks(timer))
    }

    @Test
    fun aTurnStraightBackIsRefusedAndASideTurnIsTaken() {
        press(R.id.btnDown)
        setFoods()
        // Turning straight back while heading down is ignored; the press left is taken.
        view.turnUp()
        press(R.id.btnLeft)
        // Heading left from x = 10 the snake has ten steps before the wall, not five.
        endsAfter(2000)
    }

    @Test
    fun counterFoodGivesDoubleAndTwoSegmentsAndPoisonKills() {
        press(R.id.btnDown)
        setFoods(Food(10, 16, Element.GRASS))
        // Grass is what fire counters: one step onto it gives 20 points, double, and two segments,
        // taking length from 3 to 5.
        Host.passTime(150)
        assertEquals("20", text(R.id.scoreText))
        assertEquals("5", text(R.id.lengthText))
        setFoods(Food(10, 18, Element.WATER))
        // Water counters fire, so the head dies on row 18, between 350 and 550 ms after the press
        // and well before the wall.
        endsAfter(300)
        assertEquals("冠军！\n20 分", text(R.id.overScoreText))
    }
}
