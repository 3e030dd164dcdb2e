/*
 * Holds nullable body, query string and uri, nested within MTSBackendResponse.
 */
package com.lanvelin.mts.model.registration

data class Request(
  val body: Body?,
  val queryString: String?,
  val uri: String?
)
