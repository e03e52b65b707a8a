/*
 * Declares the server calls as Retrofit Calls whose JSON answers are wrapped in Response. config
 * and bantuan are plain GETs. struk is a form-encoded POST that also sends the caller's header
 * map.
 */
package com.zalvavik.android.helper.api

import com.zalvavik.android.model.Bantuan
import com.zalvavik.android.model.Config
import com.zalvavik.android.model.Response
import com.zalvavik.android.model.transaksi.Result
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface RetrofitApi {

    @GET("config")
    fun config(): Call<Response<Config>>

    @GET("bantuan")
    fun bantuan(): Call<Response<Bantuan>>

    /** idTrx is the JSON array of the transaction ids of one page; refid is that page's number. */
    @FormUrlEncoded
    @POST("struk")
    fun struk(@HeaderMap headers: Map<String, String>, @Field("id_trx") idTrx: String, @Field("refid") refid: Int): Call<Response<Result>>
}
