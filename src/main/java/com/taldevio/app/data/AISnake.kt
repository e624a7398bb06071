/*
 * Holds the mutable state of one computer-controlled snake: body points, current and queued
 * direction, element, score, speed and update flags. The companion supplies names, where
 * generateName maps the element to one of three fixed lists and draws from it at random.
 */
package com.taldevio.app.data

import kotlin.random.Random

data class AISnake(
    val id: Int,
    val segments: MutableList<Point> = mutableListOf(),
    var direction: Direction = Direction.RIGHT,
    var nextDirection: Direction = Direction.RIGHT,
    val element: Element = Element.GRASS,
    var isDead: Boolean = false,
    var score: Int = 0,
    var baseSpeed: Int = 200,  // 基础速度
    var isUpdating: Boolean = false,  // 是否正在更新
    var isSchedulingNext: Boolean = false,  // 是否已调度下一次更新
    var name: String = ""  // AI蛇名字
) {
    companion object {
        // AI蛇名称库 - 按属性分类
        private val fireNames = listOf(
            "烈焰", "红莲", "火龙", "炎爪", "炽羽", "焚风",
            "星火", "烽火", "焰心", "火凤", "燎原", "炎魔",
            "烈龙", "赤焰", "火羽", "炎皇"
        )
        
        private val grassNames = listOf(
            "青藤", "绿茵", "草莽", "藤蔓", "翠竹", "青蛇",
            "木灵", "芳草", "藤妖", "翠影", "草木", "青芒",
            "藤精", "绿鳞", "芳菲", "木龙"
        )
        
        private val waterNames = listOf(
            "碧波", "水龙", "蓝潮", "寒泉", "海魂", "渊流",
            "清涟", "水蛇", "沧澜", "碧鳞", "水灵", "寒蛟",
            "幽泉", "蓝鳞", "潮汐", "水皇"
        )
        
        fun getNamesByElement(element: Element): List<String> {
            return when (element) {
                Element.FIRE -> fireNames
                Element.GRASS -> grassNames
                Element.WATER -> waterNames
            }
        }
        
        /**
         * Each list has 16 names, so any given name comes up 1 time in 16. Nothing records names
         * already handed out, so two snakes of the same element can share one.
         */
        fun generateName(element: Element): String {
            val names = getNamesByElement(element)
            return names.random(Random.Default)
        }
    }
}
