/*
 * Receives one device's connection, disconnection and failed connection, each with the device,
 * plus plain message and error texts.
 */
package com.zalvavik.android.libs.printooth.data

import android.bluetooth.BluetoothDevice

interface DeviceCallback {
    fun onDeviceConnected(device: BluetoothDevice)
    fun onDeviceDisconnected(device: BluetoothDevice, message: String)
    fun onMessage(message: String)
    fun onError(message: String)
    fun onConnectError(device: BluetoothDevice, message: String)
}
