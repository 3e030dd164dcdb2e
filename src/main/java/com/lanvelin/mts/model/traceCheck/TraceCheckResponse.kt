/*
 * Gson model of a trace-check reply: the missing-sequence data plus optional error and request
 * details, each null when its key is absent.
 */
package com.lanvelin.mts.model.traceCheck

import com.google.gson.annotations.SerializedName
import com.lanvelin.mts.model.registration.Error
import com.lanvelin.mts.model.registration.Request

data class TraceCheckResponse (
    @SerializedName("data")
    val traceCheckData: TraceCheckData?,
    val error : Error?,
    val request : Request?
)
