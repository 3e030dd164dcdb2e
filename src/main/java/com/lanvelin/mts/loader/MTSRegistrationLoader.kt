/*
 * Sends a device onboarding request with Retrofit and reports the outcome to a
 * DeviceRegistrationListener. A module-level flag lets only one request run at a time; it is set
 * before the call is built and cleared on every exit path: the response, the transport failure and
 * any exception thrown while building the call.
 */
package com.lanvelin.mts.loader

import android.content.Context

import com.lanvelin.mts.listener.DeviceRegistrationListener
import com.lanvelin.mts.model.ErrorD
import com.lanvelin.mts.model.config.InitRequest
import com.lanvelin.mts.model.registration.MTSBackendResponse
import com.lanvelin.mts.network.MtsApi
import com.lanvelin.mts.network.NetworkClient
import com.lanvelin.mts.utils.Tracer

import java.io.IOException

import retrofit2.Callback
import retrofit2.Call
import retrofit2.Response
import retrofit2.create

/**
 * MTSRegistrationLoader class to handle MTS Registration process
 */
object MTSRegistrationLoader {
    private const val TAG = "MTSRegistrationLoader"
    /**
     * While true, further registerDevice calls return after a debug log and never reach their
     * listener.
     */
    private var inProgress = false

    /**
     * Function to request server for MTS registration
     *
     * @param context          context
     * @param request          request
     * @param listener         listener
     */
    fun registerDevice(
        context: Context,
        request: InitRequest,
        listener: DeviceRegistrationListener
    ) {
        if (!inProgress) {
            var call : Call<MTSBackendResponse>?=null
            try {
                inProgress = true
                val client: MtsApi = NetworkClient.getRetrofitClient(
                    context, request.baseURL,request.accessToken, request.tenantID, request.mtsDeviceID).create()
                call = client.onboardDevice(request.mtsDeviceID)
                call.enqueue(object : Callback<MTSBackendResponse> {
                    override fun onResponse(
                        call: Call<MTSBackendResponse>,
                        response: Response<MTSBackendResponse>
                    ) {
                        inProgress = false
                        // Success needs a 2xx status, a body and non-null apiData; a 2xx reply
                        // without apiData goes through handleError like an HTTP error.
                        if (response.isSuccessful && response.body() != null && response.body()!!.apiData!=null) {
                              listener.onSuccess(response.body()!!.apiData!!)
                        } else {
                            handleError(response, listener)
                        }
                    }

                    override fun onFailure(call: Call<MTSBackendResponse>, t: Throwable) {
                        inProgress = false
                        // Retrofit routes network problems here as IOException, reported as
                        // no-internet; any other throwable, such as a body that fails to convert,
                        // is reported as a JSON error.
                        if (t is IOException) {
                            listener.onError(ErrorD.NO_INTERNET, ErrorD.SERVER_ERROR, "")
                        } else {
                            listener.onError(ErrorD.JSON_ERROR_CODE, ErrorD.JSON_ERROR, "")
                        }
                    }
                })
            }catch (e: Exception){
                inProgress = false
                // Exceptions thrown while creating the client or the call land here with a null
                // code, unlike the callback paths.
                listener.onError(null, e.message?:"", e.localizedMessage?:"")
            }
        } else
            Tracer.debug(TAG, "registerDevice Call already in progress!")
    }


    private fun handleError(
        response: Response<MTSBackendResponse>,
        callback: DeviceRegistrationListener
    ) {
        // Example: a 401 reply becomes onError("401", <HTTP reason phrase>, "").
        callback.onError(response.code().toString(), response.message(), "")
    }


}
