/*
 * Callbacks that GDBleSdk relays to each registered listener, with platform devices and files
 * turned into plain values.
 */
package com.calterio.ble

import com.calterio.ble.protocol.BleMsg

interface GDBleListener {
    fun onConnectionStateChanged(connected: Boolean)
    fun onScanStateChanged(scanning: Boolean)
    fun onDeviceFound(device: GDBleDevice)
    fun onMessageReceived(message: BleMsg)
    fun onRawMessageReceived(json: String)
    fun onFileReceived(absolutePath: String)
    fun onError(error: Throwable)
}
