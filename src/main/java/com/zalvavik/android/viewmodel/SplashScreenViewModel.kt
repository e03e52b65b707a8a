/*
 * Fetches config and help contacts with status checks on; a config fetch that gets no answer also
 * calls the listener, while a non-ok status only broadcasts.
 */
package com.zalvavik.android.viewmodel

import android.content.Context
import com.zalvavik.android.application.MainApplication

class SplashScreenViewModel : ApiViewModel() {

    /**
     * Null until set; a failure before then calls nothing.
     */
    private var onFetchFailedListener: OnFetchFailedListener? = null

    /** The listener is called when the config request fails. */
    fun setOnFetchFailedListener(listener: OnFetchFailedListener) {
        onFetchFailedListener = listener
    }

    /**
     * Takes its context from MainApplication, so callers pass none; the trailing lambda is
     * onFailed.
     */
    fun loadData(loading: Boolean) = request(api.config(), loading, true, MainApplication.getContext()) {
        onFetchFailedListener?.onFetchFailed()
    }

    fun bantuan(loading: Boolean, context: Context) = request(api.bantuan(), loading, true, context)

    fun interface OnFetchFailedListener {
        fun onFetchFailed()
    }
}
