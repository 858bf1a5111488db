/*
 * Callbacks a BLE manager makes on connection and scan changes, found devices, incoming messages,
 * received files and errors.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import com.calterio.ble.protocol.BleMsg
import java.io.File

/** BleManager 的回调 */
interface BleListener {
    fun onConnectionStateChanged(connected: Boolean)
    fun onScanStateChanged(scanning: Boolean)
    fun onDeviceFound(device: BluetoothDevice, rssi: Int)
    fun onMessageReceived(message: BleMsg?)
    fun onRawMessageReceived(json: String)
    fun onFileReceived(file: File)
    fun onError(error: Throwable)
}
