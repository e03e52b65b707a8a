/*
 * Holds the receipt screen's view state in delegated properties and fetches receipts. struk sends
 * the ids as one JSON array string with refid and posts non-ok answers too, leaving their codes to
 * the screen.
 */
package com.zalvavik.android.viewmodel

import android.content.Context
import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import com.google.gson.Gson
import kotlin.properties.Delegates

/** Observable, so that prepaid_receipt shows each change of its values. */
class PrepaidReceiptViewModel : ApiViewModel(), Observable {

    private val callbacks = PropertyChangeRegistry()

    var kolektif by bound(false)
    var totalStruk by bound("")
    var indicator by bound(false)
    var idTransaksi by bound("")
    var screenshot by bound(false)
    var isPengaturan by bound(false)

    fun struk(loading: Boolean, headers: Map<String, String>, context: Context, idTrx: List<Long>, refid: Int) =
        request(api.struk(headers, Gson().toJson(idTrx), refid), loading, false, context)

    /**
     * Field id 0 means every property changed, so a set on any of them refreshes all bound views,
     * even when the value is unchanged.
     */
    private fun <T> bound(initial: T) = Delegates.observable(initial) { _, _, _ -> callbacks.notifyCallbacks(this, 0, null) }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) = callbacks.add(callback)

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) = callbacks.remove(callback)
}
