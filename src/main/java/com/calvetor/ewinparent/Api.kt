package com.calvetor.ewinparent

import com.calvetor.ewinparent.bean.MqttConfig
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface Api {
    @GET("mqtt/config")
    suspend fun getMqttConfig(@Query("uid") uid: String): MqttConfig
}

fun createApi(baseUrl: String): Api {
    RetrofitFactory.baseUrl = baseUrl
    return RetrofitFactory.createRetrofit().create(Api::class.java)
}

/**
 * The backend's answer to a call request.
 */
data class CallResult(
    val online: Boolean,
    val busy: Boolean,
    val cameraOccupied: Boolean,
    val locked: Boolean,
    val roomStatus: String?,
    val roomToken: String?,
)

data class LockResult(val locked: Boolean)

interface VideoChatApi {
    @FormUrlEncoded
    @POST("video/call")
    suspend fun call(@Field("sn") sn: String, @Field("msgId") msgId: String): CallResult

    @FormUrlEncoded
    @POST("device/lock")
    suspend fun lock(@Field("sn") sn: String, @Field("lock") lock: Boolean): LockResult
}
