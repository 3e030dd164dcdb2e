package com.lanvelin.mts.model.config

import java.io.Serializable

/**
 * The new access token handed to MTSService's "token_refresh" request.
 */
data class TokenRefreshPayload(val token: String) : Serializable
