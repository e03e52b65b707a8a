/*
 * Answer to a receipt request; its Struk, unlike model.struk's, lets data be null.
 */
package com.zalvavik.android.model.transaksi

import com.zalvavik.android.model.struk.StrukData

/** refid is the page of transaction ids that this answer belongs to. */
class Result(val trxID: Long, val refid: Int, val struk: List<Struk>)

class Struk(val data: List<StrukData>?, val tujuan: String?)
