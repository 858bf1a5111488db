package app.ble

import android.bluetooth.BluetoothDevice

/** A BleListener for callers that do not use the scan's rssi. */
abstract class KeyEventSink : BleListener {
    abstract fun onDeviceFound(device: BluetoothDevice)

    override fun onDeviceFound(device: BluetoothDevice, rssi: Int) = onDeviceFound(device)
}
