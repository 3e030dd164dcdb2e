/*
 * Holds a code, description and additionalInfo, each of which may be null.
 */
package com.lanvelin.mts.model.registration

data class Error(
  val additionalInfo: AdditionalInfo?,
  val code: String?,
  val description: String?
)
