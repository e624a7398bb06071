/*
 * Holds one leaderboard record; snakeCount defaults to one when omitted.
 */
package com.taldevio.app.data

data class LeaderboardEntry(
    val name: String,
    val score: Int,
    val length: Int,
    val difficulty: String,
    val element: String,
    val date: String,
    val snakeCount: Int = 1
)
