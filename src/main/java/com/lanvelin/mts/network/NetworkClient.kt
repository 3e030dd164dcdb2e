/*
 * Builds and caches one Retrofit instance whose OkHttp client adds tenant, access and request-id
 * headers to every call. getRetrofitClient(context) builds it from stored preferences on first
 * use, and updateRetrofitClient rebuilds it from preferences. The overload taking explicit values
 * replaces it with a client built from those values, so later calls return whichever instance was
 * built last.
 */
package com.lanvelin.mts.network

import android.content.Context
import com.lanvelin.mts.utils.MTSServicePrefs
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkClient {

    /**
     * Shared by every accessor; lateinit, so it is checked with isInitialized before the first
     * read.
     */
    private lateinit var retrofit: Retrofit

    private fun initRetrofitClient(context: Context) {
        val prefs = MTSServicePrefs.getInstance(context)
        // Retrofit rejects a base URL that does not end in a slash, since the MtsApi paths are
        // relative.
        retrofit = Retrofit.Builder().baseUrl(prefs.mBaseURL)
            .client(getOkHttpClient(prefs.mAccessToken, prefs.mTenantId, prefs.mtsDeviceID))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun getRetrofitClient(context: Context, baseURL: String, accessToken: String, tenantId: String, deviceId: String) : Retrofit {
        retrofit = Retrofit.Builder().baseUrl(baseURL)
            .client(getOkHttpClient(accessToken, tenantId, deviceId))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit
    }

    private fun getOkHttpClient(accessToken: String, tenantId: String, deviceId: String) : OkHttpClient {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY

        // Applied to connect, read and write alike.
        val timeoutDuration = 30L

        val okhttpClient = OkHttpClient.Builder()
        okhttpClient.readTimeout(timeoutDuration, TimeUnit.SECONDS)
        okhttpClient.writeTimeout(timeoutDuration, TimeUnit.SECONDS)
        okhttpClient.connectTimeout(timeoutDuration, TimeUnit.SECONDS)

        okhttpClient.addInterceptor(Interceptor { chain ->
            val newRequest = chain.request().newBuilder()
                .header("X-COREOS-TID", tenantId)
                .header("X-COREOS-ACCESS", accessToken)
                .header("X-COREOS-REQUEST-ID", "MTS_" + deviceId)
                .build()
            return@Interceptor chain.proceed(newRequest)
        })
        return okhttpClient.build()
    }

    fun updateRetrofitClient(context: Context) {
        initRetrofitClient(context)
    }

    fun getRetrofitClient(context: Context) : Retrofit {
        if (!this::retrofit.isInitialized) {
            initRetrofitClient(context)
        }
        return retrofit
    }
}
