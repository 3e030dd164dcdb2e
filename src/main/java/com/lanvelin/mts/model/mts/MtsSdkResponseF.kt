/*
 * Holds error, error description and code strings, all declared non-null.
 */
package com.lanvelin.mts.model.mts

data class MtsSdkResponseF(
  val error: String,
  val errorDesc: String,
  val code: String,
)
