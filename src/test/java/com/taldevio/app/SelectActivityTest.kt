/*
 * Tests the selection screen. The mode extra decides whether the AI count row shows, and
 * difficulty and count taps are kept until an element card is tapped. That tap starts GameActivity
 * with every choice, the grid size and an AI element as extras.
 */
package com.taldevio.app

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectActivityTest {

    private fun open(mode: String) =
        Robolectric.buildActivity(SelectActivity::class.java, Intent().putExtra("mode", mode)).setup().get()

    private fun SelectActivity.tap(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun choicesMadeBeforeTheElementReachTheGame() {
        val select = open("ai")
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.aiCountLayout).visibility)
        select.tap(R.id.diffHard)
        select.tap(R.id.aiCount2)
        // The chosen difficulty is at full alpha, the others at 0.6.
        assertEquals(1f, select.findViewById<View>(R.id.diffHard).alpha)
        assertEquals(0.6f, select.findViewById<View>(R.id.diffNormal).alpha)
        select.tap(R.id.waterCard)

        val intent = shadowOf(select).nextStartedActivity
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        assertEquals("WATER", intent.getStringExtra("element"))
        assertEquals("HARD", intent.getStringExtra("difficulty"))
        // The incoming mode was lowercase; the game gets it uppercase.
        assertEquals("AI", intent.getStringExtra("mode"))
        assertEquals(2, intent.getIntExtra("aiCount", 0))
        // The AI's element differs from the player's.
        assertNotEquals("WATER", intent.getStringExtra("aiElement"))
        assertEquals(20, intent.getIntExtra("gridWidth", 0))
    }

    @Test
    fun gridHeightFollowsTheNumberOfSnakes() {
        val solo = open("solo")
        assertEquals(View.GONE, solo.findViewById<View>(R.id.aiCountLayout).visibility)
        solo.tap(R.id.grassCard)
        val soloIntent = shadowOf(solo).nextStartedActivity
        assertEquals("SOLO", soloIntent.getStringExtra("mode"))
        // NORMAL is sent when no difficulty was tapped.
        assertEquals("NORMAL", soloIntent.getStringExtra("difficulty"))
        assertEquals(20, soloIntent.getIntExtra("gridHeight", 0))

        // Solo is 20 rows high and each AI adds 5: one AI gives 25, three give 35.
        for ((button, height) in listOf(R.id.aiCount1 to 25, R.id.aiCount2 to 30, R.id.aiCount3 to 35)) {
            val select = open("ai")
            select.tap(button)
            select.tap(R.id.fireCard)
            assertEquals(height, shadowOf(select).nextStartedActivity.getIntExtra("gridHeight", 0))
        }
    }
}
