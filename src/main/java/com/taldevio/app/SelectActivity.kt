/*
 * Lets the player pick an element and a difficulty, and in AI mode a number of opponents, then
 * launches GameActivity with those choices as intent extras. onCreate reads the mode, binds the
 * views and listeners, then draws the state. Each choice writes one field and calls updateUI,
 * which recomputes every card's alpha from those fields. Tapping an element starts the game at
 * once, so the other choices must come first.
 */
package com.taldevio.app

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.taldevio.app.data.Difficulty
import com.taldevio.app.data.Element
import com.taldevio.app.data.GameMode

class SelectActivity : AppCompatActivity() {

    private lateinit var titleText: TextView
    private lateinit var subtitleText: TextView

    private lateinit var fireCard: android.view.View
    private lateinit var grassCard: android.view.View
    private lateinit var waterCard: android.view.View

    private lateinit var diffEasy: android.view.View
    private lateinit var diffNormal: android.view.View
    private lateinit var diffHard: android.view.View

    private lateinit var aiCountLayout: android.view.View
    private lateinit var aiCount1: android.view.View
    private lateinit var aiCount2: android.view.View
    private lateinit var aiCount3: android.view.View

    /**
     * Defaults used when the player taps an element without changing anything else: NORMAL
     * difficulty and one AI.
     */
    private var gameMode: GameMode = GameMode.SOLO
    private var selectedElement: Element = Element.FIRE
    private var selectedDifficulty: Difficulty = Difficulty.NORMAL
    private var selectedAiCount: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select)

        // Only the exact extra "ai" selects AI mode; a missing extra or any other value gives
        // SOLO.
        gameMode = if (intent.getStringExtra("mode") == "ai") GameMode.AI else GameMode.SOLO

        // Must run after setContentView so findViewById can find the views, and before updateUI,
        // which reads the lateinit fields.
        initViews()
        updateUI()
    }

    private fun initViews() {
        titleText = findViewById(R.id.titleText)
        subtitleText = findViewById(R.id.subtitleText)

        fireCard = findViewById(R.id.fireCard)
        grassCard = findViewById(R.id.grassCard)
        waterCard = findViewById(R.id.waterCard)

        diffEasy = findViewById(R.id.diffEasy)
        diffNormal = findViewById(R.id.diffNormal)
        diffHard = findViewById(R.id.diffHard)

        aiCountLayout = findViewById(R.id.aiCountLayout)
        aiCount1 = findViewById(R.id.aiCount1)
        aiCount2 = findViewById(R.id.aiCount2)
        aiCount3 = findViewById(R.id.aiCount3)

        fireCard.setOnClickListener { selectElement(Element.FIRE) }
        grassCard.setOnClickListener { selectElement(Element.GRASS) }
        waterCard.setOnClickListener { selectElement(Element.WATER) }

        diffEasy.setOnClickListener { selectDifficulty(Difficulty.EASY) }
        diffNormal.setOnClickListener { selectDifficulty(Difficulty.NORMAL) }
        diffHard.setOnClickListener { selectDifficulty(Difficulty.HARD) }

        aiCount1.setOnClickListener { selectAiCount(1) }
        aiCount2.setOnClickListener { selectAiCount(2) }
        aiCount3.setOnClickListener { selectAiCount(3) }
    }

    private fun updateUI() {
        titleText.text = "选择你的属性"

        subtitleText.text = if (gameMode == GameMode.SOLO) "单人模式" else "AI对战模式"

        // The opponent-count row is hidden in SOLO mode, so selectedAiCount keeps its default
        // there.
        aiCountLayout.visibility = if (gameMode == GameMode.AI) android.view.View.VISIBLE else android.view.View.GONE

        updateElementCard(fireCard, Element.FIRE)
        updateElementCard(grassCard, Element.GRASS)
        updateElementCard(waterCard, Element.WATER)

        updateDiffCard(diffEasy, Difficulty.EASY)
        updateDiffCard(diffNormal, Difficulty.NORMAL)
        updateDiffCard(diffHard, Difficulty.HARD)

        updateAiCountCard(aiCount1, 1)
        updateAiCountCard(aiCount2, 2)
        updateAiCountCard(aiCount3, 3)
    }

    private fun updateElementCard(card: android.view.View, element: Element) {
        // The selected card is fully opaque and the others are dimmed to 0.6, the same rule as for
        // difficulty and opponent count.
        card.alpha = if (selectedElement == element) 1f else 0.6f
    }

    private fun updateDiffCard(card: android.view.View, difficulty: Difficulty) {
        card.alpha = if (selectedDifficulty == difficulty) 1f else 0.6f
    }

    private fun updateAiCountCard(card: android.view.View, count: Int) {
        card.alpha = if (selectedAiCount == count) 1f else 0.6f
    }

    private fun selectAiCount(count: Int) {
        selectedAiCount = count
        updateUI()
    }

    private fun selectElement(element: Element) {
        selectedElement = element
        updateUI()
        // This activity is not finished, so going back from the game returns here with the same
        // selections.
        startGame()
    }

    private fun selectDifficulty(difficulty: Difficulty) {
        selectedDifficulty = difficulty
        updateUI()
    }

    private fun startGame() {
        val aiElement = if (gameMode == GameMode.AI) {
            // The AI gets a random element other than the player's; in SOLO mode it is always
            // GRASS, even if the player chose GRASS.
            Element.values().filter { it != selectedElement }.random()
        } else {
            Element.GRASS
        }

        // The grid grows taller with the number of snakes on the board
        val totalSnakes = if (gameMode == GameMode.AI) 1 + selectedAiCount else 1
        // For example, AI mode with 3 opponents gives 4 snakes and height 35, and SOLO gives
        // height 20; the width is 20 in every case.
        val baseGridHeight = when {
            totalSnakes >= 4 -> 35
            totalSnakes >= 3 -> 30
            totalSnakes >= 2 -> 25
            else -> 20
        }

        val intent = Intent(this, GameActivity::class.java).apply {
            putExtra("gridWidth", 20)
            putExtra("gridHeight", baseGridHeight)
            putExtra("element", selectedElement.name)
            putExtra("difficulty", selectedDifficulty.name)
            // Enums are sent as name strings; aiCount is sent in SOLO mode too.
            putExtra("mode", gameMode.name)
            putExtra("aiElement", aiElement.name)
            putExtra("aiCount", selectedAiCount)
        }
        startActivity(intent)
    }
}
