/*
 * Keeps one printer's name and address in a private preferences file. init must run before any
 * other call; MainApplication.onCreate makes that call.
 */
package com.zalvavik.android.libs.printooth

import android.content.Context
import android.content.SharedPreferences

/** The saved printer, kept in SharedPreferences so that it survives a restart. */
object Printooth {

    private lateinit var preferences: SharedPreferences

    @JvmStatic
    fun init(context: Context) {
        preferences = context.getSharedPreferences("printooth", Context.MODE_PRIVATE)
    }

    fun setPrinter(name: String?, address: String) {
        preferences.edit().putString("name", name).putString("address", address).apply()
    }

    fun getPairedPrinter(): PairedPrinter? =
        preferences.getString("address", null)?.let { PairedPrinter(preferences.getString("name", null), it) }

    fun hasPairedPrinter() = getPairedPrinter() != null

    fun removeCurrentPrinter() {
        // Clears the whole file, so name and address are dropped together.
        preferences.edit().clear().apply()
    }

    class PairedPrinter(val name: String?, val address: String)
}
