/*
 * Bundles a mutable list of event traces with their track and tenant ids.
 */
package com.lanvelin.mts.model

import com.lanvelin.mts.model.trace.EventTrace

data class MTSPayload(val trackId: String, val tenantId: String, val data: MutableList<EventTrace>)
