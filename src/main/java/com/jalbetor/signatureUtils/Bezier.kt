/*
 * Approximates the arc length of a cubic Bezier curve from its four TimedPoint fields. length
 * samples the curve at evenly spaced parameter values and adds up the straight-line distances
 * between consecutive samples, and point evaluates one axis of the curve polynomial at each
 * sample.
 */
package com.jalbetor.signatureUtils

import kotlin.math.sqrt

class Bezier(
    var startPoint: TimedPoint,
    var control1: TimedPoint,
    var control2: TimedPoint,
    var endPoint: TimedPoint
) {

    fun length(): Float {
        var length = 0.0
        var previousX = 0.0
        var previousY = 0.0
        // Ten steps give eleven samples (t = 0, 0.1, … 1.0) and ten chords. If all four points
        // equal (2,3), every chord is 0 and the result is 0.
        val step = 10

        (0..step).forEach { i ->
            val (x, y) = (i.toFloat() / step).let { t ->
                point(t, startPoint.x, control1.x, control2.x, endPoint.x) to
                    point(t, startPoint.y, control1.y, control2.y, endPoint.y)
            }
            // The first sample has no predecessor, so the (0,0) starting values never enter the
            // sum.
            if (i > 0) {
                val dx: Double = x - previousX
                val dy: Double = y - previousY
                length += sqrt(dx * dx + dy * dy)
            }
            previousX = x
            previousY = y
        }

        return length.toFloat()
    }

    private fun point(
        t: Float,
        start: Float,
        c1: Float,
        c2: Float,
        end: Float
    ): Double {
        // Cubic Bezier polynomial evaluated at t
        return start * (1.0 - t) * (1.0 - t) * (1.0 - t) +
            3.0 * c1 * (1.0 - t) * (1.0 - t) * t +
            3.0 * c2 * (1.0 - t) * t * t +
            end * t * t * t
    }

}
