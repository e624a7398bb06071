package com.taldevio.app.data

/**
 * A grid cell; compared by value, so Points can be kept in sets and matched against each other.
 */
data class Point(val x: Int, val y: Int)
