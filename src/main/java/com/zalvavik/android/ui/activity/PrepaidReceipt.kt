/*
 * Shows one or more transaction receipts in a swipeable pager and lets the user print them to a
 * paired Bluetooth printer or share them as images. onCreate picks the data source from the intent
 * extras: JSON passed in directly, or a list of transaction ids that getData fetches from the view
 * model in pages of five. Either path ends in init, which builds the pages through setupViewPager
 * and wires the print, share and printer-settings buttons. The print overloads connect through
 * BluetoothPrinter and send each receipt line, then a CODE_128 barcode of the destination. The
 * flags clicked, delayCetak, share and toSettings are shared between printing and the lifecycle
 * callbacks, which turn Bluetooth off on leaving unless one of these flags holds it on.
 */
package com.zalvavik.android.ui.activity

import android.app.Dialog
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.hss01248.dialog.StyledDialog
import com.zalvavik.android.R
import com.zalvavik.android.databinding.PrepaidReceiptBinding
import com.zalvavik.android.helper.BluetoothPrinter
import com.zalvavik.android.helper.FileUtil
import com.zalvavik.android.helper.HeadersUtil
import com.zalvavik.android.helper.Prefs
import com.zalvavik.android.helper.ScreenshotUtil
import com.zalvavik.android.libs.printooth.Printooth
import com.zalvavik.android.libs.printooth.data.BluetoothCallback
import com.zalvavik.android.libs.printooth.ui.ScanningActivity
import com.zalvavik.android.libs.printooth.utilities.Bluetooth
import com.zalvavik.android.model.transaksi.Struk
import com.zalvavik.android.model.transfer.Result
import com.zalvavik.android.ui.fragment.ReceiptPage
import com.zalvavik.android.viewmodel.PrepaidReceiptViewModel

import java.io.File
import java.util.Calendar
import java.util.EnumMap
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import pub.devrel.easypermissions.EasyPermissions

class PrepaidReceipt : BaseActivity() {

    /**
     * Assigned in onCreate and dereferenced with !! everywhere else, so nothing here may run
     * before onCreate.
     */
    private var binding: PrepaidReceiptBinding? = null
    var viewModel: PrepaidReceiptViewModel? = null
    var mPrinter: BluetoothPrinter? = null
    var bundle: Bundle? = null
    /**
     * Tap guard for printing. It is set when a print starts and cleared by a Handler 5000 ms
     * later, or when printing ends. A second tap inside that window only shows a toast.
     */
    var clicked = false
    /**
     * True from a successful printer connection until the last receipt is sent. While it is set,
     * print refuses to start, back presses are ignored, and onStop and onDestroy leave Bluetooth
     * and the printer alone.
     */
    var delayCetak = false
    /**
     * Number of five-id pages that getData must fetch. It is recomputed on every getData call.
     */
    var total = 0
    private var loading: Dialog? = null
    /**
     * Set just before the share chooser opens so that onStop keeps Bluetooth on while the chooser
     * is in front. onStart and onResume clear it when the activity returns.
     */
    private var share = false
    /**
     * Content URIs for a multi-receipt share. The share handler replaces this list on each tap.
     */
    private var imageUriArray: ArrayList<Uri> = ArrayList()
    /**
     * Receipts accumulated across getData pages. Page 0 clears it, and init receives it once the
     * last page has arrived.
     */
    val struks: MutableList<Struk> = ArrayList()

    /**
     * Replaced on every setupViewPager call. The share handler reads the pages through it.
     */
    private var adapter: ViewPagerAdapter? = null
    private var bluetooth: Bluetooth? = null
    /**
     * True while ScanningActivity is open for printer selection, and cleared in onActivityResult.
     * While it is set, onStop, onBackPressed, onDestroy and the denied-activation callback leave
     * Bluetooth and delayCetak alone.
     */
    private var toSettings = false

    override fun onCreate(savedInstanceState: Bundle?) {
        shouldChangeStatusBarTintToDark = false
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.prepaid_receipt)
        viewModel = ViewModelProvider(this).get(PrepaidReceiptViewModel::class.java)
        binding?.viewmodel = viewModel

        // Created before init registers its callback and before onStart forwards to it. Every
        // lifecycle method dereferences it with !!.
        bluetooth = Bluetooth(this)

