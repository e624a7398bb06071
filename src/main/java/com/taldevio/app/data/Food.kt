/*
 * A mutable food item with an x/y position, an element, a size starting at 1 and a grow count
 * starting at 0.
 */
package com.taldevio.app.data

data class Food(
    var x: Int,
    var y: Int,
    val element: Element,
    var size: Int = 1,
    var growCount: Int = 0
)
