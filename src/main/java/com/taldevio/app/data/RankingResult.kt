/*
 * Holds a player's finishing rank and stats alongside each AI's results.
 */
package com.taldevio.app.data

data class RankingResult(
    val playerRank: Int,
    val playerScore: Int,
    val playerLength: Int,
    val snakeCount: Int,
    val playerName: String = "玩家",
    val aiResults: List<AIResult>
)
