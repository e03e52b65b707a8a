/*
 * Renders a laid-out view into a new ARGB_8888 bitmap of the view's pixel size, through one shared
 * instance. The size check matters because an unmeasured view has a zero side, which createBitmap
 * rejects by throwing.
 */
package com.zalvavik.android.helper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

class ScreenshotUtil private constructor() {

    /** The view drawn into a bitmap of its size, or null when it has no size yet. */
    fun takeScreenshotForView(view: View): Bitmap? {
        if (view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    companion object {
        private val instance = ScreenshotUtil()

        @JvmStatic
        fun getInstance() = instance
    }
}
