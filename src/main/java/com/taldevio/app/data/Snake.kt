/*
 * Mutable snake state: body segments, current direction and a separately queued next direction.
 */
package com.taldevio.app.data

data class Snake(
    val segments: MutableList<Point> = mutableListOf(),
    var direction: Direction = Direction.RIGHT,
    var nextDirection: Direction = Direction.RIGHT,
    val element: Element = Element.FIRE
)
