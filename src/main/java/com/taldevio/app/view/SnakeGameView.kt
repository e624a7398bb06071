/*
 * Runs a grid snake game inside a custom Android view. The player's snake and, in AI mode, up to
 * three computer snakes each move on their own Runnable, which reposts itself on the main-looper
 * Handler. A tick applies the buffered direction, checks for collisions, moves the snake and
 * resolves any food the head lands on by element. A matching or countered food lengthens and
 * scores; any other kills. The lists of snakes and foods, the status and the timer maps are shared
 * by all callbacks, which all run on the main thread. Callers run initGame first, then startGame
 * or a touch, and may pause or resume; calculateRankings ends the game through onGameOver, and
 * retryGame returns it to READY.
 */
package com.taldevio.app.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import com.taldevio.app.R
import com.taldevio.app.data.AIResult
import com.taldevio.app.data.AISnake
import com.taldevio.app.data.Difficulty
import com.taldevio.app.data.Direction
import com.taldevio.app.data.Element
import com.taldevio.app.data.Food
import com.taldevio.app.data.GameMode
import com.taldevio.app.data.Point
import com.taldevio.app.data.RankingResult
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random

class SnakeGameView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "SnakeGameView"
    }

    /**
     * These grid defaults are replaced by initGame. cellSize starts at 16, the smallest value
     * onDraw will paint with.
     */
    private var gridWidth = 20
    private var gridHeight = 20
    private var cellSize = 16
    private var gameMode = GameMode.SOLO
    private var aiCount = 1
    /**
     * Status moves READY to PLAYING in startGame and PLAYING to OVER in calculateRankings; only
     * resetGame sets it back to READY.
     */
    var gameStatus = GameStatus.READY; private set
    private var element = Element.FIRE
    private var difficulty = Difficulty.NORMAL
    /**
     * Both values are copied from the difficulty in initGame. baseSpeed is the player's delay
     * between ticks in milliseconds, later recomputed from the snake's length.
     */
    private var scoreMultiplier = 2
    private var baseSpeed = 200
    private var aiElement = Element.GRASS

    var score = 0; private set
    /**
     * The player can die while the game stays PLAYING. Ticks continue until every AI is dead or
     * surrenderGame is called.
     */
    var isPlayerDead = false; private set
    private var isSurrendered = false
    var isPaused = false; private set
    
    private var eatSound: MediaPlayer? = null
    private var aiDeadSound: MediaPlayer? = null
    private var playerDeadSound: MediaPlayer? = null

    /**
     * Index 0 is the head. It is assigned in resetGame, so onDraw and onSizeChanged check
     * isInitialized before they touch it.
     */
    private lateinit var snake: MutableList<Point>
    /**
     * Stays empty in SOLO mode, so the AI loops elsewhere do nothing.
     */
    private val aiSnakes = mutableListOf<AISnake>()
    /**
     * Holds at most three foods, one per element, as enforced by addFood.
     */
    private val foods = mutableListOf<Food>()
    
    /**
     * direction is the heading applied on the last tick. nextDirection buffers input until the
     * next tick, so only the last accepted turn between two ticks takes effect.
     */
    private var direction = Direction.RIGHT
    private var nextDirection = Direction.RIGHT
    /**
     * Game ticks, AI ticks, food growth and delayed refills all run through this main-looper
     * handler, so they never run at the same time as each other or as touch handling.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The same Runnable instance is reposted every tick, so handler.removeCallbacks(gameTimer)
     * cancels whichever post is pending.
     */
    private var gameTimer: Runnable? = null
    /**
     * Keyed by AISnake.id. resumeGame and togglePause look the timers up here to repost them.
     */
    private val aiTimers = mutableMapOf<Int, Runnable>()
    /**
     * Each food has one self-reposting growth Runnable; removeFood cancels it and drops the entry.
     */
    private val foodTimers = mutableMapOf<Food, Runnable>()

    /**
     * This flag guards re-entry into update. The handler runs one callback at a time.
     */
    private var isUpdating = false
    private var isSchedulingNext = false
    
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var touchStartTime = 0L

    /**
     * The paints are created once and reused by every onDraw call. foodPaint and snakePaint have
     * their colour and alpha changed for each item drawn.
     */
    private val bgPaint = Paint().apply { color = 0xFF0D0D0D.toInt(); style = Paint.Style.FILL }
    private val gridPaint = Paint().apply { color = 0xFF252525.toInt(); style = Paint.Style.STROKE; strokeWidth = 1f }
    private val foodPaint = Paint().apply { style = Paint.Style.FILL }
    private val highlightPaint = Paint().apply { color = 0x4DFFFFFF.toInt(); style = Paint.Style.FILL }
    private val snakePaint = Paint().apply { style = Paint.Style.FILL }
    private val eyePaint = Paint().apply { color = 0xFFFFFFFF.toInt(); style = Paint.Style.FILL }
    private val aiEyePaint = Paint().apply { color = 0xFF333333.toInt(); style = Paint.Style.FILL }
    private val borderPaint = Paint().apply { color = 0xFF4A4A4A.toInt(); style = Paint.Style.STROKE; strokeWidth = 4f }

    /**
     * A scratch rectangle that onDraw overwrites for each cell it draws.
     */
    private val rectF = RectF()

    var onGameUpdate: ((score: Int, snakeLength: Int) -> Unit)? = null
    var onGameOver: ((RankingResult) -> Unit)? = null
    var onGameStart: (() -> Unit)? = null
    var onTip: ((text: String) -> Unit)? = null
    var onAIScoresUpdate: ((scores: Map<Int, Int>) -> Unit)? = null
    /**
     * calculateRankings finds the player's rank by this name, so an AI with the same name shares a
     * lookup with the player. An empty value falls back to the default.
     */
    var playerName: String = "玩家"
        set(value) { field = value.ifEmpty { "玩家" } }

    enum class GameStatus {
        READY,
        PLAYING,
        OVER
    }

    enum class CommentaryType {
        GAME_START,
        PLAYER_DEATH,
        AI_DEATH,
        FOOD_GROW,
        NEAR_MISS,
        PLAYER_EAT_FOOD,
        AI_EAT_FOOD,
        FOOD_COUNTERED,
        GAME_OVER
    }

    /**
     * The payload depends on the type. GAME_START gets aiCount. PLAYER_DEATH gets a reason string:
     * "wall", "self", "name(id)" or "poison_" plus the element. AI_DEATH gets Pair(id, reason).
     * NEAR_MISS gets the AI id. FOOD_GROW, PLAYER_EAT_FOOD and FOOD_COUNTERED get the Food.
     * AI_EAT_FOOD gets Pair(id, Food). GAME_OVER gets the RankingResult.
     */
    var onCommentary: ((type: CommentaryType, data: Any?) -> Unit)? = null

    fun getGameStatusEnum(): GameStatus = gameStatus

    /**
     * Stores the configuration, recreates the sounds and calls resetGame, which leaves the game
     * READY with no foods. If the view is not yet measured, the cell size is set later by
     * onSizeChanged.
     */
    fun initGame(gridWidth: Int, gridHeight: Int, element: Element, difficulty: Difficulty, gameMode: GameMode, aiElement: Element = Element.GRASS, aiCount: Int = 1) {
        this.gridWidth = gridWidth; this.gridHeight = gridHeight; this.element = element; this.difficulty = difficulty
        this.gameMode = gameMode; this.aiElement = aiElement; this.aiCount = aiCount
        baseSpeed = difficulty.speed; scoreMultiplier = difficulty.scoreMultiplier
        calculateCellSize()
        initSounds()
        resetGame()
    }

    /**
     * Each old player is released before it is replaced, so calling initGame again does not keep
     * native players alive. MediaPlayer.create returns null when it fails, so a missing sound
     * simply stays null. An exception is logged and leaves the players created before it in place.
     */
    private fun initSounds() {
        try {
            eatSound?.release()
            eatSound = MediaPlayer.create(context, R.raw.eat)?.apply {
                setVolume(0.8f, 0.8f)
            }
            aiDeadSound?.release()
            aiDeadSound = MediaPlayer.create(context, R.raw.ai_dead)?.apply {
                setVolume(0.9f, 0.9f)
            }
            playerDeadSound?.release()
            playerDeadSound = MediaPlayer.create(context, R.raw.player_dead)?.apply {
                setVolume(0.9f, 0.9f)
            }
        } catch (e: Exception) {
            Log.e(TAG, "初始化音效失败: ${e.message}")
        }
    }
    
    /**
     * A sound that is still playing is not restarted, so events close together produce one
     * playback. The same rule holds in the two methods below.
     */
    private fun playEatSound() {
        eatSound?.let {
            if (!it.isPlaying) {
                it.seekTo(0)
                it.start()
            }
        }
    }
    
    private fun playAIDeadSound() {
        aiDeadSound?.let {
            if (!it.isPlaying) {
                it.seekTo(0)
                it.start()
            }
        }
    }
    
    private fun playPlayerDeadSound() {
        playerDeadSound?.let {
            if (!it.isPlaying) {
                it.seekTo(0)
                it.start()
            }
        }
    }

    /**
     * Uses the largest whole cell that fits both axes, with a floor of 16. For example, a
     * 1080×1500 view with a 20×30 grid gives min(54, 50) = 50. A view too small for 16-pixel cells
     * draws past its edges. Before layout the width is 0, and the old cellSize is kept.
     */
    private fun calculateCellSize() {
        val w = width; val h = height
        if (w > 0 && h > 0) {
            cellSize = minOf(w / gridWidth, h / gridHeight).coerceAtLeast(16)
        }
    }

    /**
     * Recomputes the cell size on every resize. It redraws only once resetGame has created the
     * snake.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (gridWidth > 0 && gridHeight > 0 && w > 0 && h > 0) {
            calculateCellSize()
            if (::snake.isInitialized && cellSize >= 16) {
                drawGame()
            }
        }
    }

    /**
     * Timers are cancelled first, so no pending Runnable from the old game runs against the new
     * state. The player starts three cells long, facing DOWN, in the centre column. On a 20×20
     * grid the head is at (10,15) and the tail at (10,13). Foods stay empty until startGame,
     * because addFood refuses to run unless the game is PLAYING.
     */
    private fun resetGame() {
        stopGame()
        stopAllFoodTimers()
        
        score = 0; direction = Direction.DOWN; nextDirection = Direction.DOWN
        isPaused = false; gameStatus = GameStatus.READY; isPlayerDead = false; isSurrendered = false
        
        val cx = gridWidth / 2
        val cy = gridHeight / 2
        
        snake = mutableListOf(
            Point(cx, cy + 5),
            Point(cx, cy + 4),
            Point(cx, cy + 3)
        )
        
        aiSnakes.clear()
        
        if (gameMode == GameMode.AI) {
            // aiCount must be 1 to 3. For any other count the config list is empty and indexing it
            // below would throw.
            val aiConfigs = getAISnakeConfigs(aiCount)
            val availableElements = Element.entries.toList()
            
            for (i in 0 until aiCount) {
                val config = aiConfigs[i]
                // The colour is drawn from every element, so an AI can share the player's element
                // or another AI's element.
                val color = availableElements.random()
                // AI速度乘以0.8-1.2倍随机值，让AI有快有慢
                val aiSpeedVariation = 0.8f + Random.nextFloat() * 0.4f
                val aiSpeed = (difficulty.speed * aiSpeedVariation.toDouble()).toInt()
                aiSnakes.add(
                    AISnake(
                        id = i + 1,
                        segments = config.getSegments(cx, cy),
                        direction = config.direction,
                        nextDirection = config.direction,
                        element = color,
                        isDead = false,
                        score = 0,
                        name = AISnake.generateName(color),
                        baseSpeed = aiSpeed
                    )
                )
            }
        }
        
        foods.clear()
        // Pushes the reset values (score 0, length 3) to the UI before the first tick.
        onGameUpdate?.invoke(score, snake.size)
        if (gameMode == GameMode.AI) onAIScoresUpdate?.invoke(getAIScores())
        drawGame()
    }
    
    /**
     * tailOffset places the tail relative to the grid centre, and the head is two cells further in
     * the facing direction. For example, UP with (0,-3) on a 20×20 grid puts the tail at (10,7)
     * and the head at (10,5), ten rows above the player's head.
     */
    private data class AISnakeConfig(
        val direction: Direction,
        val tailOffset: Point
    ) {
        /**
         * Returns the cells head first, matching the player's layout, so segments[0] is always
         * where the next move starts.
         */
        fun getSegments(cx: Int, cy: Int): MutableList<Point> {
            val segments = mutableListOf<Point>()
            val startX = cx + tailOffset.x
            val startY = cy + tailOffset.y
            
            when (direction) {
                Direction.UP -> {
                    segments.add(Point(startX, startY - 2))
                    segments.add(Point(startX, startY - 1))
                    segments.add(Point(startX, startY))
                }
                Direction.DOWN -> {
                    segments.add(Point(startX, startY + 2))
                    segments.add(Point(startX, startY + 1))
                    segments.add(Point(startX, startY))
                }
                Direction.LEFT -> {
                    segments.add(Point(startX - 2, startY))
                    segments.add(Point(startX - 1, startY))
                    segments.add(Point(startX, startY))
                }
                Direction.RIGHT -> {
                    segments.add(Point(startX + 2, startY))
                    segments.add(Point(startX + 1, startY))
                    segments.add(Point(startX, startY))
                }
            }
            return segments
        }
    }
    
    /**
     * The three layouts put each AI on a different side of the centre, facing away from it.
     */
    private fun getAISnakeConfigs(count: Int): List<AISnakeConfig> {
        return when (count) {
            1 -> listOf(
                AISnakeConfig(Direction.UP, Point(0, -3))
            )
            2 -> listOf(
                AISnakeConfig(Direction.UP, Point(0, -3)),
                AISnakeConfig(Direction.LEFT, Point(-3, 0))
            )
            3 -> listOf(
                AISnakeConfig(Direction.UP, Point(0, -3)),
                AISnakeConfig(Direction.LEFT, Point(-3, 0)),
                AISnakeConfig(Direction.RIGHT, Point(3, 0))
            )
            else -> emptyList()
        }
    }

    /**
     * A call while PLAYING is ignored. The status is set before initFoods because addFood returns
     * null unless the game is PLAYING. Each snake's interval is derived from its length. The first
     * tick of every timer is posted with no delay, and each later tick is scheduled by the tick
     * before it.
     */
    fun startGame() {
        Log.d(TAG, "startGame: 被调用, 当前状态=$gameStatus")
        if (gameStatus == GameStatus.PLAYING) {
            Log.d(TAG, "startGame: 已跳过（状态已是 PLAYING）")
            return
        }
        gameStatus = GameStatus.PLAYING
        Log.d(TAG, "startGame: 设置为 PLAYING")
        
        initFoods()
        
        baseSpeed = getSpeedByLength(snake.size)
        aiSnakes.forEach { ai ->
            ai.baseSpeed = getSpeedByLength(ai.segments.size)
        }
        
        Log.d(TAG, "startGame: 调用 onGameStart 回调, onGameStart=$onGameStart")
        onGameStart?.invoke()
        Log.d(TAG, "startGame: onGameStart 调用完成")
        if (gameMode == GameMode.AI) {
            onCommentary?.invoke(CommentaryType.GAME_START, aiCount)
        }
        
        // When the game is paused or over, update is not called, so nothing reschedules and the
        // chain stops until resumeGame or togglePause posts the Runnable again.
        gameTimer = Runnable {
            if (!isPaused && gameStatus == GameStatus.PLAYING) update()
        }
        handler.post(gameTimer!!)
        
        // Each AI has its own closure that updates and then reschedules only while its snake is
        // alive, so a dead AI's chain ends by itself.
        aiSnakes.forEach { ai ->
            val aiTimer = Runnable {
                if (!isPaused && gameStatus == GameStatus.PLAYING && !ai.isDead) {
                    updateAISnake(ai)
                    scheduleNextAIUpdate(ai)
                }
            }
            aiTimers[ai.id] = aiTimer
            handler.post(aiTimer)
        }
    }

    /**
     * Clears the pause flag even outside PLAYING. It reposts the timers of living AIs only,
     * whatever the status, and each timer then checks the status itself.
     */
    fun resumeGame() {
        isPaused = false
        if (gameStatus == GameStatus.PLAYING) {
            // A delayed post that is still pending is removed first, so only one chain runs.
            gameTimer?.let { handler.removeCallbacks(it); handler.post(it) }
        }
        aiSnakes.forEach { ai ->
            if (!ai.isDead) {
                aiTimers[ai.id]?.let { handler.removeCallbacks(it); handler.post(it) }
            }
        }
    }

    /**
     * Pausing only sets the flag, and pending posts find it set and end their chains. Unpausing
     * reposts the player timer and the timers of living AIs, after removing any pending post so no
     * chain is doubled.
     */
    fun togglePause() {
        if (gameStatus != GameStatus.PLAYING) return
        isPaused = !isPaused
        if (!isPaused) gameTimer?.let { handler.removeCallbacks(it); handler.post(it) }
        if (!isPaused) {
            aiSnakes.forEach { ai ->
                if (!ai.isDead) aiTimers[ai.id]?.let { handler.removeCallbacks(it); handler.post(it) }
            }
        }
    }

    /**
     * A turn is checked against the applied direction, not the buffered one. For example, while
     * moving RIGHT, UP then LEFT in one tick rejects LEFT, but UP then DOWN accepts DOWN.
     * Repeating the buffered turn is ignored, which avoids a second haptic pulse.
     */
    fun setDirection(dir: Direction) {
        if (gameStatus == GameStatus.PLAYING && !isPaused) {
            if (dir != Direction.getOpposite(direction) && dir != nextDirection) {
                nextDirection = dir
                performHapticFeedback()
            }
        }
    }
    
    /**
     * Any exception from the haptic call is swallowed, so input handling goes on without feedback.
     */
    private fun performHapticFeedback() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            } else {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }
        } catch (_: Exception) { }
    }

    fun turnUp() = setDirection(Direction.UP)
    fun turnDown() = setDirection(Direction.DOWN)
    fun turnLeft() = setDirection(Direction.LEFT)
    fun turnRight() = setDirection(Direction.RIGHT)

    /**
     * getAIScores includes dead AIs. getAliveAIScores leaves them out, so the two maps can differ
     * in size.
     */
    fun getAIScores() = aiSnakes.associate { it.id to it.score }
    fun getAliveAIScores() = aiSnakes.filter { !it.isDead }.associate { it.id to it.score }
    fun getAISnakeInfo(): List<Triple<Int, String, Int>> = aiSnakes.map { Triple(it.id, it.name, it.score) }

    /**
     * Cancels pending ticks and drops the references. After this, resume and toggle find no timers
     * to repost. Food timers are stopped separately.
     */
    private fun stopGame() {
        gameTimer?.let { handler.removeCallbacks(it) }
        gameTimer = null
        aiTimers.values.forEach { handler.removeCallbacks(it) }
        aiTimers.clear()
    }

    /**
     * The isUpdating flag keeps a snake from stepping twice at once. The order is: pick a
     * direction, then check the new head against the wall, the AI's own body, the player and the
     * other AIs. A dead AI keeps its segments, which are still drawn and still block others.
     */
    private fun updateAISnake(ai: AISnake) {
        if (ai.isDead || ai.isUpdating) return
        ai.isUpdating = true
        Log.d(TAG, "updateAISnake: ${ai.name}(${ai.id}) 开始执行, 当前分数=${ai.score}")
        try {
            updateAIDirection(ai)
            ai.direction = ai.nextDirection
            
            val head = ai.segments[0]
            val newHead = when (ai.direction) {
                Direction.UP -> Point(head.x, head.y - 1)
                Direction.DOWN -> Point(head.x, head.y + 1)
                Direction.LEFT -> Point(head.x - 1, head.y)
                Direction.RIGHT -> Point(head.x + 1, head.y)
            }
            
            // 先检查死亡情况，记录死亡原因
            var deathReason: String? = null
            var isDead = false
            
            // 检查撞墙
            if (newHead.x < 0 || newHead.x >= gridWidth || newHead.y < 0 || newHead.y >= gridHeight) {
                isDead = true
                deathReason = "wall"
            }
            
            // 检查撞自己
            if (!isDead) {
                // The AI's own tail cell is left out because the tail moves off it during this
                // step.
                for (segment in ai.segments.dropLast(1)) {
                    if (segment.x == newHead.x && segment.y == newHead.y) {
                        isDead = true
                        deathReason = "self"
                        break
                    }
                }
            }
            
            // 检查撞玩家
            if (!isDead) {
                if (!isPlayerDead) {
                    // With the player alive, every player cell counts, the head included, because
                    // the loop covers the head through the next-to-last cell and the tail is then
                    // checked on its own.
                    for (positionIndex in 0 until snake.size - 1) {
                        val segment = snake[positionIndex]
                        if (segment.x == newHead.x && segment.y == newHead.y) {
                            isDead = true
                            deathReason = "player"
                            break
                        }
                    }
                    if (!isDead) {
                        val snakeTail = snake.last()
                        if (snakeTail.x == newHead.x && snakeTail.y == newHead.y) {
                            isDead = true
                            deathReason = "player"
                        }
                    }
                    if (!isDead) {
                        // 检查是否撞到蛇头（近身接触）
                        val playerHead = snake.firstOrNull()
                        playerHead?.let {
                            val dx = abs(newHead.x - it.x)
                            val dy = abs(newHead.y - it.y)
                            // This is a Manhattan distance of exactly 1: the new AI head is
                            // orthogonally next to the player's head. It triggers commentary only,
                            // not death.
                            if (dx == 1 && dy == 0 || dx == 0 && dy == 1) {
                                // 触发近身短评
                                onCommentary?.invoke(CommentaryType.NEAR_MISS, ai.id)
                            }
                        }
                    }
                } else {
                    // 检查是否撞到已死亡玩家的残骸
                    if (snake.isNotEmpty()) {
                        for (segment in snake) {
                            if (segment.x == newHead.x && segment.y == newHead.y) {
                                isDead = true
                                deathReason = "player"
                                break
                            }
                        }
                    }
                }
            }
            
            // 检查撞其他AI
            if (!isDead) {
                // Dead AIs keep their segments in the list, so their bodies are obstacles too.
                for (otherAi in aiSnakes) {
                    if (otherAi.id != ai.id) {
                        for (segment in otherAi.segments) {
                            if (segment.x == newHead.x && segment.y == newHead.y) {
                                isDead = true
                                deathReason = "ai"
                                break
                            }
                        }
                        if (isDead) break
                    }
                }
            }
            
            // checkGameEnd ends the game only if the player is already dead. Otherwise the other
            // snakes play on.
            if (isDead) {
                ai.isDead = true
                showTip("${ai.name}已阵亡！")
                playAIDeadSound()
                onAIScoresUpdate?.invoke(getAIScores())
                onCommentary?.invoke(CommentaryType.AI_DEATH, Pair(ai.id, deathReason))
                drawGame()
                checkGameEnd()
                return
            }
            
            // 移动AI
            ai.segments.add(0, newHead)
            
            // AI吃食物会通过 handleAIEatFood 处理长度
            handleAIEatFood(ai)
            
            // 移除尾巴（吃食物时已额外补上尾巴段，从而变长）
            ai.segments.removeAt(ai.segments.size - 1)
            
            // The new interval takes effect on the next scheduleNextAIUpdate, which reads
            // baseSpeed.
            val newSpeed = getSpeedByLength(ai.segments.size)
            if (newSpeed != ai.baseSpeed) {
                ai.baseSpeed = newSpeed
            }
            drawGame()
        } finally {
            ai.isUpdating = false
        }
    }
    
    /**
     * Schedules the next step after this AI's own interval. It stops once the AI is dead or the
     * game is no longer PLAYING.
     */
    private fun scheduleNextAIUpdate(ai: AISnake) {
        if (ai.isSchedulingNext || ai.isDead) return
        if (gameStatus != GameStatus.PLAYING) return
        ai.isSchedulingNext = true
        try {
            aiTimers[ai.id]?.let { handler.postDelayed(it, ai.baseSpeed.toLong()) }
        } finally {
            ai.isSchedulingNext = false
        }
    }
    
    /**
     * The target food has the highest food score minus its Manhattan distance. Foods scored
     * negative infinity are never chosen, because the comparison is strict. With no foods, the
     * target vector is (0,0). Safe directions come in order of free space. The first one that
     * moves toward the target on either axis wins; failing that, the roomiest one; then the
     * current heading if it is safe; then any valid non-reverse move.
     */
    private fun updateAIDirection(ai: AISnake) {
        val head = ai.segments[0]
        
        // 找到最有价值的食物（考虑距离和分数）
        var bestFood: Food? = null
        var bestValue = Double.NEGATIVE_INFINITY
        for (food in foods) {
            val dist = abs(food.x - head.x) + abs(food.y - head.y)
            // For example, with scoreMultiplier 2, a same-element food of size 3 at distance 10 is
            // worth 40 + 6 − 10 = 36.
            val value = calculateAIScoreForFood(ai, food) - dist // 距离越近越好
            if (value > bestValue) {
                bestFood = food
                bestValue = value
            }
        }
        
        val (dirX, dirY) = getDirectionTowardFood(head, bestFood)
        val safeDirsWithScores = getSafeDirections(head, ai)
        
        var bestDir: Direction? = null
        var hasGoodDir = false
        
        // For example, head (5,5) and food (8,2) give (1,−1). Safe directions [LEFT 25, UP 20,
        // RIGHT 18] pick UP, because it is the first match in space order, even though RIGHT also
        // leads toward the food.
        for ((dir, _) in safeDirsWithScores) {
            val dx = when (dir) { Direction.LEFT -> -1; Direction.RIGHT -> 1; else -> 0 }
            val dy = when (dir) { Direction.UP -> -1; Direction.DOWN -> 1; else -> 0 }
            
            // 更智能的判断：如果方向一致或者没有特定方向偏好，则选择这个方向
            if ((dirX > 0 && dx > 0) || (dirX < 0 && dx < 0) || 
                (dirY > 0 && dy > 0) || (dirY < 0 && dy < 0)) {
                bestDir = dir
                hasGoodDir = true
                break
            }
        }
        
        if (!hasGoodDir && safeDirsWithScores.isNotEmpty()) {
            bestDir = safeDirsWithScores.first().first
        }
        
        // 如果没找到好的方向，尝试继续当前方向
        if (bestDir == null) {
            // This is reached only when no direction passed getSafeDirections. Continuing straight
            // needs no minimum free space here.
            val nextPos = getNextPos(head, ai.direction)
            if (isSafeAIMove(nextPos, ai)) {
                bestDir = ai.direction
            }
        }
        
        // 最后的兜底：找到任何安全的方向
        if (bestDir == null) {
            // Takes the first direction, in Direction.entries order, that passes isValidAIMove.
            // With none, the AI keeps its heading and will hit something.
            bestDir = Direction.entries.firstOrNull { dir ->
                dir != Direction.getOpposite(ai.direction) && isValidAIMove(getNextPos(head, dir), ai)
            }
        }
        
        ai.nextDirection = bestDir ?: ai.direction
    }
    
    /**
     * This score only ranks targets. The points actually awarded are computed separately in
     * handleAIEatFood. The countered-food bonus stops at 45, which it reaches at growCount 15.
     */
    private fun calculateAIScoreForFood(ai: AISnake, food: Food): Double {
        return when {
            food.element == ai.element -> {
                val baseScore = scoreMultiplier * 20.0
                val sizeBonus = food.size * 2.0
                baseScore + sizeBonus // 食物越大分数越高
            }
            Element.isCounterOf(ai.element, food.element) -> {
                // 克制食物可以吃
                val baseScore = scoreMultiplier * 25.0
                val growthBonus = min(food.growCount * 3.0, 45.0)
                baseScore + growthBonus
            }
            else -> {
                // 毒药，避免吃
                Double.NEGATIVE_INFINITY
            }
        }
    }
    
    /**
     * Only the sign of each axis is returned, so any food down and to the right gives (1,1).
     */
    private fun getDirectionTowardFood(head: Point, food: Food?): Pair<Int, Int> {
        var x = 0; var y = 0
        if (food != null) {
            x = if (food.x > head.x) 1 else if (food.x < head.x) -1 else 0
            y = if (food.y > head.y) 1 else if (food.y < head.y) -1 else 0
        }
        return Pair(x, y)
    }
    
    private fun getNextPos(pos: Point, dir: Direction): Point = when (dir) {
        Direction.UP -> Point(pos.x, pos.y - 1)
        Direction.DOWN -> Point(pos.x, pos.y + 1)
        Direction.LEFT -> Point(pos.x - 1, pos.y)
        Direction.RIGHT -> Point(pos.x + 1, pos.y)
    }
    
    /**
     * The AI's own tail and the living player's head are passable. A dead player's whole body and
     * every segment of every other AI block the move. Foods are tested only at their top-left cell
     * (x, y), and only foods whose element counters the AI block it.
     */
    private fun isValidAIMove(pos: Point, ai: AISnake): Boolean {
        // 检查边界
        if (pos.x < 0 || pos.x >= gridWidth || pos.y < 0 || pos.y >= gridHeight) return false
        
        // 检查自己身体（排除尾巴）
        for (i in 0 until ai.segments.size - 1) {
            if (ai.segments[i].x == pos.x && ai.segments[i].y == pos.y) return false
        }
        
        // 检查玩家的蛇
        if (!isPlayerDead) {
            // 玩家活着时，只避开身体，不避开头部（允许近身但不能碰撞）
            for (i in 1 until snake.size) {
                if (snake[i].x == pos.x && snake[i].y == pos.y) return false
            }
        } else {
            // 玩家死亡时，避开整个蛇的残骸
            for (segment in snake) {
                if (segment.x == pos.x && segment.y == pos.y) return false
            }
        }
        
        // 检查其他AI
        for (otherAi in aiSnakes) {
            if (otherAi.id != ai.id) {
                for (segment in otherAi.segments) {
                    if (segment.x == pos.x && segment.y == pos.y) return false
                }
            }
        }
        
        // 检查毒药食物
        for (food in foods) {
            if (food.x == pos.x && food.y == pos.y) {
                // 毒药：克制或同属性以外的食物都算毒药
                if (Element.isCounterOf(food.element, ai.element)) return false
            }
        }
        
        return true
    }
    
    /**
     * Passes only if isValidAIMove passes and the cell is not on the living player's body past the
     * head.
     */
    private fun isSafeAIMove(pos: Point, ai: AISnake): Boolean {
        if (!isValidAIMove(pos, ai)) return false
        
        // 检查是否会撞到玩家活动区域
        if (snake.isNotEmpty() && !isPlayerDead) {
            for (i in 1 until snake.size) {
                if (snake[i].x == pos.x && snake[i].y == pos.y) return false
            }
        }
        
        return true
    }
    
    /**
     * Breadth-first flood fill from the first step over cells that pass isValidAIMove, on the
     * current board. Bodies are not moved forward. The loop stops once more than depth² cells have
     * been visited, 25 for depth 5, so the count is bounded near that. An invalid first step
     * returns 0, and a two-cell pocket returns 2.
     */
    private fun evaluateDirectionSafety(startPos: Point, dir: Direction, ai: AISnake, depth: Int = 5): Int {
        var nextPos = getNextPos(startPos, dir)
        
        if (!isValidAIMove(nextPos, ai)) return 0
        
        var freeSpaces = 0
        val visited = mutableSetOf<Point>()
        val queue = ArrayDeque<Point>()
        queue.add(nextPos)
        visited.add(nextPos)
        
        while (queue.isNotEmpty() && visited.size <= depth * depth) {
            val pos = queue.removeFirst()
            freeSpaces++
            
            for (d in Direction.entries) {
                val next = getNextPos(pos, d)
                if (next !in visited && isValidAIMove(next, ai)) {
                    visited.add(next)
                    queue.add(next)
                }
            }
        }
        
        return freeSpaces
    }
    
    /**
     * Skips the reverse direction and any direction with fewer than 3 reachable cells.
     * sortedByDescending is stable, so equal counts keep Direction.entries order.
     */
    private fun getSafeDirections(head: Point, ai: AISnake): List<Pair<Direction, Int>> {
        val safeDirs = mutableListOf<Pair<Direction, Int>>()
        
        for (dir in Direction.entries) {
            if (dir != Direction.getOpposite(ai.direction)) {
                val nextPos = getNextPos(head, dir)
                if (isSafeAIMove(nextPos, ai)) {
                    val freeSpaces = evaluateDirectionSafety(head, dir, ai, 5)
                    // 只添加有足够空间的方向（避免走死胡同）
                    if (freeSpaces >= 3) {
                        safeDirs.add(Pair(dir, freeSpaces))
                    }
                }
            }
        }
        
        // 按安全空间从大到小排序，优先选择空间大的方向
        return safeDirs.sortedByDescending { it.second }
    }
    
    /**
     * Each addFood call picks an element not yet present, so three successful calls give one food
     * of each element.
     */
    private fun initFoods() {
        foods.clear()
        // 初始化3个食物
        repeat(3) { addFood() }
    }
    
    private fun addFood(): Food? {
        // At most 3 foods, one per element. This returns null when full, when no game is running
        // or when 100 random placements all collide.
        if (foods.size >= 3 || gameStatus != GameStatus.PLAYING) return null
        
        val elements = listOf(Element.FIRE, Element.GRASS, Element.WATER)
        // 每个元素食物只能有一个
        val existingElements = foods.map { it.element }.toSet()
        val availableElements = elements.filter { it !in existingElements }
        if (availableElements.isEmpty()) return null
        
        // Chooses randomly among the elements not yet on the board.
        val elem = availableElements.random()
        val food = generateFood(elem) ?: return null
        foods.add(food)
        startFoodTimer(food)
        return food
    }
    
    /**
     * Tries up to 100 random cells for a 1×1 food at growth stage 0. It returns null when every
     * try lands on a snake or a food, which leaves that element missing until the next refill.
     */
    private fun generateFood(element: Element): Food? {
        var attempts = 0
        while (attempts < 100) {
            val x = Random.nextInt(gridWidth)
            val y = Random.nextInt(gridHeight)
            val foodSize = 1
            
            if (!isFoodOnSnake(x, y, foodSize) && !isFoodOverlap(x, y, foodSize)) {
                return Food(x, y, element, foodSize, 0)
            }
            attempts++
        }
        return null
    }
    
    /**
     * Checks every cell of the size×size square against the player and all AIs, dead ones
     * included.
     */
    private fun isFoodOnSnake(x: Int, y: Int, size: Int): Boolean {
        for (sx in 0 until size) {
            for (sy in 0 until size) {
                if (snake.any { it.x == x + sx && it.y == y + sy }) return true
                if (aiSnakes.any { ai -> ai.segments.any { it.x == x + sx && it.y == y + sy } }) return true
            }
        }
        return false
    }
    
    /**
     * Treats cells as half-open ranges [x, x+size). For example, a size-2 food at (2,2) covers
     * columns 2 and 3, so a new food at (4,2) does not overlap it, because 4 < 4 is false.
     */
    private fun isFoodOverlap(x: Int, y: Int, size: Int): Boolean {
        return foods.any { other ->
            x + size > other.x && x < other.x + other.size &&
            y + size > other.y && y < other.y + other.size
        }
    }
    
    /**
     * The first growth comes 5 s after the food spawns.
     */
    private fun startFoodTimer(food: Food) {
        val timer = object : Runnable {
            override fun run() {
                if (gameStatus == GameStatus.PLAYING && !isPaused) {
                    growFood(food)
                }
                // The timer re-posts itself every 5 s, even while paused or over, until its food
                // is removed.
                if (food in foods) handler.postDelayed(this, 5000)
            }
        }
        foodTimers[food] = timer
        handler.postDelayed(timer, 5000)
    }
    
    /**
     * After n growths the size is n+1, with no upper limit in this method. A square that would
     * cross the right or bottom edge is shifted back inside. For example, on a 20-wide grid, x=18
     * at size 3 becomes 17. Growth does not check snakes, so a food can spread under bodies.
     */
    private fun growFood(food: Food) {
        if (food !in foods) return
        val oldSize = food.size
        food.growCount++
        food.size = food.growCount + 1 // 生成时size=1，每5秒+1
        
        // 确保食物不超出边界
        if (food.x + food.size > gridWidth) {
            food.x = gridWidth - food.size
        }
        if (food.y + food.size > gridHeight) {
            food.y = gridHeight - food.size
        }
        
        showTip("${getElementName(food.element)}果变${food.size}×${food.size}！")
        
        // 食物变大到4x4时，触发短评
        if (food.size >= 4 && oldSize < 4) {
            onCommentary?.invoke(CommentaryType.FOOD_GROW, food)
        }
        
        // 检查食物重叠
        checkFoodOverlap()
        drawGame()
    }
    
    /**
     * Pairs are collected before anything is removed, so the indices stay valid. When one food's
     * element counters the other's, the countered food (the second argument to isCounterOf) is
     * removed and replaced at once, without scoring. Overlapping foods where neither counters the
     * other both stay.
     */
    private fun checkFoodOverlap() {
        val overlapping = mutableListOf<Pair<Food, Food>>()
        val size = foods.size
        for (i in 0 until size) {
            for (j in i + 1 until size) {
                val f1 = foods[i]
                val f2 = foods[j]
                if (f1.x + f1.size > f2.x && f1.x < f2.x + f2.size &&
                    f1.y + f1.size > f2.y && f1.y < f2.y + f2.size) {
                    overlapping.add(Pair(f1, f2))
                }
            }
        }
        
        val toRemove = mutableListOf<Food>()
        for ((f1, f2) in overlapping) {
            if (Element.isCounterOf(f1.element, f2.element)) {
                toRemove.add(f2)
            } else if (Element.isCounterOf(f2.element, f1.element)) {
                toRemove.add(f1)
            }
        }
        
        for (food in toRemove) {
            // A food can appear in more than one pair, so a food already removed is skipped.
            if (food in foods) {
                // 克制食物：消失不计分
                onCommentary?.invoke(CommentaryType.FOOD_COUNTERED, food)
                removeFood(food)
                addFood() // 立即补充
            }
        }
    }
    
    /**
     * Cancels the pending growth post. The timer's own membership check would also stop it at its
     * next run.
     */
    private fun removeFood(food: Food) {
        foodTimers[food]?.let { handler.removeCallbacks(it) }
        foodTimers.remove(food)
        foods.remove(food)
    }
    
    /**
     * Cancels growth timers only. The foods stay in the list until foods.clear() in initFoods or
     * resetGame.
     */
    private fun stopAllFoodTimers() {
        foodTimers.values.forEach { handler.removeCallbacks(it) }
        foodTimers.clear()
    }

    /**
     * The player's tick. While the player is dead, it keeps rescheduling so the UI shows length 0,
     * and it ends the game once every AI is dead. While alive, the checks run in order: wall,
     * self, AI bodies (near-miss commentary included), then movement and eating.
     */
    private fun update() {
        if (isUpdating) return
        isUpdating = true
        Log.d(TAG, "update: 开始执行")
        try {
            if (isPlayerDead) {
                val allAIDead = aiSnakes.all { it.isDead }
                if (allAIDead) {
                    calculateRankings()
                } else {
                    onGameUpdate?.invoke(score, 0)
                    drawGame()
                    scheduleNextUpdate()
                }
                return
            }
            
            direction = nextDirection
            val head = snake[0]
            val newHead = when (direction) {
                Direction.UP -> Point(head.x, head.y - 1)
                Direction.DOWN -> Point(head.x, head.y + 1)
                Direction.LEFT -> Point(head.x - 1, head.y)
                Direction.RIGHT -> Point(head.x + 1, head.y)
            }
            
            // 检查撞墙
            if (newHead.x < 0 || newHead.x >= gridWidth || newHead.y < 0 || newHead.y >= gridHeight) {
                onCommentary?.invoke(CommentaryType.PLAYER_DEATH, "wall")
                handlePlayerDeath()
                return
            }
            
            // 检查撞自己
            for (i in 0 until snake.size - 1) {
                if (snake[i].x == newHead.x && snake[i].y == newHead.y) {
                    onCommentary?.invoke(CommentaryType.PLAYER_DEATH, "self")
                    handlePlayerDeath()
                    return
                }
            }
            
            // 检查撞AI（只有AI模式才检查）
            if (gameMode == GameMode.AI) {
                // Dead AIs' segments are checked as well, so their remains kill the player.
                for (ai in aiSnakes) {
                    for (segment in ai.segments) {
                        if (segment.x == newHead.x && segment.y == newHead.y) {
                            // 触发玩家撞AI身亡的短评
                            onCommentary?.invoke(CommentaryType.PLAYER_DEATH, "${ai.name}(${ai.id})")
                            handlePlayerDeath()
                            return
                        }
                    }
                    // 检查是否可能撞到AI蛇头（近身接触）
                    val aiHead = ai.segments.firstOrNull()
                    aiHead?.let {
                        val dx = abs(newHead.x - it.x)
                        val dy = abs(newHead.y - it.y)
                        if (dx == 1 && dy == 0 || dx == 0 && dy == 1) {
                            // 触发近身短评
                            onCommentary?.invoke(CommentaryType.NEAR_MISS, ai.id)
                        }
                    }
                }
            }
            
            // 移动
            snake.add(0, newHead)
            
            // 检查吃食物
            val foodIndex = foods.indexOfFirst { food ->
                newHead.x >= food.x && newHead.x < food.x + food.size &&
                newHead.y >= food.y && newHead.y < food.y + food.size
            }
            
            // On eating, the tail is kept, which gives one cell of growth before handleEatFood
            // adds more.
            if (foodIndex != -1) {
                val food = foods[foodIndex]
                // 吃到食物，触发短评
                onCommentary?.invoke(CommentaryType.PLAYER_EAT_FOOD, food)
                handleEatFood(food, foodIndex)
            } else {
                // 没吃到食物，移除尾巴
                snake.removeAt(snake.size - 1)
            }
            
            onGameUpdate?.invoke(score, snake.size)
            onAIScoresUpdate?.invoke(getAIScores())
            drawGame()
            scheduleNextUpdate()
        } finally {
            isUpdating = false
        }
    }
    
    /**
     * Delays by the current baseSpeed, so speed changes apply from the next tick. Nothing is
     * posted after the status leaves PLAYING.
     */
    private fun scheduleNextUpdate() {
        if (isSchedulingNext || gameStatus != GameStatus.PLAYING) return
        isSchedulingNext = true
        try {
            gameTimer?.let { handler.postDelayed(it, baseSpeed.toLong()) }
        } finally {
            isSchedulingNext = false
        }
    }
    
    /**
     * The body stays on the board and still blocks AIs. With AIs alive, the tick chain continues
     * in update's dead branch. In SOLO mode, or with every AI dead, rankings are computed at once.
     */
    private fun handlePlayerDeath() {
        isPlayerDead = true
        playPlayerDeadSound()
        
        // 检查是否有AI存活，如果有则继续游戏
        val aliveAI = aiSnakes.any { !it.isDead }
        if (aliveAI) {
            // 只是显示失败提示，不跳转，等待AI比赛结束
            showTip("你已阵亡，等待比赛结束...")
            onGameUpdate?.invoke(score, 0)
            onAIScoresUpdate?.invoke(getAIScores())
            drawGame()
            scheduleNextUpdate()
        } else {
            // 没有AI或AI已全部死亡，直接计算排名
            calculateRankings()
        }
    }
    
    /**
     * Called after an AI dies. The game ends here only when the player is already dead and no AI
     * is alive.
     */
    private fun checkGameEnd() {
        // AI死亡后检查是否结束游戏
        if (isPlayerDead) {
            val allAIDead = aiSnakes.all { it.isDead }
            if (allAIDead) {
                calculateRankings()
            }
        }
    }
    
    /**
     * Timers are stopped before the status becomes OVER, so no tick runs after the result. Entries
     * sort by score, then length, both descending. For example, player 120/8, AI A 120/10 and AI B
     * 200/5 sort as B, A, player, so the player's rank is 3. Identical names take the rank of the
     * first matching entry.
     */
    private fun calculateRankings() {
        stopGame()
        stopAllFoodTimers()
        gameStatus = GameStatus.OVER
        
        val allPlayers = mutableListOf<Pair<String, Pair<Int, Int>>>()
        allPlayers.add(Pair(playerName, Pair(score, snake.size)))
        
        for (ai in aiSnakes) {
            allPlayers.add(Pair(ai.name, Pair(ai.score, ai.segments.size)))
        }
        
        val sorted = allPlayers.sortedWith(compareByDescending<Pair<String, Pair<Int, Int>>> { it.second.first }
            .thenByDescending { it.second.second })
        val rank = sorted.indexOfFirst { it.first == playerName } + 1
        
        val aiResults = mutableListOf<AIResult>()
        for (ai in aiSnakes) {
            val aiRank = sorted.indexOfFirst { it.first == ai.name } + 1
            aiResults.add(AIResult(ai.id, aiRank, ai.score, ai.segments.size, ai.name))
        }
        
        val result = RankingResult(rank, score, snake.size, aiSnakes.size + 1, playerName, aiResults)
        onCommentary?.invoke(CommentaryType.GAME_OVER, result)
        onGameOver?.invoke(result)
    }
    
    /**
     * Scoring for AIs: its own element gives scoreMultiplier×10 and one more segment. A food its
     * element counters gives scoreMultiplier×20 + min(growCount×5, 50)×scoreMultiplier and two
     * more segments. For example, multiplier 2 and growCount 3 give 40 + 30 = 70. Any other food
     * kills the AI, and the food is consumed.
     */
    private fun handleAIEatFood(ai: AISnake) {
        val head = ai.segments[0]
        val foodIndex = foods.indexOfFirst { food ->
            head.x >= food.x && head.x < food.x + food.size &&
            head.y >= food.y && head.y < food.y + food.size
        }
        
        if (foodIndex != -1) {
            Log.d(TAG, "handleAIEatFood: ${ai.name}(${ai.id}) 吃到了食物!")
            val food = foods[foodIndex]
            // 触发短评
            onCommentary?.invoke(CommentaryType.AI_EAT_FOOD, Pair(ai.id, food))
            
            if (Element.isCounterOf(ai.element, food.element) || food.element == ai.element) {
                removeFood(food)
                var scoreAdd = 0
                // AI身长改变规则：同属性+1节，克制属性+2节
                var lengthAdd = 0
                
                if (food.element == ai.element) {
                    scoreAdd = scoreMultiplier * 10
                    lengthAdd = 1  // 同属性食物，+1节身长
                } else if (Element.isCounterOf(ai.element, food.element)) {
                    val baseScore = scoreMultiplier * 20
                    val growthBonus = min(food.growCount * 5, 50)
                    scoreAdd = baseScore + growthBonus * scoreMultiplier
                    lengthAdd = 2  // 克制属性食物，+2节身长
                }
                
                ai.score += scoreAdd
                if (lengthAdd > 0) {
                    // 每次移动都会移除1个尾巴，所以补上lengthAdd个段
                    for (i in 0 until lengthAdd) {
                        // Copies of the last segment are added because updateAISnake removes one
                        // tail cell right after this call.
                        ai.segments.add(Point(ai.segments.last().x, ai.segments.last().y))
                    }
                }
                
                onAIScoresUpdate?.invoke(getAliveAIScores())
                // The refill is deferred 100 ms. If the game has ended by then, addFood returns
                // null.
                handler.postDelayed({ addFood() }, 100)
            } else {
                removeFood(food)
                ai.isDead = true
                showTip("${ai.name}中毒身亡！")
                playAIDeadSound()
                onCommentary?.invoke(CommentaryType.AI_DEATH, Pair(ai.id, "poison_${food.element}"))
                onAIScoresUpdate?.invoke(getAIScores())
                drawGame()
                checkGameEnd()
                handler.postDelayed({ addFood() }, 100)
            }
        }
    }

    /**
     * Scoring for the player: its own element gives 10 + min(growCount×5, 50); a food its element
     * counters gives double that. For example, growCount 3 gives 25 or 50, and growCount 10 or
     * more gives 60 or 120. Any other food kills the player.
     */
    private fun handleEatFood(food: Food, foodIndex: Int) {
        Log.d(TAG, "handleEatFood: 玩家吃到了食物!")
        if (Element.isCounterOf(element, food.element) || food.element == element) {
            var scoreAdd = 0
            var lengthAdd = 0
            var message = ""
            
            if (food.element == element) {
                // 同属性食物：+1节身长，分数=10+生成阶段分
                val stageBonus = min(food.growCount * 5, 50)
                scoreAdd = 10 + stageBonus
                lengthAdd = 1  // 同属性食物，+1节身长
                message = "+1节 +${scoreAdd} 分"
            } else if (Element.isCounterOf(element, food.element)) {
                // 克制食物：+2节身长，分数=翻倍
                val stageBonus = min(food.growCount * 5, 50)
                scoreAdd = (10 + stageBonus) * 2  // 分数翻倍
                lengthAdd = 2  // 克制食物，+2节身长
                message = "+2节 +${scoreAdd} 分"
            }
            
            score += scoreAdd
            if (lengthAdd > 0) {
                // Only lengthAdd − 1 copies are needed because update skipped the tail removal.
                // For example, length 5 eating a countered food goes 6, then 7.
                for (i in 0 until lengthAdd - 1) {
                    snake.add(Point(snake.last().x, snake.last().y))
                }
            }
            removeFood(food)
            showTip(message)
            // 播放吃食物音效
            playEatSound()
            updateGameSpeed()
            // The refill and redraw are deferred 100 ms. addFood does nothing if the game is no
            // longer PLAYING.
            handler.postDelayed({
                addFood()
                drawGame()
            }, 100)
        } else {
            // 毒药：直接不计分直接死
            removeFood(food)
            showTip("中毒身亡！")
            // 玩家身亡，触发短评
            onCommentary?.invoke(CommentaryType.PLAYER_DEATH, "poison_${food.element}")
            handlePlayerDeath()
            handler.postDelayed({ addFood() }, 100)
        }
    }

    /**
     * The interval falls linearly with length, from difficulty.speed at length 3 to
     * difficulty.minSpeed at length 100, and is clamped there. For example, speed 200 and minSpeed
     * 80 give 200 − 47×120/97 ≈ 141.86, which toInt truncates to 141, at length 50.
     */
    private fun getSpeedByLength(length: Int): Int {
        // 速度随身长逐渐变快，直到达到100节时达到最小间隔（最快）
        val startSpeed = difficulty.speed
        val minSpeed = difficulty.minSpeed
        val targetLength = 100
        
        // 计算速度变化率：从startSpeed到minSpeed，在100节内完成
        val speedRange = startSpeed - minSpeed
        val speedPerLength = speedRange.toFloat() / (targetLength - 3)
        val speed = (startSpeed - (length - 3) * speedPerLength).toInt()
        
        // 确保速度不会低于最小值
        return speed.coerceAtLeast(minSpeed)
    }

    /**
     * The new interval is picked up when scheduleNextUpdate posts the next tick.
     */
    private fun updateGameSpeed() {
        val newSpeed = getSpeedByLength(snake.size)
        if (newSpeed != baseSpeed) {
            baseSpeed = newSpeed
            // 速度变化时不需要重置timer，因为会由scheduleNextUpdate处理
        }
    }

    private fun showTip(text: String) {
        onTip?.invoke(text)
    }

    /**
     * Works only while the player is dead and AIs are still playing. It ends the game at once with
     * the current scores.
     */
    fun surrenderGame() {
        if (gameStatus == GameStatus.PLAYING && isPlayerDead) {
            isSurrendered = true
            calculateRankings()
        }
    }

    /**
     * Returns the game to READY with new snakes. The next touch or startGame begins play.
     */
    fun retryGame() {
        resetGame()
    }

    /**
     * DOWN records the drag origin and starts a READY game. MOVE measures from that origin along
     * the dominant axis, against 0.8 of a cell. For example, cellSize 50 gives 40 px, and a drag
     * of (45, −10) turns RIGHT. The origin is not reset after a turn, so a longer drag keeps
     * asking for the same direction, which setDirection ignores.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = event.x
                touchStartY = event.y
                touchStartTime = System.currentTimeMillis()
                if (gameStatus == GameStatus.READY) {
                    startGame()
                } else if (gameStatus == GameStatus.OVER) {
                    // 游戏结束状态下，触摸不执行任何操作
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (gameStatus == GameStatus.PLAYING && !isPaused) {
                    val dx = event.x - touchStartX
                    val dy = event.y - touchStartY
                    val threshold = cellSize * 0.8f
                    
                    if (abs(dx) > abs(dy)) {
                        if (dx > threshold) setDirection(Direction.RIGHT)
                        else if (dx < -threshold) setDirection(Direction.LEFT)
                    } else {
                        if (dy > threshold) setDirection(Direction.DOWN)
                        else if (dy < -threshold) setDirection(Direction.UP)
                    }
                }
                return true
            }
        }
        // Any other action falls through to the View default.
        return super.onTouchEvent(event)
    }

    /**
     * invalidate only schedules onDraw. Nothing is scheduled before the view has a size.
     */
    private fun drawGame() {
        if (width == 0 || height == 0) return
        invalidate()
    }
    
    /**
     * Paints from the top-left corner in layers: background, grid lines (gridWidth+1 vertical and
     * gridHeight+1 horizontal), border, foods, the player, then AIs on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!::snake.isInitialized) return
        if (cellSize < 16) return
        
        val w = gridWidth * cellSize
        val h = gridHeight * cellSize
        
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bgPaint)
        
        for (x in 0..gridWidth) {
            canvas.drawLine((x * cellSize).toFloat(), 0f, (x * cellSize).toFloat(), h.toFloat(), gridPaint)
        }
        for (y in 0..gridHeight) {
            canvas.drawLine(0f, (y * cellSize).toFloat(), w.toFloat(), (y * cellSize).toFloat(), gridPaint)
        }
        
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), borderPaint)
        
        for (food in foods) {
            val color = food.element.color
            foodPaint.color = color
            val fSize = food.size * cellSize
            val fx = food.x * cellSize
            val fy = food.y * cellSize
            rectF.set(fx + 1f, fy + 1f, fx + fSize - 1f, fy + fSize - 1f)
            canvas.drawRect(rectF, foodPaint)
            // A light strip in the top-left of each food square. It is scaled by the square's
            // size, so it grows with the food.
            canvas.drawRect(fx + 3f, fy + 3f, fx + fSize * 0.4f, fy + fSize * 0.3f, highlightPaint)
        }
        
        val color = element.color
        for ((i, segment) in snake.withIndex()) {
            snakePaint.color = color
            // The head is opaque and the body fades toward about half alpha at the tail. For
            // length 4, index 1 gets 223 and index 3 gets 159.
            snakePaint.alpha = if (i == 0) 255 else (255 * (1f - i / snake.size.toFloat() * 0.5f)).toInt()
            rectF.set(segment.x * cellSize + 1f, segment.y * cellSize + 1f, (segment.x + 1) * cellSize - 1f, (segment.y + 1) * cellSize - 1f)
            canvas.drawRect(rectF, snakePaint)

            if (i == 0) {
                val eyeSize = cellSize * 0.15f
                val cx = segment.x * cellSize + cellSize / 2f
                val cy = segment.y * cellSize + cellSize / 2f
                val offset = cellSize * 0.25f
                // Two eyes are drawn on the side of the head facing the current direction.
                when (direction) {
                    Direction.UP -> {
                        canvas.drawCircle(cx - offset, cy - offset, eyeSize, eyePaint)
                        canvas.drawCircle(cx + offset, cy - offset, eyeSize, eyePaint)
                    }
                    Direction.DOWN -> {
                        canvas.drawCircle(cx - offset, cy + offset, eyeSize, eyePaint)
                        canvas.drawCircle(cx + offset, cy + offset, eyeSize, eyePaint)
                    }
                    Direction.LEFT -> {
                        canvas.drawCircle(cx - offset, cy - offset, eyeSize, eyePaint)
                        canvas.drawCircle(cx - offset, cy + offset, eyeSize, eyePaint)
                    }
                    Direction.RIGHT -> {
                        canvas.drawCircle(cx + offset, cy - offset, eyeSize, eyePaint)
                        canvas.drawCircle(cx + offset, cy + offset, eyeSize, eyePaint)
                    }
                }
            }
        }
        
        for (ai in aiSnakes) {
            if (ai.segments.isEmpty()) continue
            var aiColor = ai.element.color
            if (ai.isDead) {
                aiColor = (aiColor and 0x00FFFFFF) or 0x66000000
            }
            for ((i, segment) in ai.segments.withIndex()) {
                snakePaint.color = aiColor
                // Dead AIs fade from 200 at the head to about 140 at the tail. Living AIs use the
                // player's fade from 255 down.
                if (ai.isDead) {
                    snakePaint.alpha = (200 * (1f - i / ai.segments.size.toFloat() * 0.3f)).toInt()
                } else {
                    snakePaint.alpha = (255 * (1f - i / ai.segments.size.toFloat() * 0.5f)).toInt()
                }
                val left = segment.x * cellSize + 1f
                val top = segment.y * cellSize + 1f
                val right = (segment.x + 1) * cellSize - 1f
                val bottom = (segment.y + 1) * cellSize - 1f
                
                rectF.set(left, top, right, bottom)
                canvas.drawRect(rectF, snakePaint)

                if (i == 0) {
                    val eyeSize = cellSize * 0.15f
                    val cx = segment.x * cellSize + cellSize / 2f
                    val cy = segment.y * cellSize + cellSize / 2f
                    val offset = cellSize * 0.25f
                    when (ai.direction) {
                        Direction.UP -> {
                            canvas.drawCircle(cx - offset, cy - offset, eyeSize, aiEyePaint)
                            canvas.drawCircle(cx + offset, cy - offset, eyeSize, aiEyePaint)
                        }
                        Direction.DOWN -> {
                            canvas.drawCircle(cx - offset, cy + offset, eyeSize, aiEyePaint)
                            canvas.drawCircle(cx + offset, cy + offset, eyeSize, aiEyePaint)
                        }
                        Direction.LEFT -> {
                            canvas.drawCircle(cx - offset, cy - offset, eyeSize, aiEyePaint)
                            canvas.drawCircle(cx - offset, cy + offset, eyeSize, aiEyePaint)
                        }
                        Direction.RIGHT -> {
                            canvas.drawCircle(cx + offset, cy - offset, eyeSize, aiEyePaint)
                            canvas.drawCircle(cx + offset, cy + offset, eyeSize, aiEyePaint)
                        }
                    }
                }
            }
        }
    }
    
    private fun getElementName(element: Element): String = when (element) {
        Element.FIRE -> "火"
        Element.GRASS -> "草"
        Element.WATER -> "水"
    }

    /**
     * Only sets the flag. Pending player and AI posts see it and do not reschedule. Food timers
     * keep reposting but skip growth until the game resumes.
     */
    fun pauseGame() {
        isPaused = true
    }

    /**
     * Cancels every post on the handler, including the deferred addFood lambdas, and releases the
     * sound players. A later initGame creates the players again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopGame()
        stopAllFoodTimers()
        handler.removeCallbacksAndMessages(null)
        eatSound?.release()
        eatSound = null
        aiDeadSound?.release()
        aiDeadSound = null
        playerDeadSound?.release()
        playerDeadSound = null
    }
}
