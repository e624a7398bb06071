package com.taldevio.app.data

/**
 * SOLO is single player; AI adds computer-controlled snakes.
 */
enum class GameMode {
    SOLO,    // 单人模式
    AI       // 人机对战模式
}
