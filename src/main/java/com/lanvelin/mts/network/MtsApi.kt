/*
 * Retrofit endpoints for onboarding a device, asking which trace sequence numbers the server
 * lacks, and uploading traces; each method returns an unexecuted Call the caller must run.
 */
package com.lanvelin.mts.network

import com.lanvelin.mts.model.registration.MTSBackendResponse
import com.lanvelin.mts.model.trace.EventTrace
import com.lanvelin.mts.model.traceCheck.TraceCheckResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MtsApi {

  @POST("devices/{deviceID}/onboard")
  fun onboardDevice(@Path("deviceID") deviceID: String): Call<MTSBackendResponse>

  /**
   * Path values fill the URL template; start, duration and both sequence bounds go out as query
   * parameters.
   */
  @GET("devices/{deviceID}/apps/{app}/missing-sequence")
  fun getMissingSequences(@Path("deviceID") deviceID: String, @Path("app") appName : String, @Query("start") startTimeInMillis : Long, @Query("duration") duration : String, @Query("minSequenceNumber") startSeq: Long, @Query("maxSequenceNumber") endingSeq: Long): Call<TraceCheckResponse>

  /**
   * Gson writes the map as a JSON object whose keys each hold an array of traces.
   */
  @POST("track/{trackId}/traces")
  fun sendTraceToServer(@Path("trackId") trackId : String, @Body traceList : HashMap<String, ArrayList<EventTrace>>): Call<MTSBackendResponse>


}
