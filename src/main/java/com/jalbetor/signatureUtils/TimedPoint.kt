/*
 * Pairs a 2D position with the wall-clock milliseconds at its creation, so that speed between two
 * points is derived as distance over elapsed time.
 */
package com.jalbetor.signatureUtils

import kotlin.math.pow
import kotlin.math.sqrt

class TimedPoint(val x: Float, val y: Float) {
    private val timestamp: Long

    init {
        timestamp = System.currentTimeMillis()
    }

    fun velocityFrom(start: TimedPoint): Float {
        val velocity = distanceTo(start) / (timestamp - start.timestamp)
        // Only NaN, which comes from zero distance over zero elapsed milliseconds, is mapped to 0.
        return if (velocity.isNaN()) 0f else velocity
    }

    private fun distanceTo(point: TimedPoint): Float {
        return sqrt(((point.x - x).toDouble().pow(2.0) + (point.y - y).toDouble().pow(2.0))).toFloat()
    }
}
