/*
 * Receives a registration result: the returned API data, or an error code, message and
 * description.
 */
package com.lanvelin.mts.listener

import com.lanvelin.mts.model.registration.ApiData

/**
 * Callback for Device Registration process
 */
interface DeviceRegistrationListener {
    fun onSuccess(apiData: ApiData)
    fun onError(code: String?, message: String, description: String)
}
