/*
 * Declares the back-office endpoints as Retrofit calls, each returning an unexecuted Call that a
 * caller such as Resource.fromCall runs synchronously. Writes send a prebuilt RequestBody together
 * with a checksum query parameter that the caller computes over what is sent. Reads are plain GETs
 * with no parameters. The base URL and session header come from the client RetrofitManager builds.
 * Paths are therefore relative and carry no leading slash, which would drop any path part of the
 * base URL.
 */
package com.ut.eld.api

import com.ut.eld.api.body.BaseEldResponse
import com.ut.eld.api.body.EventLogResponse
import com.ut.eld.api.body.SuggestionsToClaimResponse
import com.ut.eld.api.body.VehiclesListResponse2
import com.ut.eld.api.intercept.ProgressEmittingRequestBody
import com.ut.eld.api.model.DriverInfoResponse
import com.ut.eld.api.model.FmcsaWebServiceResponse
import com.ut.eld.api.model.LoginResponse
import com.ut.eld.api.model.PaperworkResponse
import history.HistoryResponse
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The fleet back-office API. XML bodies (XmlParam) go with the checksum of what is sent; answers are
 * JSON. Every call but login carries the session id header (RetrofitManager).
 */
interface EldAPI {

    @POST("api/login")
    fun login(@Body body: RequestBody, @Query("checksum") checksum: String): Call<LoginResponse>

    @GET("api/driver/info")
    fun getDriverInfo(): Call<DriverInfoResponse>

    @GET("api/history")
    fun getEldHistoryV2(): Call<HistoryResponse>

    /**
     * mode is passed through unchanged as a query string, and the body carries the request XML.
     */
    @POST("api/history/dates")
    fun getEldHistoryForDatesV2(
        @Body body: RequestBody,
        @Query("checksum") checksum: String,
        @Query("mode") mode: String,
    ): Call<HistoryResponse>

    /**
     * The record time and unique id travel in the XML body, while timestamp and checksum are
     * separate query parameters. The answer may carry the resulting HistoryEvent.
     */
    @POST("api/history/reassign")
    fun reassignDriving(
        @Body body: RequestBody,
        @Query("timestamp") timeStamp: String,
        @Query("checksum") checksum: String,
    ): Call<SuggestionsToClaimResponse>

    /**
     * TelematicBody exposes exactly the three values this call needs: timeUtcNow, requestBody and
     * checkSum.
     */
    @POST("api/telematics")
    fun postTelematics(
        @Body body: RequestBody,
        @Query("utcNow") timeUtcNow: String,
        @Query("checksum") checkSum: String,
    ): Call<BaseEldResponse>

    @POST("api/vin")
    fun saveVin(@Body body: RequestBody, @Query("checksum") checksum: String): Call<BaseEldResponse>

    /**
     * Takes no body or parameters. The answer lists named services, each with an Ok or Failed
     * status.
     */
    @GET("api/fmcsa/status")
    fun getFMCSAInfoStatus(): Call<FmcsaWebServiceResponse>

    /** The two times come URL-encoded already (PaperworkUploader), hence `encoded = true`. */
    @POST("api/paperwork")
    fun uploadPaperwork(
        @Body body: ProgressEmittingRequestBody,
        @Query(value = "utcNow", encoded = true) utcNow: String,
        @Query(value = "utcCreated", encoded = true) utcCreated: String,
        @Query("signature") signature: String,
    ): Call<PaperworkResponse>

    /**
     * The answer's vehicleList2 may be null when the server sends no list.
     */
    @GET("api/vehicles")
    fun getVehiclesList2(): Call<VehiclesListResponse2>

    /**
     * Posts a batch of ELD events. EventLogResponse.accepted reports how many the server took, and
     * it stays 0 when the field is absent.
     */
    @POST("api/events")
    fun logEldEvents(
        @Body body: RequestBody,
        @Query("utcTimestamp") utcTimestamp: String,
        @Query("checksum") checksum: String,
    ): Call<EventLogResponse>
}
