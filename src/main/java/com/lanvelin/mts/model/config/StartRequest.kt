/*
 * Holds the parameters for a start request and checks them.
 */
package com.lanvelin.mts.model.config

import java.io.Serializable

/**
 * Data class holding the parameters of a start request.
 */
data class StartRequest(
    var dispatchID: String,
    var mtsTrackId: String,
    var resetSequence: Boolean?,
    var accessToken: String,
    var expiryTime: Long
) : Serializable {
    /**
     * Returns false if any string field is blank, resetSequence is null or expiryTime is exactly
     * 0; a negative expiryTime still passes.
     */
    fun checkForFields() = !(accessToken.isEmpty() || accessToken.isBlank() || dispatchID.isEmpty() || dispatchID.isBlank()|| mtsTrackId.isEmpty() || mtsTrackId.isBlank() || resetSequence==null || expiryTime==0L)
}
