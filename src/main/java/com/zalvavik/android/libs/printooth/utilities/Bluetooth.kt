/*
 * Wraps the device's Bluetooth adapter for screens that list, scan for and pair printers. Each
 * broadcast the receiver gets becomes a call on whichever callback is set, and a callback that was
 * never set is skipped. On hardware without Bluetooth the adapter is null: isEnabled is false,
 * pairedDevices is empty, and the adapter calls do nothing. enable's answer comes as an activity
 * result, which the caller passes to onActivityResult.
 */
package com.zalvavik.android.libs.printooth.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.zalvavik.android.libs.printooth.data.BluetoothCallback
import com.zalvavik.android.libs.printooth.data.DeviceCallback
import com.zalvavik.android.libs.printooth.data.DiscoveryCallback

/**
 * The Bluetooth adapter as the printer screens use it. Between onStart and onStop the adapter's
 * broadcasts (state, discovery, found devices, bond state) reach the callbacks.
 */
@SuppressLint("MissingPermission")
class Bluetooth(private val context: Context) {

    /**
     * Null when the system has no Bluetooth service or adapter.
     */
    private val adapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    private var bluetoothCallback: BluetoothCallback? = null
    private var deviceCallback: DeviceCallback? = null
    private var discoveryCallback: DiscoveryCallback? = null
    /**
     * Keeps onStart and onStop from registering or unregistering twice; unregisterReceiver throws
     * for a receiver that is not registered.
     */
    private var registered = false

    val isEnabled: Boolean
        get() = adapter?.isEnabled == true

    val pairedDevices: List<BluetoothDevice>
        get() = adapter?.bondedDevices?.toList() ?: emptyList()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            when (intent.action) {
                // Other values, such as the ERROR default for a missing extra, reach no callback.
                BluetoothAdapter.ACTION_STATE_CHANGED -> when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_TURNING_ON -> bluetoothCallback?.onBluetoothTurningOn()
                    BluetoothAdapter.STATE_ON -> bluetoothCallback?.onBluetoothOn()
                    BluetoothAdapter.STATE_TURNING_OFF -> bluetoothCallback?.onBluetoothTurningOff()
                    BluetoothAdapter.STATE_OFF -> bluetoothCallback?.onBluetoothOff()
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> discoveryCallback?.onDiscoveryStarted()
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> discoveryCallback?.onDiscoveryFinished()
                BluetoothDevice.ACTION_FOUND -> device?.let { discoveryCallback?.onDeviceFound(it) }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                    val previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
                    // return leaves only onReceive: a bond broadcast without a device is dropped.
                    if (device == null) return
                    // Only three transitions are reported. BONDING to BONDED is a pairing, BONDED
                    // to NONE is an unpairing, and BONDING to NONE is a failed pairing. Others,
                    // such as NONE to BONDING, are ignored.
                    if (previous == BluetoothDevice.BOND_BONDING && state == BluetoothDevice.BOND_BONDED) discoveryCallback?.onDevicePaired(device)
                    else if (previous == BluetoothDevice.BOND_BONDED && state == BluetoothDevice.BOND_NONE) discoveryCallback?.onDeviceUnpaired(device)
                    else if (previous == BluetoothDevice.BOND_BONDING && state == BluetoothDevice.BOND_NONE) discoveryCallback?.onError("Pairing failed")
                }
            }
        }
    }

    fun onStart() {
        if (registered) return
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        context.registerReceiver(receiver, filter)
        registered = true
    }

    fun onStop() {
        if (!registered) return
        context.unregisterReceiver(receiver)
        registered = false
    }

    /** Asks the user to turn Bluetooth on; a refusal arrives through onActivityResult. */
    fun enable(activity: Activity) {
        activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT)
    }

    @Suppress("DEPRECATION")
    fun disable(activity: Activity) {
        // Turns the adapter off with no prompt to the user. While registered, the state broadcasts
        // that follow reach onBluetoothTurningOff and onBluetoothOff.
        adapter?.disable()
    }

    fun startScanning() {
        // Results come only as broadcasts, so discovery start, end and each found device reach
        // discoveryCallback only while the receiver is registered.
        adapter?.startDiscovery()
    }

    fun pair(device: BluetoothDevice) {
        // Starts bonding and returns at once; success or failure shows up later through the
        // bond-state broadcast.
        device.createBond()
    }

    fun setBluetoothCallback(callback: BluetoothCallback) {
        bluetoothCallback = callback
    }

    fun setDeviceCallback(callback: DeviceCallback) {
        deviceCallback = callback
    }

    fun setDiscoveryCallback(callback: DiscoveryCallback) {
        discoveryCallback = callback
    }

    fun onActivityResult(requestCode: Int, resultCode: Int) {
        // Any result other than RESULT_OK for this request, a dismissed dialog included, counts as
        // a refusal.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != Activity.RESULT_OK) bluetoothCallback?.onUserDeniedActivation()
    }

    companion object {
        /**
         * Shared by enable and onActivityResult, so the enable answer can be told apart from the
         * activity's other results.
         */
        const val REQUEST_ENABLE_BT = 1111
    }
}
