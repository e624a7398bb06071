/*
 * A record of one game: the score, the difficulty and element kept as plain strings, and a Long
 * timestamp.
 */
package com.taldevio.app.data

data class GameHistory(
    val score: Int,
    val difficulty: String,
    val element: String,
    val timestamp: Long
)
