/*
 * Tests the receipt screen end to end: receipts come in the data extra or are fetched by id from a
 * local backend serving a temp data copy, then are paged, shared as images and printed to a piped
 * Bluetooth printer. Each test opens a new PrepaidReceipt with permissions granted; a started
 * backend is stopped after the test, and some tests stop it midway to start a fresh one.
 */
package com.zalvavik.android.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalvavik.android.R
import com.zalvavik.android.app
import com.zalvavik.android.application.MainApplication
import com.zalvavik.android.click
import com.zalvavik.android.data
import com.zalvavik.android.dialogShowing
import com.zalvavik.android.libs.printooth.Printooth
import com.zalvavik.android.libs.printooth.ui.ScanningActivity
import com.zalvavik.android.nextStarted
import com.zalvavik.android.printer
import com.zalvavik.android.sent
import com.zalvavik.android.ui.activity.PrepaidReceipt
import com.zalvavik.android.ui.fragment.ReceiptPage
import com.zalvavik.android.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.Backend
import standin.Run
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PrepaidReceiptTest {

    /**
     * Set by openIds; stays null when a test uses the data extra or its own server.
     */
    private var backend: Backend? = null
    /**
     * Receipt objects keyed by id text, read once per test instance.
     */
    private val transaksi = JsonParser.parseString(File("stubs/data/transaksi.json").readText()).asJsonObject

    @After
    fun stop() {
        backend?.stop()
    }

    /** A transaksi Result holding the receipts of these ids from the stand-in's data. */
    private fun result(vararg ids: Int) = JsonObject().apply {
        // trxID is the first id; refid 0 marks the first page.
        addProperty("trxID", ids[0])
        addProperty("refid", 0)
        // An id not in the data adds a JSON null to the array.
        add("struk", JsonArray().apply { ids.forEach { add(transaksi.get(it.toString())) } })
    }.toString()

    private fun open(extras: Bundle): PrepaidReceipt {
        Run.grantPermissions()
        return Robolectric.buildActivity(PrepaidReceipt::class.java, Intent(app, PrepaidReceipt::class.java).putExtras(extras)).setup().get()
    }

    private fun openIds(vararg ids: Long, data: File = data()): PrepaidReceipt {
        backend = Run.backend(data)
        // The ids are joined into a JSON array string: 1001 and 1002 become [1001,1002].
        return open(Bundle().apply { putString("id_trx", ids.joinToString(",", "[", "]")) })
    }

    private fun PrepaidReceipt.pages(): List<List<String>> {
        Run.idleUntil({ true }, 20)
        // Only ReceiptPage fragments count; each page becomes its lines' text, with any
        // non-TextView child named barcode.
        return supportFragmentManager.fragments.filterIsInstance<ReceiptPage>().map { page ->
            (0 until page.binding.container.childCount).map { page.binding.container.getChildAt(it) }.map { (it as? TextView)?.text?.toString() ?: "barcode" }
        }
    }

    @Test
    fun receiptsFromTheDataExtraAreShownOnePerPageWithTheirCount() {
        // Receipts given in data are shown without any server request.
        val receipt = open(Bundle().apply { putString("data", result(1001, 1002)) })
        val pages = receipt.pages()
        assertEquals(2, pages.size)
        assertEquals(listOf("ZALVAVIK CELL", "ID Transaksi : 1001"), pages[0].take(2))
        assertEquals("barcode", pages[0].last())
        // The count is the number of receipts, and the id field shows the first trxID.
        assertEquals("2", receipt.findViewById<TextView>(R.id.txtTotalStruk)!!.text.toString())
        assertEquals(View.VISIBLE, receipt.findViewById<View>(R.id.txtTotalStruk)!!.visibility)
        assertEquals(View.VISIBLE, receipt.findViewById<View>(R.id.viewpagerPagerIndicator)!!.visibility)
        assertEquals("1001", receipt.findViewById<TextView>(R.id.txtIdTransaksi)!!.text.toString())
    }

    @Test
    fun transferReceiptIsShown() {
        val struk = transaksi.get("1003").toString()
        // A transfer's data holds one struk object, not a list.
        val receipt = open(Bundle().apply { putBoolean("transfer", true); putString("data", "{\"struk\":$struk}") })
        assertEquals("Produk : Paket Data XL 5GB", receipt.pages().single()[2])
    }

    @Test
    fun sevenIdsAreFetchedInPagesOfFiveAndTwo() {
        val receipt = openIds(1001, 1002, 1003, 1004, 1005, 1006, 1007)
        // Seven ids go out as [1001,1002,1003,1004,1005] with refid 0, then [1006,1007] with refid
        // 1, and all seven pages appear.
        waitFor { receipt.pages().size == 7 }
        assertEquals(listOf("[1001,1002,1003,1004,1005]" to "0", "[1006,1007]" to "1"), backend!!.requests.map { it["id_trx"] to it["refid"] })
        assertEquals("ID Transaksi : 1007", receipt.pages()[6][1])
    }

    @Test
    fun answerForAnotherPageIsIgnored() {
        // A server of its own on base_url's port answers every struk request with refid 1, though
        // the screen asked for page 0.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), Uri.parse(app.getString(R.string.base_url)).port), 0)
        var asked = 0
        server.createContext("/struk") { exchange ->
            asked++
            val body = "{\"status\":\"ok\",\"result\":${result(1001).replace("\"refid\":0", "\"refid\":1")}}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val receipt = open(Bundle().apply { putString("id_trx", "[1001,1002]") })
            waitFor { asked == 1 }
            // A condition that never holds makes this a fixed half-second idle.
            Run.idleUntil({ false }, 500)
            // No page appears and nothing more is asked: the mismatched answer is dropped.
            assertEquals(0, receipt.pages().size)
            assertEquals(1, asked)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun idTheServerDoesNotHoldShowsItsDescription() {
        // The dialog text is the server's description for an id it does not hold.
        openIds(999)
        dialogShowing("Transaksi 999 tidak ditemukan.").click("OK")
    }

    @Test
    fun withoutReceiptDataTheScreenSaysSo() {
        // from_notif with neither data nor id_trx leaves nothing to show.
        open(Bundle().apply { putBoolean("from_notif", true) })
        assertEquals("Data tidak ada", ShadowToast.getTextOfLatestToast())
    }

    /** Each server error code leads where the screen sends it. */
    @Test
    fun serverErrorCodesAreAnsweredByKind() {
        val codes = listOf(401, 206, 163, 135, 214, 227)
        // Each code becomes a transaksi entry under its own id with that errorCode and
        // description, so the id fetched names the error to expect.
        val data = data { _, transaksi -> codes.forEach { transaksi.add("$it", JsonObject().apply { addProperty("errorCode", it); addProperty("description", "Kode $it") }) } }
        MainApplication.putToCache("login", "1")
        // 401 clears the cached login and restarts at SplashScreen, as in BaseActivityTest.
        openIds(401, data = data)
        dialogShowing("Kode 401").click("OK")
        assertNull(MainApplication.getFromCache("login"))
        assertEquals("com.zalvavik.android.ui.activity.SplashScreen", nextStarted()!!.component!!.className)
        // Stops this backend so the next openIds starts a fresh one.
        stop()
        // 206 finishes the screen after OK.
        assertTrue(openIds(206, data = data).also { dialogShowing("Kode 206").click("OK") }.isFinishing)
        stop()
        // 163 finishes it with RESULT_OK.
        val ok = openIds(163, data = data)
        dialogShowing("Kode 163").click("OK")
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(ok).resultCode)
        assertTrue(ok.isFinishing)
        stop()
        val choice = openIds(135, data = data)
        // 135 offers a choice; Tidak keeps the screen open.
        dialogShowing("Kode 135").click("Tidak")
        assertFalse(choice.isFinishing)
        stop()
        // 214 finishes with RESULT_OK and no dialog is pressed.
        val quiet = openIds(214, data = data)
        waitFor { quiet.isFinishing }
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(quiet).resultCode)
        stop()
        // 227 finishes and starts a screen with trx set to sukses.
        val done = openIds(227, data = data)
        waitFor { done.isFinishing }
        assertEquals("sukses", nextStarted()!!.getStringExtra("trx"))
    }

    @Test
    fun sharingOneOrSeveralReceiptsSendsTheirJpegImages() {
        // One receipt is shared with ACTION_SEND, several with ACTION_SEND_MULTIPLE, one image
        // each.
        for ((ids, action) in listOf(intArrayOf(1001) to Intent.ACTION_SEND, intArrayOf(1001, 1002) to Intent.ACTION_SEND_MULTIPLE)) {
            val receipt = open(Bundle().apply { putString("data", result(*ids)) })
            // Waits for the pages so there are views to turn into images.
            receipt.pages()
            receipt.findViewById<View>(R.id.btnBagikan)!!.performClick()
            // The started intent is a chooser wrapping the real share in EXTRA_INTENT.
            val shared = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(action, shared.action)
            val uris = if (action == Intent.ACTION_SEND) listOf(shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!) else shared.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals(ids.size, uris.size)
            for (uri in uris) {
                assertEquals("content", uri.scheme)
                val file = File(receipt.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!)
                // A JPEG file starts with byte 0xFF, so this checks that each shared file was
                // written as a JPEG.
                assertEquals(0xFF.toByte(), file.readBytes()[0])
            }
        }
    }

    @Test
    fun printingSeveralReceiptsSendsEachLineTheBarcodeAndSeparators() {
        val (device, sink) = printer()
        Printooth.setPrinter("Printer A", device.address)
        Run.grantPermissions()
        // Kept as a controller so the test can later pause, stop and destroy the screen.
        val screen = Robolectric.buildActivity(PrepaidReceipt::class.java, Intent(app, PrepaidReceipt::class.java).putExtra("data", result(1001, 1002))).setup()
        val receipt = screen.get()
        receipt.findViewById<View>(R.id.btnPrint)!!.performClick()
        var sent = ""
        // Waits up to 20 s for the first dashed separator.
        waitFor(20000) { sent += sink.sent(); sent.contains("--------------------------------") }
        receipt.findViewById<View>(R.id.btnPrint)!!.performClick()
        // Pressing print again right away is refused.
        assertEquals("Anda sudah mencetak struk ini, mohon tunggu 1 menit untuk cetak ulang.", ShadowToast.getTextOfLatestToast())
        // Leaving the screen while the job runs destroys it; the job goes on.
        assertTrue(receipt.delayCetak)
        screen.pause().stop().destroy()
        assertTrue(receipt.supportFragmentManager.isDestroyed)
        // Two separators split the output into three parts, so both receipts have gone out.
        waitFor(20000) { sent += sink.sent(); sent.split("--------------------------------").size == 3 }
        // The shop name sits between the bytes of setBold(true, true) and setBold(false, false)
        // from BluetoothPrinterTest, so it prints bold and large.
        assertTrue(sent.contains("\u001bE\u0001\u001d!\u0011ZALVAVIK CELL\n\u001bE\u0000\u001d!\u0000"))
        // These bytes open the raster image in BluetoothPrinterTest, so a barcode image was sent.
        assertTrue(sent.contains("\u001dv0\u0000"))
        assertTrue(sent.contains("ID Transaksi : 1002"))
        // totalStruk ends as receipts printed over total, 2/2.
        assertEquals("2/2", receipt.viewModel!!.totalStruk)
    }

    @Test
    fun printingOneTransferReceiptSendsItWithoutSeparator() {
        val (device, sink) = printer()
        Printooth.setPrinter("Printer A", device.address)
        val struk = transaksi.get("1002").toString()
        val receipt = open(Bundle().apply { putBoolean("transfer", true); putString("data", "{\"struk\":$struk}") })
        receipt.findViewById<View>(R.id.btnPrint)!!.performClick()
        var sent = ""
        // Waits until SUKSES has been sent and delayCetak is false again.
        waitFor { sent += sink.sent(); sent.contains("SUKSES") && !receipt.delayCetak }
        assertTrue(sent.contains("Produk : Token PLN 20.000"))
        assertFalse(sent.contains("----"))
    }

    @Test
    fun withoutSavedPrinterPrintOpensTheScanScreen() {
        val receipt = open(Bundle().apply { putString("data", result(1001)) })
        receipt.findViewById<View>(R.id.btnPrint)!!.performClick()
        // Without a saved printer, print starts the scan screen for a result instead of printing.
        val scan = shadowOf(receipt).nextStartedActivityForResult
        assertEquals(ScanningActivity.SCANNING_FOR_PRINTER, scan.requestCode)
        assertEquals(ScanningActivity::class.java.name, scan.intent.component!!.className)
    }

    @Test
    fun failedConnectionSaysThePrinterIsNotConnected() {
        val (device, _) = printer()
        // The socket is closed in advance so the connection attempt fails.
        device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close()
        Printooth.setPrinter("Printer A", device.address)
        val receipt = open(Bundle().apply { putString("data", result(1001)) })
        receipt.findViewById<View>(R.id.btnPrint)!!.performClick()
        // Polled, since the failure toast comes after the click returns.
        waitFor { ShadowToast.getTextOfLatestToast() == "Printer tidak terhubung." }
    }
}
