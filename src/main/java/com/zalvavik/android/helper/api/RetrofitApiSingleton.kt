/*
 * Builds one Retrofit client for the whole process on first use, with Gson turning JSON into the
 * model types. It exposes the client's RetrofitApi implementation to every caller.
 */
package com.zalvavik.android.helper.api

import android.os.Handler
import android.os.Looper
import com.zalvavik.android.R
import com.zalvavik.android.application.MainApplication
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The server's address is the base_url string resource; answers arrive on the main thread. */
class RetrofitApiSingleton private constructor() {

    /**
     * Needs MainApplication.onCreate to have run, because the base URL is read through its static
     * context.
     */
    val api: RetrofitApi = Retrofit.Builder()
        .baseUrl(MainApplication.getContext().getString(R.string.base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(RetrofitApi::class.java)

    companion object {
        private var instance: RetrofitApiSingleton? = null

        // Synchronized, so threads asking at the same time still share one instance.
        @JvmStatic
        @Synchronized
        fun getInstance(): RetrofitApiSingleton = instance ?: RetrofitApiSingleton().also { instance = it }
    }
}
