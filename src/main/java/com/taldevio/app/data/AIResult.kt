/*
 * Plain value record of one AI's id, rank, score, length and name.
 */
package com.taldevio.app.data

data class AIResult(
    val id: Int,
    val rank: Int,
    val score: Int,
    val length: Int,
    val name: String = ""
)
