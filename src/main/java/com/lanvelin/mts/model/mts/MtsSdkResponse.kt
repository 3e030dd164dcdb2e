/*
 * Holds a success flag with message and description text.
 */
package com.lanvelin.mts.model.mts

data class MtsSdkResponse(
  val success: Boolean,
  val message: String,
  val description: String
)
