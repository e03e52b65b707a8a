/*
 * Saves a bitmap as a JPEG at quality 90 through one shared instance. Missing parent folders are
 * created first, and the stream is closed even when compress throws.
 */
package com.zalvavik.android.helper

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

class FileUtil private constructor() {

    /** Writes the bitmap to the file as JPEG and returns the file. */
    fun storeBitmap(bitmap: Bitmap, file: File): File {
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    companion object {
        private val instance = FileUtil()

        @JvmStatic
        fun getInstance() = instance
    }
}
