/*
 * Sends ESC/POS commands, text and images to one printer over a single socket. connectPrinter
 * opens the socket on a new thread and reports to the listener. After onConnected, every call
 * writes straight to the socket's stream, and finish closes it. Before a connection or after
 * finish the stream is null, so writes do nothing. A failed write is logged and later writes still
 * go ahead.
 */
package com.zalvavik.android.helper

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/** An ESC/POS printer reached over an RFCOMM (Serial Port Profile) socket. */
@SuppressLint("MissingPermission")
class BluetoothPrinter(private val device: BluetoothDevice) {

    private var socket: BluetoothSocket? = null
    private var output: OutputStream? = null

    /** Connects off the main thread; the listener is called on the main thread. */
    fun connectPrinter(listener: PrinterConnectListener) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                // connect blocks until the link is up or fails, so it runs on its own thread. The
                // fields are set only after it succeeds.
                val socket = device.createRfcommSocketToServiceRecord(SPP)
                socket.connect()
                this.socket = socket
                output = socket.outputStream
                main.post { listener.onConnected() }
            } catch (e: IOException) {
                Log.e("BluetoothPrinter", "connectPrinter: " + e.message)
                main.post { listener.onFailed() }
            }
        }.start()
    }

    /** 100 centre, 101 right, 102 left. */
    fun setAlign(align: Int) {
        // Any value other than ALIGN_CENTER or ALIGN_RIGHT, ALIGN_LEFT included, sends n = 0.
        val n = when (align) {
            ALIGN_CENTER -> 1
            ALIGN_RIGHT -> 2
            else -> 0
        }
        write(byteArrayOf(ESC, 'a'.code.toByte(), n.toByte()))
    }

    /** Emphasis on or off, and double width and height on or off. */
    fun setBold(bold: Boolean, large: Boolean) {
        write(byteArrayOf(ESC, 'E'.code.toByte(), if (bold) 1 else 0))
        write(byteArrayOf(GS, '!'.code.toByte(), if (large) 0x11 else 0))
    }

    fun printText(text: String) {
        write(text.toByteArray())
    }

    fun addNewLine() {
        write(byteArrayOf(LF))
    }

    fun feedPaper() {
        // ESC d n feeds n lines, so this feeds three.
        write(byteArrayOf(ESC, 'd'.code.toByte(), 3))
    }

    /** A raster image (GS v 0): one bit a pixel, set for the dark ones. */
    fun printImage(bitmap: Bitmap) {
        // Rows are padded to whole bytes. A 384-pixel-wide bitmap takes 48 bytes per row; a
        // 100-pixel one takes 13, with the last 4 bits left clear.
        val widthBytes = (bitmap.width + 7) / 8
        val data = ByteArray(8 + widthBytes * bitmap.height)
        // The byte width and the dot height each go out as a low byte, then a high byte. For
        // example, 48 bytes by 300 dots sends 48, 0, 44, 1.
        val header = byteArrayOf(GS, 'v'.code.toByte(), '0'.code.toByte(), 0,
            (widthBytes and 0xFF).toByte(), (widthBytes shr 8).toByte(), (bitmap.height and 0xFF).toByte(), (bitmap.height shr 8).toByte())
        header.copyInto(data)
        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val pixel = bitmap.getPixel(x, y)
                // A pixel prints when it is more than half opaque and its channel mean is under
                // 128. Opaque grey (120, 120, 120) prints, (130, 130, 130) does not, and a fully
                // transparent pixel never prints.
                val dark = Color.alpha(pixel) > 127 && (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3 < 128
                if (dark) {
                    val index = 8 + y * widthBytes + x / 8
                    // The leftmost pixel of each byte is its top bit. For example, x = 10 sets bit
                    // 0x20 of the row's second byte.
                    data[index] = (data[index].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        write(data)
    }

    fun finish() {
        try {
            socket?.close()
        } catch (e: IOException) {
            Log.e("BluetoothPrinter", "finish: " + e.message)
        }
        // Clearing both fields makes later writes do nothing, even when close failed.
        socket = null
        output = null
    }

    private fun write(bytes: ByteArray) {
        try {
            output?.write(bytes)
        } catch (e: IOException) {
            Log.e("BluetoothPrinter", "write: " + e.message)
        }
    }

    interface PrinterConnectListener {
        fun onConnected()
        fun onFailed()
    }

    companion object {
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val ESC: Byte = 0x1B
        private const val GS: Byte = 0x1D
        private const val LF: Byte = 0x0A
        const val ALIGN_CENTER = 100
        const val ALIGN_RIGHT = 101
        const val ALIGN_LEFT = 102
    }
}
