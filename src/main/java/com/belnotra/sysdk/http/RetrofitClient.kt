/*
 * Declares the GET endpoints and runs each call on its own background thread, handing the parsed
 * body back on the UI thread. Default query values read SdkConstants and UserHelper each time a
 * call is created, so they follow the current user. The Retrofit client is built once, on first
 * use, from whatever BASE_URL holds at that moment.
 */
package com.belnotra.sysdk.http

import android.app.Activity
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.RedPointEntity
import com.belnotra.sysdk.entity.VoucherCard
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

// code 1 is success
class BaseResponse<T>(val code: Int, val msg: String?, val data: T)

interface Api {
    @GET("voucher/list")
    fun getGameVoucherList(@Query("sign") sign: String, @Query("appid") appid: String = SdkConstants.APP_ID, @Query("uid") uid: String? = UserHelper.getUserInfo()?.uid, @Query("token") token: String? = UserHelper.getUserInfo()?.token): Call<BaseResponse<VoucherCard>>

    @GET("activity/read")
    fun readActivity(@Query("target_id") target_id: String, @Query("type") type: Int, @Query("sign") sign: String, @Query("appid") appid: String = SdkConstants.APP_ID, @Query("uid") uid: String? = UserHelper.getUserInfo()?.uid): Call<BaseResponse<Any>>

    @GET("float/red_point")
    fun getRedPoint(@Query("sign") sign: String, @Query("appid") appid: String = SdkConstants.APP_ID, @Query("uid") uid: String? = UserHelper.getUserInfo()?.uid): Call<BaseResponse<RedPointEntity>>
}

/**
 * execute() blocks, so it runs off the main thread. Any exception, an HTTP error (body() is null)
 * or an empty body reaches done as null, so callers must treat null as failure; done always runs
 * through runOnUiThread.
 */
fun <T> Call<BaseResponse<T>>.fetch(activity: Activity, done: (BaseResponse<T>?) -> Unit) = Thread {
    val body = try { execute().body() } catch (e: Exception) { null }
    activity.runOnUiThread { done(body) }
}.start()

object RetrofitClient {
    val api: Api by lazy {
        Retrofit.Builder().baseUrl(SdkConstants.BASE_URL).addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)
    }
}