        setSupportActionBar(binding?.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back_black)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        // Kept so getData can check from_notif later. Every path below reads the extras with !!,
        // so the activity expects to be started with extras.
        bundle = intent.extras
        // When the activity was opened from a notification, that notification is cancelled using
        // the id passed in id_notif.
        if (bundle!!.containsKey("id_notif")) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
            manager!!.cancel(bundle!!.getInt("id_notif"))
        }
        // A transfer extra that is present but false leads to no init call at all. In that case
        // the pager stays empty and no button is wired.
        if (intent.extras!!.containsKey("transfer")) {
            if (intent.extras!!.getBoolean("transfer")) {
                val result = Gson().fromJson(intent.extras!!.getString("data"), Result::class.java)
                init(result)
            }
        } else {
            // Gson returns null for a null JSON string, so a missing data extra lands in the
            // id_trx fallback below.
            val result: com.zalvavik.android.model.transaksi.Result? = Gson().fromJson(intent.extras!!.getString("data"), com.zalvavik.android.model.transaksi.Result::class.java)
            if (result == null) {
                if (intent.extras!!.containsKey("id_trx")) {
                    // id_trx holds a JSON array of longs. All of its ids are fetched, five per
                    // request.
                    val idTransaksi: MutableList<Long> = Gson().fromJson(intent.extras!!.getString("id_trx"), object : TypeToken<List<Long>>() {}.type)
                    Log.i("ID TRX POST", "onCreate: " + intent.extras!!.getString("id_trx"))
                    StyledDialog.dismissLoading(this@PrepaidReceipt)
                    // Any earlier loading dialog is dismissed before this one is shown.
                    // setupViewPager dismisses it once the fetched pages exist.
                    loading = StyledDialog.buildLoading("Loading").show()
                    getData(idTransaksi, 0)
                } else {
                    val toast = Toast.makeText(this@PrepaidReceipt, "Data tidak ada", Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            } else {
                init(result)
            }
        }
    }

    /**
     * Creates one ReceiptPage per receipt, each receiving its receipt as JSON under the "data"
     * argument key.
     */
    private fun setupViewPager(viewPager: ViewPager, result: List<Struk>) {
        adapter = ViewPagerAdapter(supportFragmentManager)
        for (i in result) {
            val bundle = Bundle()
            bundle.putString("data", Gson().toJson(i))
            val receiptPage = ReceiptPage()
            receiptPage.arguments = bundle
            adapter!!.addFragment(receiptPage)
        }
        viewPager.adapter = adapter
        // Keeping every page within the offscreen limit keeps each page's view alive. The share
        // handler depends on this, because it screenshots each page's binding.container.
        viewPager.offscreenPageLimit = adapter!!.count
        // With two receipts, kolektif and indicator become true and totalStruk becomes "2". print
        // later overwrites totalStruk with progress text such as "1/2".
        viewModel!!.kolektif = adapter!!.count > 1
        viewModel!!.totalStruk = adapter!!.count.toString()
        viewModel!!.indicator = adapter!!.count > 1

        binding!!.viewpagerPagerIndicator.attachToViewPager(binding!!.viewpager)

        // post waits until the pager has been laid out. The coroutine then waits a further 500 ms
        // before dismissing the loading dialog, and GlobalScope.launch runs it on the Default
        // dispatcher, off the main thread.
        binding?.viewpager?.post {
            GlobalScope.launch {
                delay(500)
                StyledDialog.dismissLoading(this@PrepaidReceipt)
            }
        }
    }

    /**
     * Overload for a single model.struk.Struk. It builds one page with no offscreen limit or
     * indicator settings and dismisses the loading dialog right away.
     */
    private fun setupViewPager(viewPager: ViewPager, result: com.zalvavik.android.model.struk.Struk) {
        adapter = ViewPagerAdapter(supportFragmentManager)
        val bundle = Bundle()
        bundle.putString("data", Gson().toJson(result))
        val receiptPage = ReceiptPage()
        receiptPage.arguments = bundle
        adapter!!.addFragment(receiptPage)
        viewPager.adapter = adapter
        StyledDialog.dismissLoading(this@PrepaidReceipt)
    }

    /**
     * Keeps fragments in insertion order. getItem returns the stored instance rather than a new
     * one, which is what lets the share handler reach a page's binding through getItem.
     */
    inner class ViewPagerAdapter(manager: FragmentManager?) : FragmentStatePagerAdapter(manager!!) {

        private val mFragmentList: MutableList<Fragment> = ArrayList()
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment) {
            mFragmentList.add(fragment)
        }

        /**
         * Returning null means the pager shows no page titles.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        bluetooth!!.onActivityResult(requestCode, resultCode)
        toSettings = false

        // SCANNING_FOR_PRINTER is the printer scan screen opened from the settings button and from
        // print(). toSettings is cleared on any result, so later lifecycle callbacks may turn
        // Bluetooth off again.
        if (resultCode == RESULT_OK && requestCode == ScanningActivity.SCANNING_FOR_PRINTER) {
            StyledDialog.dismissLoading(this@PrepaidReceipt)
            val toast = Toast.makeText(this@PrepaidReceipt, "Printer Ready", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }

        // Runs after any activity result. If there is still no paired printer and the Bluetooth
        // permissions are granted, the user is told the printer is not connected and delayCetak is
        // reset so a later print is not blocked. When permissions are missing, no toast is shown.
        if (!Printooth.hasPairedPrinter()) {
            if (EasyPermissions.hasPermissions(this, *bluetoothPermissions)) {
                StyledDialog.dismissLoading(this@PrepaidReceipt)
                Log.d("BluetoothPrinter", "Conection failed")
                val toast = Toast.makeText(this@PrepaidReceipt, "Printer tidak terhubung.", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
                delayCetak = false
            }
        }
    }

    /**
     * Fetches receipts for idTrx one page of five at a time; refid is the zero-based page index.
     * Each response that echoes refid is appended to struks. The method then calls itself with
     * refid + 1, or, on the last page, passes the whole list to init. Error responses stop the
     * chain.
     */
    fun getData(idTrx: List<Long>, refid: Int) {
        // Receipts are requested in pages of 5 transaction ids
        val idT: MutableList<Long> = ArrayList()
        // Ceiling of size / 5. For 12 ids: 12 / 5 = 2, and the remainder of 2 raises total to 3.
        // The pages are then ids 0..4, 5..9 and 10..11.
        total = idTrx.size / 5
        if (idTrx.size % 5 != 0) {
            total += 1
        }
        // The last page ends at idTrx.size and every other page ends at (refid + 1) * 5. A
        // single-id list skips subList and is sent whole.
        idT.addAll(if (idTrx.size > 1) idTrx.subList(refid * 5, if (refid == total - 1) idTrx.size else (refid + 1) * 5) else idTrx)
        val observable = viewModel!!.struk(true, HeadersUtil.getInstance(this).headers, this, idT, refid)
        // Each call attaches a new observer to the returned LiveData, using the activity as
        // lifecycle owner.
        observable.observe(this) { response ->
            if (response != null) {
                if (response.status.lowercase(Locale.getDefault()) == "ok") {
                    // A response is used only when it echoes this call's refid. Page 0 clears
                    // struks first, so starting the fetch again does not keep receipts from the
                    // earlier run.
                    if (response.result.refid.toInt() == refid) {
                        if (refid == 0) struks.clear()
                        struks.addAll(response.result.struk)
                        if (total - 1 == refid) {
                            init(struks)
                        } else getData(idTrx, refid + 1)
                    }
                } else {
                    // Error codes other than 214 and 227 show a non-cancelable dialog with the
                    // server's description. The positive button acts by code: 401 clears Prefs and
                    // restarts at SplashScreen in a fresh task, 206 calls finishAffinity, and 163
                    // returns RESULT_OK. Code 135 relabels that button and adds a "Tidak" button
                    // that only closes the dialog.
                    if (response.errorCode != 214 && response.errorCode != 227) {
                        val builder = AlertDialog.Builder(this@PrepaidReceipt)
                        builder.setTitle("Peringatan!")
                        builder.setMessage(response.description)
                        val text = if (response.errorCode == 135) "Ya" else "OK"
                        builder.setPositiveButton(text) { dialog: DialogInterface?, which: Int ->
                            if (response.errorCode == 401) {
                                Prefs.clear()
                                startActivity(Intent(this@PrepaidReceipt, SplashScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                            } else if (response.errorCode == 206) {
                                finishAffinity()
                            } else if (response.errorCode == 163) {
                                setResult(RESULT_OK)
                                finish()
                            }
                        }
                        if (response.errorCode == 135) {
                            builder.setNegativeButton("Tidak", null)
                        }
                        builder.setCancelable(false)
                        // Showing a dialog on a finishing activity fails with a window token
                        // error, so the dialog is skipped in that state.
                        if (!this@PrepaidReceipt.isFinishing) {
                            builder.show()
                        }
                    } else {
                        // Codes 214 and 227 end here. When the from_notif key is present,
                        // MainActivity is opened only if its value is true, and this activity
                        // stays open. Without that key, 227 opens MainActivity and finishes, while
                        // 214 finishes with RESULT_OK.
                        if (bundle!!.containsKey("from_notif")) {
                            if (bundle!!.getBoolean("from_notif")) {
                                startActivity(Intent(this@PrepaidReceipt, MainActivity::class.java).putExtra("trx", "sukses"))
                            }
                        } else if (response.errorCode == 227) {
                            startActivity(Intent(this@PrepaidReceipt, MainActivity::class.java).putExtra("trx", "sukses"))
                            finish()
                        } else {
                            setResult(RESULT_OK)
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the runtime type of res. Each branch builds the pager and binds the print
     * button to the print overload for its receipt type. The share, settings, shadow and
     * Bluetooth-callback wiring after the branches is common to all inputs, so calling init again
     * just replaces every listener.
     */
    fun init(res: Any) {
        if (res is com.zalvavik.android.model.transaksi.Result) {
            viewModel!!.idTransaksi = res.trxID.toString()
            setupViewPager(binding!!.viewpager, res.struk)

            binding!!.btnPrint.setOnClickListener {
                Log.i("DELAY", "Value : $delayCetak clicked $clicked")
                // The listener is registered before the permission request so that the request's
                // outcome reaches it. Printing starts only when the permissions are granted.
                setOnPermissionResultListener { granted ->
                    if (granted) {
                        print(res.struk)
                    }
                }
                bluetoothScanPermissions()
            }
        } else if (res is Result) {
            setupViewPager(binding!!.viewpager, res.struk)

            binding!!.btnPrint.setOnClickListener {
                Log.i("DELAY", "Value : $delayCetak clicked $clicked")
                setOnPermissionResultListener { granted ->
                    if (granted) {
                        print(res.struk)
                    }
                }
                bluetoothScanPermissions()
            }
        } else if (res is List<*>) {
            // The cast is unchecked. The element type is tested on the first element only, and the
            // other elements are assumed to match.
            val result = res as List<Struk>
            if (result[0] is Struk) {
                setupViewPager(binding!!.viewpager, result)
                binding!!.btnPrint.setOnClickListener {
                    Log.i("DELAY", "Value : $delayCetak clicked $clicked")
                    setOnPermissionResultListener { granted ->
                        if (granted) {
                            print(result)
                        }
                    }
                    bluetoothScanPermissions()
                }
            }
        }

        // screenshot is true only while the pages are captured. With several pages, each page
        // becomes a JPEG in the app's external Pictures folder, named by the current time in
        // milliseconds, and all are sent in one ACTION_SEND_MULTIPLE chooser. A page whose capture
        // returns null shows a toast and is left out, while the rest are still shared.
        binding!!.btnBagikan.setOnClickListener {
            viewModel!!.screenshot = true
            if (adapter!!.count > 1) {
                imageUriArray = ArrayList()
                // Loop all the receipts if there are more than 1
                for (i in 0 until adapter!!.count) {
                    val container = (adapter!!.getItem(i) as ReceiptPage).binding.container

                    //create a bitmap
                    val screen = ScreenshotUtil.getInstance().takeScreenshotForView(container)

                    if (screen != null) {
                        val file = File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "${Calendar.getInstance().timeInMillis}.jpg")

                        Log.i("PATH", "onCreate: ${this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)} $screen")
                        val imagePath = FileUtil.getInstance().storeBitmap(screen, file)
                        // The authority string must match a FileProvider declared for this
                        // package, or getUriForFile throws IllegalArgumentException.
                        val imageUri: Uri = FileProvider.getUriForFile(this, applicationContext.packageName + ".fileprovider", imagePath)
                        imageUriArray.add(imageUri)
                    } else {
                        val toast = Toast.makeText(this@PrepaidReceipt, "Gagal Sharing", Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND_MULTIPLE
                shareIntent.type = "image/*"
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriArray)
                // Set before the chooser starts, so the onStop it causes sees share = true and
                // leaves Bluetooth on.
                share = true
                startActivity(Intent.createChooser(shareIntent, "Bagikan Struk"))
            } else {
                // With a single page, only the page currently shown is captured and shared with
                // ACTION_SEND.
                val container = (adapter!!.getItem(binding!!.viewpager.getCurrentItem()) as ReceiptPage).binding.container

                //create a bitmap
                val screen = ScreenshotUtil.getInstance().takeScreenshotForView(container)

                if (screen != null) {
                    val file = File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "${Calendar.getInstance().timeInMillis}.jpg")

                    Log.i("PATH", "onCreate: ${this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)} $screen")
                    val imagePath = FileUtil.getInstance().storeBitmap(screen, file)

                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    Log.i("File Provider", "init: " + applicationContext.packageName + ".fileprovider")
                    shareIntent.type = "image/*"
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, applicationContext.packageName + ".fileprovider", imagePath))
                    share = true
                    startActivity(Intent.createChooser(shareIntent, "Bagikan Struk"))
                } else {
                    val toast = Toast.makeText(this@PrepaidReceipt, "Gagal Sharing", Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
            viewModel!!.screenshot = false
        }

        // Opens the printer scanner once the permissions are granted. toSettings is set only in
        // that case, so that onStop, triggered by the scanner coming to the front, does not switch
        // Bluetooth off.
        binding!!.btnPengaturan.setOnClickListener {
            val intent = Intent(this@PrepaidReceipt, ScanningActivity::class.java)
            intent.putExtra(ScanningActivity.EXTRA_FROM_STRUK, true)
            setOnPermissionResultListener { granted ->
                if (granted) {
                    startActivityForResult(intent, ScanningActivity.SCANNING_FOR_PRINTER)
                    toSettings = true
                }
            }
            bluetoothScanPermissions()
        }
        // Tapping the shadow closes the settings panel state. onBackPressed clears the same flag
        // first.
        binding!!.bgShadow.setOnClickListener { viewModel!!.isPengaturan = false }

        // Only onUserDeniedActivation has an effect. When the user refuses to turn Bluetooth on
        // while not in the scanner, delayCetak is reset so printing can be tried again.
        bluetooth!!.setBluetoothCallback(object : BluetoothCallback {
            override fun onBluetoothTurningOn() {
                Log.i("BLUETOOTH", "onBluetoothOn: BLUETOOTH TURNING ON")
            }
            override fun onBluetoothOn() {
                Log.i("BLUETOOTH", "onBluetoothOn: BLUETOOTH ON")
            }
            override fun onBluetoothTurningOff() {
                Log.i("BLUETOOTH", "onBluetoothOn: BLUETOOTH TURNING OFF")
            }
            override fun onBluetoothOff() {
                Log.i("BLUETOOTH", "onBluetoothOn: BLUETOOTH OFF")
            }
            override fun onUserDeniedActivation() {
                if (!toSettings) delayCetak = false
            }
        })
    }

    /**
     * Polls once per second on the main looper until Bluetooth is on, then triggers the print
     * button as if it were tapped.
     */
    private fun autoPrint() {
        if (bluetooth!!.isEnabled) {
            StyledDialog.dismissLoading(this@PrepaidReceipt)
            binding!!.btnPrint.performClick()
        } else {
            Handler().postDelayed({ autoPrint() }, 1000)
        }
    }

    /**
     * Guards run in a fixed order: no paired printer opens the scanner, Bluetooth off asks to
     * enable it, and clicked and delayCetak each reject repeated prints with a toast. Only after
     * all of them pass does it connect. Printing then runs in a coroutine with a 2000 ms pause
     * between receipts.
     */
    private fun print(result: List<Struk>) {

        if (Printooth.hasPairedPrinter()) {
            if (bluetooth!!.isEnabled) {
                if (!clicked) {
                    clicked = true
                    // This clears after five seconds even when printing takes longer. From the
                    // connection onward, delayCetak is what blocks a second print.
                    Handler().postDelayed({ clicked = false }, 5000)
                    if (!delayCetak) {
                        StyledDialog.dismissLoading(this@PrepaidReceipt)
                        loading = StyledDialog.buildLoading("Loading").show()
                        // The device is looked up by the paired printer's address on the default
                        // adapter. A fresh BluetoothPrinter is created for each print.
                        val printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Printooth.getPairedPrinter()!!.address)
                        Log.i("PRINTER DEVICE", "print: " + printer.address)
                        mPrinter = BluetoothPrinter(printer)
                        mPrinter!!.connectPrinter(object : BluetoothPrinter.PrinterConnectListener {
                            override fun onConnected() {
                                // Set only after a successful connection, so a failed connection
                                // never leaves printing blocked.
                                delayCetak = true
                                Log.i("BluetoothPrinter", "Conection success")
                                StyledDialog.dismissLoading(this@PrepaidReceipt)
                                loading = StyledDialog.buildLoading("Sedang mencetak").show()
                                // The "printing" dialog closes after 5000 ms no matter how far the
                                // coroutine has got.
                                Handler().postDelayed({ StyledDialog.dismiss(loading) }, 5000)
                                GlobalScope.launch {
                                    val totalStruk = result.size
                                    var position = 1
                                    for (struk in result) {
                                        // Progress counter for the view model. Three receipts give
                                        // "1/3", then "2/3", then "3/3".
                                        viewModel!!.totalStruk = "$position/$totalStruk"
                                        position += 1
                                        mPrinter!!.setAlign(BluetoothPrinter.ALIGN_LEFT)
                                        // Bold and large arrive as 1L flags. Each line ends with a
                                        // newline, so an empty text prints two blank lines.
                                        // Styling is reset after any styled line so it does not
                                        // carry into the next one.
                                        for (echo in struk.data!!) {
                                            Log.i("PRINT", "onConnected: " + echo.text)
                                            mPrinter!!.setBold(echo.bold == 1L, echo.large == 1L)
                                            if (echo.text != "") {
                                                mPrinter!!.printText(echo.text)
                                            } else {
                                                mPrinter!!.addNewLine()
                                            }
                                            mPrinter!!.addNewLine()
                                            if (echo.bold == 1L || echo.large == 1L) {
                                                mPrinter!!.setBold(false, false)
                                            }
                                        }
                                        mPrinter!!.addNewLine()
                                        // The destination is URI-encoded with Uri.encode, rendered
                                        // into a 380x80 CODE_128 matrix, copied pixel by pixel
                                        // into a bitmap and printed. If the writer throws, the
                                        // barcode is skipped and the receipt continues.
                                        if (struk.tujuan != null) {
                                            try {
                                                val value = Uri.encode(struk.tujuan!!, "utf-8")
                                                val matrix: BitMatrix = MultiFormatWriter().encode(value, BarcodeFormat.CODE_128, 380, 80)
                                                val bitmap = Bitmap.createBitmap(380, 80, Bitmap.Config.ARGB_8888)
                                                for (x in 0 until 380) {
                                                    for (y in 0 until 80) {
                                                        bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                                                    }
                                                }

                                                mPrinter!!.printImage(bitmap)
                                                mPrinter!!.setAlign(BluetoothPrinter.ALIGN_LEFT)
                                            } catch (e: WriterException) {
                                                e.printStackTrace()
                                            }
                                        }
                                        mPrinter!!.addNewLine()
                                        // The separator line is printed only in multi-receipt
                                        // prints, and it follows every receipt, including the
                                        // last.
                                        if (result.size > 1) mPrinter!!.printText("--------------------------------")
                                        mPrinter!!.addNewLine()
                                        mPrinter!!.addNewLine()
                                        delay(2000)
                                    }
                                    // Both flags are cleared only after the last receipt and its
                                    // 2000 ms pause, so the whole batch counts as one print.
                                    clicked = false
                                    delayCetak = false
                                }
                            }

                            // delayCetak is still false at this point, so the user can tap print
                            // again. The toast appears only when the Bluetooth permissions are
                            // granted.
                            override fun onFailed() {
                                StyledDialog.dismissLoading(this@PrepaidReceipt)
                                Log.d("BluetoothPrinter", "Conection failed")
                                if (EasyPermissions.hasPermissions(this@PrepaidReceipt, *bluetoothPermissions)) {
                                    val toast = Toast.makeText(this@PrepaidReceipt, "Printer tidak terhubung.", Toast.LENGTH_SHORT)
                                    toast.setGravity(Gravity.CENTER, 0, 0)
                                    toast.show()
                                }
                            }
                        })
                    } else {
                        val toast = Toast.makeText(this@PrepaidReceipt, "Anda sudah mencetak struk ini, mohon tunggu 1 menit untuk cetak ulang.", Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                } else {
                    val toast = Toast.makeText(this@PrepaidReceipt, "Anda sudah mencetak struk ini, mohon tunggu 1 menit untuk cetak ulang.", Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            } else {
                // After asking to enable Bluetooth, printing does not resume on its own; the user
                // has to tap print again.
                StyledDialog.dismiss(loading)
                bluetooth!!.enable(this@PrepaidReceipt)
            }
        } else {
            // Opens the scanner directly, with no permission step. toSettings keeps Bluetooth on
            // while the scanner is open.
            toSettings = true
            val intent = Intent(this@PrepaidReceipt, ScanningActivity::class.java)
            intent.putExtra(ScanningActivity.EXTRA_FROM_STRUK, true)
            startActivityForResult(intent, ScanningActivity.SCANNING_FOR_PRINTER)
        }
    }

    /**
     * Single-receipt overload with the same guard order. Here the lines are sent directly inside
     * onConnected, with no coroutine and no pause, and clicked and delayCetak are cleared as soon
     * as everything has been sent.
     */
    private fun print(result: com.zalvavik.android.model.struk.Struk) {
        if (Printooth.hasPairedPrinter()) {
            if (bluetooth!!.isEnabled) {
                if (!clicked) {
                    clicked = true
                    Handler().postDelayed({ clicked = false }, 5000)
                    if (!delayCetak) {
                        StyledDialog.dismissLoading(this@PrepaidReceipt)
                        loading = StyledDialog.buildLoading("Loading").show()
                        val printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Printooth.getPairedPrinter()!!.address)
                        Log.i("PRINTER DEVICE", "print: " + printer.address)
                        mPrinter = BluetoothPrinter(printer)
                        mPrinter!!.connectPrinter(object : BluetoothPrinter.PrinterConnectListener {
                            override fun onConnected() {
                                Log.i("BluetoothPrinter", "Conection success")
                                delayCetak = true
                                StyledDialog.dismissLoading(this@PrepaidReceipt)
                                loading = StyledDialog.buildLoading("Sedang mencetak").show()
                                Handler().postDelayed({ StyledDialog.dismiss(loading) }, 5000)
                                mPrinter!!.setAlign(BluetoothPrinter.ALIGN_LEFT)
                                for (echo in result.data) {
                                    Log.i("PRINT", "onConnected: " + echo.text)
                                    mPrinter!!.setBold(echo.bold == 1L, echo.large == 1L)
                                    if (echo.text != "") {
                                        mPrinter!!.printText(echo.text)
                                    } else {
                                        mPrinter!!.addNewLine()
                                    }
                                    mPrinter!!.addNewLine()
                                    if (echo.bold == 1L || echo.large == 1L) {
                                        mPrinter!!.setBold(false, false)
                                    }
                                }
                                mPrinter!!.addNewLine()
                                mPrinter!!.addNewLine()
                                mPrinter!!.addNewLine()
                                if (result.tujuan != null) {
                                    try {
                                        // The barcode is printed centred, then alignment goes
                                        // back to left for the text that follows.
                                        mPrinter!!.setAlign(BluetoothPrinter.ALIGN_CENTER)
                                        val value = Uri.encode(result.tujuan, "utf-8")
                                        val matrix: BitMatrix = MultiFormatWriter().encode(value, BarcodeFormat.CODE_128, 380, 80)
                                        val bitmap = Bitmap.createBitmap(380, 80, Bitmap.Config.ARGB_8888)
                                        for (x in 0 until 380) {
                                            for (y in 0 until 80) {
                                                bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                                            }
                                        }
                                        mPrinter!!.printImage(bitmap)
                                        mPrinter!!.setAlign(BluetoothPrinter.ALIGN_LEFT)
                                    } catch (e: WriterException) {
                                        e.printStackTrace()
                                    }
                                    mPrinter!!.addNewLine()
                                    mPrinter!!.addNewLine()
                                    mPrinter!!.addNewLine()
                                }
                                // Cleared right after the data is handed to the printer, so
                                // delayCetak blocks other actions only for the duration of this
                                // callback.
                                clicked = false
                                delayCetak = false
                                Log.i("CLICKED", "Value : $clicked")
                            }
                            override fun onFailed() {
                                StyledDialog.dismissLoading(this@PrepaidReceipt)
                                Log.d("BluetoothPrinter", "Conection failed")
                                if (EasyPermissions.hasPermissions(this@PrepaidReceipt, *bluetoothPermissions)) {
                                    val toast = Toast.makeText(this@PrepaidReceipt, "Printer tidak terhubung.", Toast.LENGTH_SHORT)
                                    toast.setGravity(Gravity.CENTER, 0, 0)
                                    toast.show()
                                }
                            }
                        })
                    } else {
                        val toast = Toast.makeText(this@PrepaidReceipt, "Anda sudah mencetak struk ini, mohon tunggu 1 menit untuk cetak ulang.", Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                } else {
                    val toast = Toast.makeText(this@PrepaidReceipt, "Anda sudah mencetak struk ini, mohon tunggu 1 menit untuk cetak ulang.", Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            } else {
                StyledDialog.dismiss(loading)
                bluetooth!!.enable(this@PrepaidReceipt)
            }
        } else {
            // Unlike the list overload, this opens the scanner only after the permissions are
            // granted. The loading dialog is dismissed at once.
            toSettings = true
            val intent = Intent(this@PrepaidReceipt, ScanningActivity::class.java)
            intent.putExtra(ScanningActivity.EXTRA_FROM_STRUK, true)
            setOnPermissionResultListener { granted ->
                if (granted) {
                    startActivityForResult(intent, ScanningActivity.SCANNING_FOR_PRINTER)
                }
            }
            bluetoothScanPermissions()
            StyledDialog.dismissLoading(this@PrepaidReceipt)
        }
    }

    /**
     * Returns null for null contents, or when the writer rejects the contents with
     * IllegalArgumentException. A WriterException propagates to the caller. The bitmap takes the
     * matrix's own size, which can differ from the requested width and height.
     */
    @Throws(WriterException::class)
    fun encodeAsBitmap(contents: String?, format: BarcodeFormat, img_width: Int, img_height: Int): Bitmap? {
        if (contents == null) {
            return null
        }

        var hints: MutableMap<EncodeHintType, Any?>? = null
        // A UTF-8 charset hint is added only when some character is above 0xFF. "é" (0xE9) adds no
        // hint, while "Ā" (0x100) adds UTF-8; without a hint, the writer's default charset
        // applies.
        val encoding = guessAppropriateEncoding(contents)
        if (encoding != null) {
            hints = EnumMap(EncodeHintType::class.java)
            hints[EncodeHintType.CHARACTER_SET] = encoding
        }

        val writer = MultiFormatWriter()
        val result: BitMatrix = try {
            writer.encode(contents, format, img_width, img_height, hints)
        } catch (iae: IllegalArgumentException) {
            return null
        }
        val width: Int = result.width
        val height: Int = result.height
        // Pixels are stored row by row, so (x, y) sits at y * width + x. With width 380, pixel (5,
        // 2) is index 765.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (result.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    private fun guessAppropriateEncoding(contents: CharSequence): String? {
        for (i in 0 until contents.length) {
            if (contents[i].code > 0xFF) {
                return "UTF-8"
            }
        }
        return null
    }

    /**
     * Coming back from the share chooser clears share here, so a later onStop may turn Bluetooth
     * off again.
     */
    override fun onStart() {
        super.onStart()
        bluetooth!!.onStart()
        if (share) share = false
    }

    override fun onResume() {
        super.onResume()
        if (share) share = false
    }

    /**
     * Back presses are ignored while delayCetak is set. Otherwise a press first closes the
     * settings panel. A second press relaunches MainActivity in a fresh task when the activity was
     * started with a notif extra, closes the printer connection, turns Bluetooth off unless the
     * scanner is open, and finishes.
     */
    override fun onBackPressed() {
        if (!delayCetak) {
            if (viewModel!!.isPengaturan) {
                viewModel!!.isPengaturan = false
            } else {
                if (intent.extras != null) {
                    if (intent.extras!!.containsKey("notif")) {
                        startActivity(Intent(this@PrepaidReceipt, MainActivity::class.java).putExtra("trx", "sukses").putExtra("jenis", intent.extras!!.getString("jenis")).putExtra("notifikasi", true).putExtra("notif", intent.extras!!.getString("notif")).putExtra("waktu", intent.extras!!.getLong("waktu")).putExtra("tujuan", intent.extras!!.getString("tujuan")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    }
                }
                mPrinter?.finish()
                if (bluetooth!!.isEnabled && !toSettings) {
                    bluetooth!!.disable(this@PrepaidReceipt)
                }
                super.onBackPressed()
            }
        }
    }

    override fun onStop() {
        // Bluetooth is turned off only when no scanner, share chooser or print is in progress.
        // bluetooth.onStop is forwarded only in that same case.
        if (bluetooth!!.isEnabled && !toSettings && !share && !delayCetak) {
            bluetooth!!.disable(this@PrepaidReceipt)
            bluetooth!!.onStop()
        }
        super.onStop()
    }

    override fun onDestroy() {
        // While a print is running, the printer connection and Bluetooth are left as they are when
        // the activity is destroyed.
        if (!delayCetak) {
            mPrinter?.finish()
            if (bluetooth != null && !share && bluetooth!!.isEnabled && !toSettings) {
                bluetooth!!.disable(this)
            }
        }
        super.onDestroy()
    }
}
