/*
 * Checks the exact bytes BluetoothPrinter writes to a connected socket, read back in call order
 * from the piped sink.
 */
package com.zalvavik.android.helper

import android.graphics.Bitmap
import android.graphics.Color
import com.zalvavik.android.printer
import com.zalvavik.android.sent
import com.zalvavik.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Run

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {

    /** The ESC/POS bytes of alignment, bold and large, and a raster image's dark pixels. */
    @Test
    fun commandsBecomeEscPosBytes() {
        Run.grantPermissions()
        val (device, sink) = printer()
        val printer = BluetoothPrinter(device)
        var connected = false
        printer.connectPrinter(object : BluetoothPrinter.PrinterConnectListener {
            override fun onConnected() { connected = true }
            override fun onFailed() {}
        })
        // Waits for onConnected before sending, so the commands go to an open socket.
        waitFor { connected }
        printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
        printer.setAlign(BluetoothPrinter.ALIGN_RIGHT)
        printer.setAlign(BluetoothPrinter.ALIGN_LEFT)
        printer.setBold(true, true)
        printer.setBold(false, false)
        // Nine pixels are one more than a byte holds, so each of the two rows spans two bytes; the
        // white background sends no dark bits.
        val image = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888)
        image.eraseColor(Color.WHITE)
        image.setPixel(0, 0, Color.BLACK)
        // Dark gray rather than black in the ninth column checks that a non-black dark pixel
        // prints and lands in its row's second byte.
        image.setPixel(8, 1, Color.DKGRAY)
        printer.printImage(image)
        // Every command appears in call order with nothing between them.
        val expected = "\u001ba\u0001\u001ba\u0002\u001ba\u0000\u001bE\u0001\u001d!\u0011\u001bE\u0000\u001d!\u0000" +
            "\u001dv0\u0000\u0002\u0000\u0002\u0000\u0080\u0000\u0000\u0080"
        assertEquals(expected, sink.sent())
    }
}
