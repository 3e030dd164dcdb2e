/*
 * Holds a timestamped distance reading plus optional meta text, empty by default.
 */
package com.lanvelin.mts.model

data class DistanceUpdatePayload(var timestamp: Long, var distance: Float, var meta: String? = "")
