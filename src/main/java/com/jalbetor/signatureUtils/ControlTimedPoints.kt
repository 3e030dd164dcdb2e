/*
 * Holds a curve segment's two control points as one mutable data value.
 */
package com.jalbetor.signatureUtils

data class ControlTimedPoints(var c1: TimedPoint, var c2: TimedPoint)
