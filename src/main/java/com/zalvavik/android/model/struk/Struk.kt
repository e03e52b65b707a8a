/*
 * A printable receipt: styled text lines and an optional tujuan value.
 */
package com.zalvavik.android.model.struk

class Struk(val data: List<StrukData>, val tujuan: String?)

/** One receipt line; bold and large are 1 when on. */
class StrukData(val text: String, val bold: Long, val large: Long)
