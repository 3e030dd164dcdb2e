/*
 * Gson fills apiData from the JSON key "data"; error and request keep their names.
 */
package com.lanvelin.mts.model.registration

import com.google.gson.annotations.SerializedName

data class MTSBackendResponse(
  @SerializedName("data")
  val apiData: ApiData?,
  val error: Error?,
  val request: Request?
)
