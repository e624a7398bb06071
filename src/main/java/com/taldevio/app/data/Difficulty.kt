/*
 * Three fixed difficulty levels; each harder level has lower speed values and a higher score
 * multiplier.
 */
package com.taldevio.app.data

enum class Difficulty(val displayName: String, val speed: Int, val minSpeed: Int, val scoreMultiplier: Int) {
    EASY("简单", 300, 70, 1),
    NORMAL("普通", 200, 50, 2),
    HARD("困难", 120, 30, 3)
}
