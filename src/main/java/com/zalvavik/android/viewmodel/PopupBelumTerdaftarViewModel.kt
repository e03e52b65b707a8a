/*
 * Bindable text for a popup: setting either value calls notifyChange, so bound views read every
 * property again.
 */
package com.zalvavik.android.viewmodel

import androidx.databinding.BaseObservable

/** The title and message of the popup shown for error code 202. */
class PopupBelumTerdaftarViewModel : BaseObservable() {

    var title: String? = null
        set(value) {
            field = value
            notifyChange()
        }

    var message: String? = null
        set(value) {
            field = value
            notifyChange()
        }
}
