/*
 * Lists nearby and already-bonded Bluetooth devices so the user can pick or pair a receipt
 * printer, remembered through Printooth, then test-print on it and leave. onCreate builds the
 * screen, shows a loading dialog and creates a GPS detector. onStart asks that detector for the
 * GPS setting, and only a report of "enabled" runs setup, which registers the callbacks and either
 * turns Bluetooth on or starts scanning. Discovery callbacks fill the shared `devices` list that
 * the inner adapter draws from. Both action buttons are enabled only while the saved printer's
 * address is in that list and the loading dialog is gone. The `back` flag blocks leaving the
 * screen until a printer state has been settled.
 */
package com.zalvavik.android.libs.printooth.ui

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.core.content.ContextCompat

import com.hss01248.dialog.StyledDialog
import com.zalvavik.android.R
import com.zalvavik.android.databinding.ActivityScanningBinding
import com.zalvavik.android.databinding.BluetoothDeviceRowBinding
import com.zalvavik.android.helper.BluetoothPrinter
import com.zalvavik.android.libs.printooth.Printooth
import com.zalvavik.android.libs.printooth.data.BluetoothCallback
import com.zalvavik.android.libs.printooth.data.DeviceCallback
import com.zalvavik.android.libs.printooth.data.DiscoveryCallback
import com.zalvavik.android.libs.printooth.utilities.Bluetooth
import com.zalvavik.android.ui.activity.BaseActivity
import com.zalvavik.android.application.MainApplication

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.alexandroid.gps.GpsStatusDetector

/**
 * Implements the GPS detector callback because scanning is started only from onGpsSettingStatus,
 * never directly from the lifecycle methods.
 */
class ScanningActivity : BaseActivity(), GpsStatusDetector.GpsStatusDetectorCallBack {

    companion object {
        const val SCANNING_FOR_PRINTER = 115
        /**
         * Boolean extra read into fromStruk; when it is true, onBackPressed leaves Bluetooth
         * switched on.
         */
        const val EXTRA_FROM_STRUK = "extra_from_struk"
    }

    private var fromStruk = false
    private lateinit var adapter: BluetoothDevicesAdapter
    /**
     * Backing list for the adapter. Discovery refills it with bonded devices and then appends
     * found ones, and every enable check searches it for the saved printer's address.
     */
    private var devices = arrayListOf<BluetoothDevice>()
    private lateinit var binding: ActivityScanningBinding
    private lateinit var bluetooth: Bluetooth
    /**
     * Shown from onCreate until discovery finishes or onResume dismisses it; while it is showing,
     * buttons stay disabled and row taps are ignored.
     */
    private lateinit var loading: Dialog
    /**
     * Set to true when discovery starts and false when it finishes.
     */
    private var dialog = false
    /**
     * Marks that setup asked for Bluetooth to be enabled, so onResume keeps the loading dialog
     * instead of dismissing it; onResume clears it once Bluetooth reports enabled.
     */
    private var turningBluetooth = false
    /**
     * Gate for onBackPressed: back presses do nothing until it is true. It is set after pairing,
     * selecting a row, finishing discovery, denied activation, the save button, or onResume
     * finding the saved printer listed.
     */
    private var back = false

