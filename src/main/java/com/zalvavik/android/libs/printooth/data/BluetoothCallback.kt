/*
 * Receives the adapter's power states and a refused request to turn Bluetooth on.
 */
package com.zalvavik.android.libs.printooth.data

interface BluetoothCallback {
    fun onBluetoothTurningOn()
    fun onBluetoothOn()
    fun onBluetoothTurningOff()
    fun onBluetoothOff()
    fun onUserDeniedActivation()
}
