/*
 * Builds a new header map on every read, starting with the package name. latitude, longitude and
 * token are added only when getFromCache returns a value, so missing or expired entries are left
 * out rather than sent empty.
 */
package com.zalvavik.android.helper

import android.content.Context
import com.zalvavik.android.application.MainApplication

/** The request headers: the app's package and the cached location and session values that are set. */
class HeadersUtil private constructor(private val context: Context) {

    val headers: Map<String, String>
        get() {
            val headers = mutableMapOf("package" to context.packageName)
            for (key in listOf("latitude", "longitude", "token")) {
                MainApplication.getFromCache(key)?.let { headers[key] = it }
            }
            return headers
        }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = HeadersUtil(context.applicationContext)
    }
}
