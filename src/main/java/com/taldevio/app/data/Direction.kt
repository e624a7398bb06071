/*
 * Four movement directions, where getOpposite maps each one to its reverse; for example, LEFT
 * gives RIGHT.
 */
package com.taldevio.app.data

enum class Direction {
    UP, DOWN, LEFT, RIGHT;
    
    companion object {
        fun getOpposite(dir: Direction): Direction = when (dir) {
            UP -> DOWN
            DOWN -> UP
            LEFT -> RIGHT
            RIGHT -> LEFT
        }
    }
}