    private var mGpsStatusDetector: GpsStatusDetector? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_scanning)
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        // Shown immediately so the list cannot be used before the first scan has run.
        loading = StyledDialog.buildLoading("Loading").show()
        fromStruk = intent.getBooleanExtra(EXTRA_FROM_STRUK, false)

        // The adapter is an inner class, so it reads this activity's devices, loading and binding
        // directly.
        adapter = BluetoothDevicesAdapter(this)
        bluetooth = Bluetooth(this)

        // Both buttons start disabled, with the non-primary card color, until the saved printer is
        // seen in the list.
        binding.btnTesPrint.isEnabled = false
        binding.btnSimpan.isEnabled = false
        binding.cardTestPrint.setCardBackgroundColor(Color.parseColor("#b0b2bf"))
        binding.cardSimpan.setCardBackgroundColor(Color.parseColor("#b0b2bf"))
        binding.txtTitle.text = "Scan Printer"

        // Acts only when the saved printer's address matches a listed device; otherwise the tap
        // does nothing.
        binding.btnTesPrint.setOnClickListener {
            if (devices.any {
                    Printooth.getPairedPrinter()?.address == it.address
                }) {
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                // The any check above means a saved printer existed a moment earlier, which is
                // what the `!!` relies on.
                val device =
                    bluetoothAdapter.getRemoteDevice(Printooth.getPairedPrinter()!!.address)

                val printer = BluetoothPrinter(device)
                // Connecting reports back through the listener, so all printing happens inside
                // onConnected.
                printer.connectPrinter(object :
                    BluetoothPrinter.PrinterConnectListener {
                    override fun onConnected() {
                        // The test slip is a bold left-aligned header with the cached name, a
                        // plain timestamp, three blank lines, then a bold centered test line, with
                        // a paper feed before finish.
                        printer.setAlign(BluetoothPrinter.ALIGN_LEFT)
                        printer.setBold(true, false)
                        printer.printText("** ${MainApplication.getFromCache("nama_konter")} **")
                        printer.addNewLine()
                        printer.setBold(false, false)
                        // Day/month/year with 24-hour time, in the device's default locale.
                        val sfd = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                        printer.printText(sfd.format(Calendar.getInstance().time))
                        printer.addNewLine()
                        printer.addNewLine()
                        printer.addNewLine()
                        printer.setBold(true, false)
                        printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
                        printer.printText("TES PRINT STRUK")
                        printer.addNewLine()
                        printer.addNewLine()
                        printer.feedPaper()
                        printer.finish()
                    }

                    // A failed connection is only logged, so the user gets no visible feedback.
                    override fun onFailed() {
                        Log.d("BluetoothPrinter", "Conection failed")
                    }
                })
            }
        }

        // Sets the gate before calling onBackPressed so that the back press actually closes the
        // screen.
        binding.btnSimpan.setOnClickListener {
            back = true
            onBackPressed()
        }

        // Checked in onStart; its status callback is what eventually calls setup.
        mGpsStatusDetector = GpsStatusDetector(this)
    }

    /**
     * Runs on each "GPS enabled" report, so callbacks are registered again each time. When
     * Bluetooth is off, scanning starts later from onBluetoothOn instead of here.
     */
    private fun setup() {
        initViews()
        initListeners()
        initDeviceCallback()
        if (!bluetooth.isEnabled) {
            turningBluetooth = true
            bluetooth.enable(this)
        }
        else {
            bluetooth.startScanning()
        }
    }

    /**
     * Registers the device, discovery and Bluetooth-state callbacks on the helper. Among the
     * device callbacks, connect errors show the message and redraw the rows.
     */
    private fun initDeviceCallback() {
        bluetooth.setDeviceCallback(object : DeviceCallback {
            override fun onDeviceConnected(device: BluetoothDevice) {
                TODO("not implemented")
            }

            override fun onDeviceDisconnected(device: BluetoothDevice, message: String) {
                TODO("not implemented")
            }

            override fun onMessage(message: String) {
                TODO("not implemented")
            }

            override fun onError(message: String) {
                TODO("not implemented")
            }

            override fun onConnectError(device: BluetoothDevice, message: String) {
                Toast.makeText(
                    this@ScanningActivity,
                    message,
                    Toast.LENGTH_SHORT
                ).show()
                adapter.notifyDataSetChanged()
            }

        })
        bluetooth.setDiscoveryCallback(object : DiscoveryCallback {
            // Saves the newly paired device as the printer and reports RESULT_OK. The save button
            // is enabled unconditionally, but both cards turn primary only if the device is listed
            // and loading is no longer showing.
            override fun onDevicePaired(device: BluetoothDevice) {
                binding.btnTesPrint.isEnabled = true
                Printooth.setPrinter(device.name, device.address)
                val t = Toast.makeText(
                    this@ScanningActivity,
                    "Perangkat printer terhubung.",
                    Toast.LENGTH_SHORT
                )
                t.setGravity(Gravity.CENTER, 0, 0)
                t.show()
                adapter.notifyDataSetChanged()
                // Tells the calling screen that a printer was chosen.
                setResult(RESULT_OK)
                back = true
                if (devices.any {
                        Printooth.getPairedPrinter()?.address == it.address && !loading.isShowing
                    }) {
                    binding.cardTestPrint.setCardBackgroundColor(
                        ContextCompat.getColor(
                            this@ScanningActivity,
                            R.color.colorPrimary
                        )
                    )
                } else {
                    binding.cardTestPrint.setCardBackgroundColor(Color.parseColor("#b0b2bf"))
                }

                binding.btnSimpan.isEnabled = true
                if (devices.any {
                        Printooth.getPairedPrinter()?.address == it.address && !loading.isShowing
                    }) {
                    binding.cardSimpan.setCardBackgroundColor(
                        ContextCompat.getColor(
                            this@ScanningActivity,
                            R.color.colorPrimary
                        )
                    )
                } else {
                    binding.cardSimpan.setCardBackgroundColor(Color.parseColor("#b0b2bf"))
                }
            }

            // Starts each scan from the bonded devices so that previously paired printers appear
            // even if they are not advertising. During the first scan loading is still showing, so
            // both buttons end up disabled.
            override fun onDiscoveryStarted() {
                loading.setCancelable(false)
                this@ScanningActivity.dialog = true
                binding.txtTitle.text = "Scan Printer"
                // Clearing before addAll keeps devices from a previous scan from being duplicated.
                devices.clear()
                devices.addAll(bluetooth.pairedDevices)
                adapter.notifyDataSetChanged()
                binding.btnTesPrint.isEnabled = devices.any {
                    Printooth.getPairedPrinter()?.address == it.address && !loading.isShowing
                }
                if (devices.any {
                        Printooth.getPairedPrinter()?.address == it.address && !loading.isShowing
                    }) {
                    binding.cardTestPrint.setCardBackgroundColor(
                        ContextCompat.getColor(
                            this@ScanningActivity,
                            R.color.colorPrimary
                        )
                    )
                } else {
                    binding.cardTestPrint.setCardBackgroundColor(Color.parseColor("#b0b2bf"))
                }
                binding.btnSimpan.isEnabled = devices.any {
                    Printooth.getPairedPrinter()?.address == it.address && !loading.isShowing
                }
                if (devices.any {
                        Printooth.getPairedPrinter()?.address == it.address && !loading.isShowing
                    }) {
                    binding.cardSimpan.setCardBackgroundColor(
                        ContextCompat.getColor(
                            this@ScanningActivity,
                            R.color.colorPrimary
                        )
                    )
                } else {
                    binding.cardSimpan.setCardBackgroundColor(Color.parseColor("#b0b2bf"))
                }
            }

            override fun onDiscoveryFinished() {
                // The title depends only on whether any device, bonded or found, is listed.
                binding.txtTitle.text = if (!devices.isNullOrEmpty()) "Pilih Printer" else "Pinter Tidak Ditemukan"
                dialog = false
                // Dismissed before the checks below, because they read loading.isShowing to decide
                // whether to enable the buttons.
                StyledDialog.dismiss(loading)
                binding.btnTesPrint.isEnabled = devices.any {
                    Printooth.getPairedPrinter()?.address == it.address
                } && !loading.isShowing
                if (devices.any {
                        Printooth.getPairedPrinter()?.address == it.address
                    } && !loading.isShowing) {
                    binding.cardTestPrint.setCardBackgroundColor(
                        ContextCompat.getColor(
                            this@ScanningActivity,
                            R.color.colorPrimary
                        )
                    )
                } else {
                    binding.cardTestPrint.setCardBackgroundColor(Color.parseColor("#b0b2bf"))
                }
                binding.btnSimpan.isEnabled = devices.any {
                    Printooth.getPairedPrinter()?.address == it.address
                } && !loading.isShowing
                if (devices.any {
                        Printooth.getPairedPrinter()?.address == it.address
                    } && !loading.isShowing) {
                    binding.cardSimpan.setCardBackgroundColor(
                        ContextCompat.getColor(
                            this@ScanningActivity,
                            R.color.colorPrimary
                        )
                    )
                } else {
                    binding.cardSimpan.setCardBackgroundColor(Color.parseColor("#b0b2bf"))
                }
                adapter.notifyDataSetChanged()

                // After a scan has completed, leaving the screen is allowed even if no printer was
                // picked.
                back = true
            }

            override fun onDeviceFound(device: BluetoothDevice) {
                // BluetoothDevice equality compares addresses, so a device already added as
                // bonded, or reported more than once, is not added again.
                if (!devices.contains(device)) {
                    devices.add(device)
                    adapter.notifyDataSetChanged()
                }
            }

            // Clears the saved printer only when the unpaired device is the one that was saved;
            // any other device is just removed from the list.
            override fun onDeviceUnpaired(device: BluetoothDevice) {
                val t = Toast.makeText(
                    this@ScanningActivity,
                    "Perangkat printer tidak terhubung.",
                    Toast.LENGTH_SHORT
                )
                t.setGravity(Gravity.CENTER, 0, 0)
                t.show()
                if (Printooth.getPairedPrinter()?.address == device.address) {
                    Printooth.removeCurrentPrinter()
                }
                devices.remove(device)
                adapter.notifyDataSetChanged()
            }

            override fun onError(message: String) {
                val t = Toast.makeText(
                    this@ScanningActivity,
                    "Gagal menghubungkan.",
                    Toast.LENGTH_SHORT
                )
                t.setGravity(Gravity.CENTER, 0, 0)
                t.show()
                adapter.notifyDataSetChanged()
            }

        })

        // onBluetoothOn starts scanning, which completes the path taken when setup had to enable
        // Bluetooth first.
        bluetooth.setBluetoothCallback(object : BluetoothCallback {
            override fun onBluetoothTurningOn() {
                Log.i("BLUETOOTH", "TURNING ON")
            }

            override fun onBluetoothOn() {
                bluetooth.startScanning()
                Log.i("BLUETOOTH", "ON")
            }

            override fun onBluetoothTurningOff() {
                Log.i("BLUETOOTH", "TURNING OFF")
            }

            override fun onBluetoothOff() {
                Log.i("BLUETOOTH", "OFF")
            }

            // If the user refuses to turn on Bluetooth, the gate is opened and the screen closes.
            override fun onUserDeniedActivation() {
                back = true
                finish()
            }

        })
    }

    /**
     * Attaches the layout manager and the shared adapter to the printer list.
     */
    private fun initViews() {
        binding.printers.layoutManager = LinearLayoutManager(this)
        binding.printers.adapter = adapter
    }

    /**
     * The Bluetooth helper is started before the GPS check, because that check can lead straight
     * into setup.
     */
    override fun onStart() {
        bluetooth.onStart()
        mGpsStatusDetector?.checkGpsStatus()
        super.onStart()
        lifecycleScope.launch {
            // Waits one second, then recomputes the buttons and cards from the current list and
            // dialog state. The coroutine is tied to lifecycleScope and relaunched on each
            // onStart.
            delay(1000)
            binding.btnTesPrint.isEnabled = devices.any {
                Printooth.getPairedPrinter()?.address == it.address && !loading.isShowing
            }

            if (devices.any {
                    Printooth.getPairedPrinter()?.address == it.address
                            && !loading.isShowing
                }) {
                binding.cardTestPrint.setCardBackgroundColor(
                    ContextCompat.getColor(
                        this@ScanningActivity,
                        R.color.colorPrimary
                    )
                )
            } else {
                binding.cardTestPrint.setCardBackgroundColor(Color.parseColor("#b0b2bf"))
            }

            binding.btnSimpan.isEnabled = devices.any {
                Printooth.getPairedPrinter()?.address == it.address && !loading.isShowing
            }

            if (devices.any {
                    Printooth.getPairedPrinter()?.address == it.address
                            && !loading.isShowing
                }) {
                binding.cardSimpan.setCardBackgroundColor(
                    ContextCompat.getColor(
                        this@ScanningActivity,
                        R.color.colorPrimary
                    )
                )
            } else {
                binding.cardSimpan.setCardBackgroundColor(Color.parseColor("#b0b2bf"))
            }
        }
    }

    /**
     * Forwards every activity result to both helpers, so each can handle the prompts it launched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mGpsStatusDetector?.checkOnActivityResult(requestCode, resultCode)
        bluetooth.onActivityResult(requestCode, resultCode)
    }

    /**
     * Logs the Bluetooth state and both readings of the extra, then stops the helper.
     */
    override fun onStop() {
        Log.i("BLUETOOTH", "${bluetooth.isEnabled} ${intent.getBooleanExtra(EXTRA_FROM_STRUK, false)} $fromStruk")
        bluetooth.onStop()
        super.onStop()
    }

    /**
     * Back presses are ignored while `back` is false. When leaving, Bluetooth is switched off only
     * if it is on, the screen was not opened with the extra, and the API level is at most P.
     */
    override fun onBackPressed() {
        if (back) {
            if (bluetooth.isEnabled && !fromStruk && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                bluetooth.disable(this)
            super.onBackPressed()
        }
    }

    override fun onResume() {
        // Example: after setup requests enabling, turningBluetooth is true, so the else branch
        // runs. Once Bluetooth is on, the flag clears and the dialog stays up until discovery
        // finishes.
        if (loading.isShowing && !turningBluetooth) {
            StyledDialog.dismiss(loading)
        } else if (bluetooth.isEnabled)
            turningBluetooth = false
        super.onResume()
        // If loading is already gone and the saved printer is listed, leaving the screen is
        // allowed.
        if (!loading.isShowing) {
            if (devices.any {
                    Printooth.getPairedPrinter()?.address == it.address
                }) {
                back = true
            }
        }
    }

    /**
     * A disabled setting triggers the check again, so setup runs only once GPS is reported
     * enabled.
     */
    override fun onGpsSettingStatus(enabled: Boolean) {
        Log.i("GPS STATUS", "onGpsSettingStatus: $enabled")
        if (!enabled)
            mGpsStatusDetector?.checkGpsStatus()
        else
            setup()
    }

    /**
     * Canceling the GPS alert simply asks again, so the user cannot continue without GPS.
     */
    override fun onGpsAlertCanceledByUser() {
        mGpsStatusDetector?.checkGpsStatus()
    }

    private fun initListeners() {
    }

    /**
     * Draws one row per entry in the activity's devices list, marking the saved printer and any
     * device that is still bonding.
     */
    inner class BluetoothDevicesAdapter(var context: Context) :
        RecyclerView.Adapter<BluetoothDevicesAdapter.BluetoothDeviceViewHolder>() {

        inner class BluetoothDeviceViewHolder(val binding: BluetoothDeviceRowBinding) :
            RecyclerView.ViewHolder(binding.root)

        /**
         * Inflates with attachToRoot set to false because RecyclerView attaches the row view
         * itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BluetoothDeviceViewHolder {
            val binding: BluetoothDeviceRowBinding = DataBindingUtil.inflate(
                LayoutInflater.from(parent.context), R.layout.bluetooth_device_row, parent,
                false
            )
            return BluetoothDeviceViewHolder(binding)
        }

        override fun getItemCount(): Int {
            return devices.size
        }

        override fun onBindViewHolder(viewHolder: BluetoothDeviceViewHolder, position: Int) {
            // Falls back to the address when the device name is null or empty.
            viewHolder.binding.name.text = if (!devices[position].name.isNullOrEmpty()) devices[position].name else devices[position].address
            viewHolder.binding.pairedPrinter.setImageResource(R.drawable.ic_printer_not_active)
            // While a device is bonding, the spinner replaces the printer icon; in every other
            // bond state the icon shows.
            viewHolder.binding.pairedPrinter.visibility =
                if (devices[position].bondState != BluetoothDevice.BOND_BONDING) View.VISIBLE else View.GONE
            viewHolder.binding.spinKit.visibility =
                if (devices[position].bondState != BluetoothDevice.BOND_BONDING) View.GONE else View.VISIBLE
            // Checked only for the row whose address matches the saved printer.
            viewHolder.binding.name.isChecked =
                Printooth.getPairedPrinter()?.address == devices[position].address
            // Rows cannot be used while loading is showing.
            viewHolder.binding.name.isEnabled = !loading.isShowing
            viewHolder.binding.pairedPrinter.setImageResource(
                if (Printooth.getPairedPrinter()?.address == devices[position].address) R.drawable.ic_printer_active else R.drawable.ic_printer_not_active
            )

            // A bonded device is saved at once and both buttons are enabled. An unbonded device
            // starts pairing, and onDevicePaired saves it later. A device still bonding is
            // ignored. Position is captured at bind time, and notifyDataSetChanged rebinds every
            // row.
            viewHolder.binding.name.setOnClickListener {
                if (!loading.isShowing) {
                    if (devices[position].bondState == BluetoothDevice.BOND_BONDED) {
                        val device = devices[position]
                        Printooth.setPrinter(device.name, device.address)
                        binding.btnTesPrint.isEnabled = true
                        binding.cardTestPrint.setCardBackgroundColor(
                            ContextCompat.getColor(
                                this@ScanningActivity,
                                R.color.colorPrimary
                            )
                        )
                        binding.btnSimpan.isEnabled = true
                        binding.cardSimpan.setCardBackgroundColor(
                            ContextCompat.getColor(
                                this@ScanningActivity,
                                R.color.colorPrimary
                            )
                        )
                        setResult(RESULT_OK)
                        back = true
                    } else if (devices[position].bondState == BluetoothDevice.BOND_NONE) {
                        bluetooth.pair(devices[position])
                    }
                }else
                    viewHolder.binding.name.isChecked = false
                // Redraws all rows so the check mark and active icon move to the new selection.
                notifyDataSetChanged()
            }

            // A tap anywhere on the row is forwarded to the name view, so both follow the same
            // path.
            viewHolder.binding.root.setOnClickListener {
                viewHolder.binding.name.performClick()
            }
        }
    }
}
