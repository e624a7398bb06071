/*
 * Keeps the player name, saved names, one high score with its holder, a newest-first game history
 * and one leaderboard per snake count in a single private SharedPreferences file. Lists pass
 * through readList and writeList as Gson JSON. Each add reads the stored list, builds a new one
 * and writes it all back with apply.
 */
package com.taldevio.app.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taldevio.app.data.GameHistory
import com.taldevio.app.data.LeaderboardEntry

/**
 * Local storage over SharedPreferences; lists and entries are kept as JSON with Gson.
 */
object StorageUtil {

    private const val PREFS_NAME = "snake_game"
    private const val KEY_PLAYER_NAME = "player_name"
    private const val KEY_SAVED_NAMES = "saved_names"
    private const val KEY_HIGH_SCORE = "high_score"
    private const val KEY_HIGH_SCORE_NAME = "high_score_name"
    private const val KEY_GAME_HISTORY = "game_history"
    /**
     * A prefix: the snake count is appended, so the board for 4 snakes is kept under leaderboard_4
     * and boards never mix.
     */
    private const val KEY_LEADERBOARD = "leaderboard_"
    private const val DEFAULT_NAME = "玩家"

    private val gson = Gson()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Empty when the key is absent or when Gson yields null. The TypeToken keeps the element type
     * that generic erasure would drop.
     */
    private fun <T> readList(context: Context, key: String, type: TypeToken<List<T>>): List<T> {
        val json = prefs(context).getString(key, null) ?: return emptyList()
        return gson.fromJson(json, type.type) ?: emptyList()
    }

    private fun writeList(context: Context, key: String, list: List<Any>) {
        prefs(context).edit().putString(key, gson.toJson(list)).apply()
    }

    fun getPlayerName(context: Context): String =
        prefs(context).getString(KEY_PLAYER_NAME, DEFAULT_NAME) ?: DEFAULT_NAME

    fun setPlayerName(context: Context, name: String) {
        prefs(context).edit().putString(KEY_PLAYER_NAME, name).apply()
    }

    /** Names in the order they were first added. */
    fun getSavedNames(context: Context): List<String> =
        readList(context, KEY_SAVED_NAMES, object : TypeToken<List<String>>() {})

    /**
     * Exact match, so a name differing only in case or spaces is stored again. New names go last,
     * which keeps first-added order.
     */
    fun addSavedName(context: Context, name: String) {
        val names = getSavedNames(context)
        if (name !in names) writeList(context, KEY_SAVED_NAMES, names + name)
    }

    fun getHighScore(context: Context): Int = prefs(context).getInt(KEY_HIGH_SCORE, 0)

    fun getHighScoreName(context: Context): String =
        prefs(context).getString(KEY_HIGH_SCORE_NAME, DEFAULT_NAME) ?: DEFAULT_NAME

    /** Stores the score and its player only when the score beats the stored one. */
    fun updateHighScore(context: Context, score: Int, name: String) {
        // Strictly greater: with 60 stored, another 60 keeps the earlier holder.
        if (score > getHighScore(context)) {
            prefs(context).edit().putInt(KEY_HIGH_SCORE, score).putString(KEY_HIGH_SCORE_NAME, name).apply()
        }
    }

    /**
     * Prepending keeps the stored list newest first.
     */
    fun addGameHistory(context: Context, score: Int, difficulty: String, element: String) {
        val records = readList(context, KEY_GAME_HISTORY, object : TypeToken<List<GameHistory>>() {})
        writeList(context, KEY_GAME_HISTORY, listOf(GameHistory(score, difficulty, element, System.currentTimeMillis())) + records)
    }

    /** Records newest first, as loosely typed maps: Gson reads their numbers as Double. */
    fun getGameHistory(context: Context): List<Map<String, Any>> =
        readList(context, KEY_GAME_HISTORY, object : TypeToken<List<Map<String, Any>>>() {})

    /**
     * Removes only the history; the high score and its holder stay.
     */
    fun clearGameHistory(context: Context) {
        prefs(context).edit().remove(KEY_GAME_HISTORY).apply()
    }

    /** Each snake count has its own board. */
    fun addToLeaderboard(context: Context, entry: LeaderboardEntry) {
        // The board is read best-first, so the stored list ends with the new entry out of order
        // until the next read sorts it. Nothing caps its length.
        writeList(context, KEY_LEADERBOARD + entry.snakeCount, getLeaderboard(context, entry.snakeCount) + entry)
    }

    /** The board of that snake count, best score first. */
    fun getLeaderboard(context: Context, snakeCount: Int): List<LeaderboardEntry> =
        readList(context, KEY_LEADERBOARD + snakeCount, object : TypeToken<List<LeaderboardEntry>>() {})
            .sortedByDescending { it.score }

    fun clearLeaderboard(context: Context, snakeCount: Int) {
        prefs(context).edit().remove(KEY_LEADERBOARD + snakeCount).apply()
    }
}
