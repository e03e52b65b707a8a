/*
 * Each request gets a fresh LiveData, and its call runs through enqueue; the outcome either sets
 * that LiveData or sends the error broadcast, never both, so on error observers see nothing at
 * all. Subclasses build calls from api and hand them to request.
 */
package com.zalvavik.android.viewmodel

import android.app.Dialog
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.hss01248.dialog.StyledDialog
import com.zalvavik.android.helper.api.RetrofitApi
import com.zalvavik.android.helper.api.RetrofitApiSingleton
import com.zalvavik.android.model.Response
import retrofit2.Call
import retrofit2.Callback

/**
 * Runs the server calls of a screen. A call made with loading shows the loading dialog until it
 * ends. When the server can't be reached, or (with reportStatus) answers with a status other than
 * ok, the local broadcast "mpn_network_error" carries the code (100 when unreachable, else the
 * server's errorCode) and the message to BaseActivity; otherwise the answer is posted.
 */
abstract class ApiViewModel : ViewModel() {

    /**
     * One dialog per view model: setLoading reuses it while it shows, so overlapping requests
     * share it and the first to finish dismisses it.
     */
    private var loading: Dialog? = null

    /**
     * Fetched again on every use from RetrofitApiSingleton.
     */
    protected val api: RetrofitApi
        get() = RetrofitApiSingleton.getInstance().api

    fun setLoading(loading: Boolean) {
        if (!loading) StyledDialog.dismiss(this.loading)
        else if (this.loading?.isShowing != true) this.loading = StyledDialog.buildLoading("Loading").show()
    }

    /**
     * onFailed runs only when no body came back, not for a non-ok status.
     */
    protected fun <T> request(call: Call<Response<T>>, loading: Boolean, reportStatus: Boolean, context: Context, onFailed: () -> Unit = {}): LiveData<Response<T>> {
        val data = MutableLiveData<Response<T>>()
        if (loading) setLoading(true)
        call.enqueue(object : Callback<Response<T>> {
            override fun onResponse(call: Call<Response<T>>, response: retrofit2.Response<Response<T>>) {
                if (loading) setLoading(false)
                val body = response.body()
                // Retrofit gives a null body for an unsuccessful HTTP code, so that code and its
                // reason phrase are reported.
                if (body == null) {
                    onFailed()
                    networkError(context, response.code(), response.message())
                } else if (reportStatus && !body.status.equals("ok", true)) {
                    // The status test ignores case, so "OK" passes too; with reportStatus false an
                    // answer of any status is posted.
                    networkError(context, body.errorCode, body.description)
                } else {
                    data.value = body
                }
            }

            override fun onFailure(call: Call<Response<T>>, t: Throwable) {
                if (loading) setLoading(false)
                onFailed()
                networkError(context, 100, "Tidak dapat terhubung ke server.")
            }
        })
        return data
    }

    /**
     * Goes through the given context's LocalBroadcastManager, reaching only receivers in this
     * process.
     */
    private fun networkError(context: Context, code: Int, message: String?) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("mpn_network_error").putExtra("code", code).putExtra("message", message))
    }
}
