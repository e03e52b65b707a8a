/*
 * Receives scan and pairing events as Bluetooth's receiver reports them; a failed pairing arrives
 * through onError.
 */
package com.zalvavik.android.libs.printooth.data

import android.bluetooth.BluetoothDevice

interface DiscoveryCallback {
    fun onDiscoveryStarted()
    fun onDiscoveryFinished()
    fun onDeviceFound(device: BluetoothDevice)
    fun onDevicePaired(device: BluetoothDevice)
    fun onDeviceUnpaired(device: BluetoothDevice)
    fun onError(message: String)
}
