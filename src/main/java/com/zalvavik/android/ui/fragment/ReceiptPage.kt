/*
 * Builds its views in code on top of the inflated layout: it parses the Struk JSON, adds one
 * monospaced TextView per line, then one barcode ImageView. The barcode bitmap comes from the
 * hosting activity, so this fragment can only live inside PrepaidReceipt.
 */
package com.zalvavik.android.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.zalvavik.android.R
import com.zalvavik.android.databinding.ReceiptPageBinding
import com.zalvavik.android.model.transaksi.Struk
import com.zalvavik.android.ui.activity.PrepaidReceipt

/** One receipt: its "data" argument (a Struk as JSON) shown line by line, then the barcode of tujuan. */
class ReceiptPage : Fragment() {

    /**
     * Set in onCreateView; tests read binding.container to count the added views, and any read
     * before the view exists throws.
     */
    lateinit var binding: ReceiptPageBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.receipt_page, container, false)
        val struk = Gson().fromJson(requireArguments().getString("data"), Struk::class.java)
        // A receipt without data lines shows only its barcode, if it has one.
        for (line in struk.data.orEmpty()) {
            val text = TextView(requireContext())
            text.text = line.text
            text.setTextColor(-0x1000000)
            // Only the value 1 turns bold or large on; 0 or any other number keeps the normal
            // style.
            text.setTypeface(Typeface.MONOSPACE, if (line.bold == 1L) Typeface.BOLD else Typeface.NORMAL)
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (line.large == 1L) 20f else 14f)
            binding.container.addView(text)
        }
        if (struk.tujuan != null) {
            val barcode = ImageView(requireContext())
            // The bitmap is 380 by 80; the cast throws ClassCastException when the host is not
            // PrepaidReceipt.
            barcode.setImageBitmap((requireActivity() as PrepaidReceipt).encodeAsBitmap(struk.tujuan, BarcodeFormat.CODE_128, 380, 80))
            binding.container.addView(barcode)
        }
        return binding.root
    }
}
