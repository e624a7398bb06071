/*
 * Three elements, each with a display name and two opaque colour ints, form a closed cycle in
 * which every element counters exactly one other. isCounterOf checks against getCounter, so
 * isCounterOf(WATER, FIRE) is true, isCounterOf(FIRE, WATER) is false, and no element counters
 * itself.
 */
package com.taldevio.app.data

enum class Element(val displayName: String, val color: Int, val gradientColor: Int) {
    FIRE("火", 0xFFFF6B6B.toInt(), 0xFFFF4757.toInt()),    // 红色系
    GRASS("草", 0xFF2ED573.toInt(), 0xFF7BED9F.toInt()),   // 绿色系
    WATER("水", 0xFF70A1FF.toInt(), 0xFF5352ED.toInt());   // 蓝色系
    
    companion object {
        // 相克关系：水克火，火克草，草克水
        fun getCounter(element: Element): Element = when (element) {
            WATER -> FIRE      // 水克火
            FIRE -> GRASS      // 火克草
            GRASS -> WATER     // 草克水
        }
        
        // 判断 attacker 是否克制 target
        fun isCounterOf(attacker: Element, target: Element): Boolean {
            return getCounter(attacker) == target
        }
    }
}
