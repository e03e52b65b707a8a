/*
 * Drives ScanningActivity with Bluetooth broadcasts sent by hand: each test starts with bonded
 * Printer A, whose socket writes land in sink, and unbonded Printer B, then replays discovery and
 * bond changes. The checks cover the listed rows, the printer Printooth keeps, toasts, the
 * activity result and the bytes of a test print.
 */
package com.zalvavik.android.libs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvavik.android.R
import com.zalvavik.android.app
import com.zalvavik.android.application.MainApplication
import com.zalvavik.android.libs.printooth.Printooth
import com.zalvavik.android.libs.printooth.ui.ScanningActivity
import com.zalvavik.android.printer
import com.zalvavik.android.sent
import com.zalvavik.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.Run

@RunWith(RobolectricTestRunner::class)
class ScanningActivityTest {

    /**
     * A getter, so each use asks the current application's BluetoothManager.
     */
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private lateinit var bonded: BluetoothDevice
    private lateinit var found: BluetoothDevice
    private lateinit var sink: java.io.PipedInputStream

    @Before
    fun radio() {
        Run.grantPermissions()
        Run.locationFix(-6.2, 106.8)
        // printer() bonds Printer A and returns the stream its socket writes reach.
        printer().let { bonded = it.first; sink = it.second }
        found = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        shadowOf(found).setName("Printer B")
        // Printer B starts unbonded, so tapping it must pair before it can be saved.
        shadowOf(found).setBondState(BluetoothDevice.BOND_NONE)
    }

    /** Sends a broadcast as the Bluetooth stack would. */
    private fun broadcast(action: String, device: BluetoothDevice? = null, previous: Int = 0, state: Int = 0) {
        // Sent through app.sendBroadcast; bond states a caller leaves out go as 0.
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state))
        // A brief idle lets the receivers run before the next step.
        Run.idleUntil({ true }, 20)
    }

    private fun scan(): ScanningActivity {
        // setup takes the screen to resumed before the broadcasts below.
        val scan = Robolectric.buildActivity(ScanningActivity::class.java).setup().get()
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        broadcast(BluetoothDevice.ACTION_FOUND, found)
        // Bonded Printer A is reported found as well; the list still shows it once, ahead of
        // Printer B.
        broadcast(BluetoothDevice.ACTION_FOUND, bonded)
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        return scan
    }

    private fun ScanningActivity.rows(): List<CheckedTextView> {
        val printers = findViewById<RecyclerView>(R.id.printers)!!
        // Idles first so the RecyclerView lays out its rows; only laid-out children are counted.
        Run.idleUntil({ true }, 20)
        return (0 until printers.childCount).map { printers.getChildAt(it).findViewById(R.id.name)!! }
    }

    @Test
    fun scanListsBondedAndFoundPrintersOnceEach() {
        val scan = scan()
        assertEquals(listOf("Printer A", "Printer B"), scan.rows().map { it.text.toString() })
        assertEquals("Pilih Printer", scan.findViewById<TextView>(R.id.txtTitle)!!.text.toString())
        // With no bonded devices and nothing found, a new screen shows the not-found title.
        shadowOf(adapter).setBondedDevices(emptySet())
        val empty = Robolectric.buildActivity(ScanningActivity::class.java).setup().get()
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        assertEquals("Pinter Tidak Ditemukan", empty.findViewById<TextView>(R.id.txtTitle)!!.text.toString())
    }

    @Test
    fun tappingABondedPrinterSavesIt() {
        val scan = scan()
        // Row 0 is the bonded Printer A.
        scan.rows()[0].performClick()
        assertEquals(bonded.address, Printooth.getPairedPrinter()!!.address)
        // Rows are looked up again because the list may rebind after the tap.
        val row = scan.rows()[0]
        assertTrue(row.isChecked)
        val icon = (row.parent as android.view.View).findViewById<ImageView>(R.id.pairedPrinter)!!
        assertEquals(R.drawable.ic_printer_active, shadowOf(icon.drawable).createdFromResId)
        assertTrue(scan.findViewById<android.view.View>(R.id.btnTesPrint)!!.isEnabled)
        // The result is set on the tap itself, before btnSimpan finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        scan.findViewById<android.view.View>(R.id.btnSimpan)!!.performClick()
        assertTrue(scan.isFinishing)
    }

    @Test
    fun tappingANewPrinterPairsItAndSavesItOnceBonded() {
        val scan = scan()
        scan.rows()[1].performClick()
        // An unbonded printer is not saved on tap; only the change to bonded saves it.
        assertNull(Printooth.getPairedPrinter())
        // The shadow state is set too, so reading the device agrees with the broadcast.
        shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED)
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED)
        assertEquals(found.address, Printooth.getPairedPrinter()!!.address)
        assertEquals("Perangkat printer terhubung.", ShadowToast.getTextOfLatestToast())
    }

    /** Bond state changes: bonded to none unpairs, bonding to none is a failed pairing. */
    @Test
    fun unpairingTheSavedPrinterClearsItAndAFailedPairingSaysSo() {
        Printooth.setPrinter("Printer A", bonded.address)
        scan()
        // This failed pairing of Printer B leaves the saved Printer A in place.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)
        assertEquals("Gagal menghubungkan.", ShadowToast.getTextOfLatestToast())
        assertTrue(Printooth.hasPairedPrinter())
        // Only the saved printer's own unbond clears it.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, bonded, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE)
        assertFalse(Printooth.hasPairedPrinter())
    }

    @Test
    fun refusingToTurnBluetoothOnClosesTheScreen() {
        shadowOf(adapter).setEnabled(false)
        val scan = Robolectric.buildActivity(ScanningActivity::class.java).setup().get()
        val request = shadowOf(scan).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        // The cancel comes back as the system's enable dialog would send it.
        shadowOf(scan).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(scan.isFinishing)
    }

    @Test
    fun testPrintSendsTheCounterNameTheTimeAndTheCentredTitle() {
        // The counter name in the cache becomes the test print's header line.
        MainApplication.putToCache("nama_konter", "Konter Maju")
        Printooth.setPrinter("Printer A", bonded.address)
        val scan = scan()
        scan.findViewById<android.view.View>(R.id.btnTesPrint)!!.performClick()
        var sent = ""
        // sent() returns only new bytes, so pieces are joined until the title arrives.
        waitFor { sent += sink.sent(); sent.contains("TES PRINT STRUK") }
        // The bytes before the name are the bold-on bytes of setBold(true, true) in
        // BluetoothPrinterTest followed by the size bytes of setBold(false, false), so the name
        // prints bold at normal size.
        assertTrue(sent.contains("\u001bE\u0001\u001d!\u0000** Konter Maju **\n"))
        // The clock is not fixed, so date and time are checked only by shape: two digits, two
        // digits, four digits, then hh:mm:ss.
        assertTrue(Regex("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\n").containsMatchIn(sent))
        // The title follows the bytes setAlign(ALIGN_CENTER) sends in BluetoothPrinterTest.
        assertTrue(sent.contains("\u001ba\u0001TES PRINT STRUK"))
    }
}
