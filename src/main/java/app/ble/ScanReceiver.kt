/*
 * Passes on only scan results that advertise notifyUuid, giving each listener the device and its
 * RSSI.
 */
package app.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import android.util.Log
import app.ble.BleManager.listeners
import app.ble.BleManager.notifyUuid

internal class ScanReceiver : ScanCallback() {
    override fun onScanResult(callbackType: Int, res: ScanResult) {
        val record = res.scanRecord ?: return
        // A record with no service UUID list yields null, which is not true, so that result is
        // skipped.
        if (record.serviceUuids?.contains(ParcelUuid(notifyUuid)) != true) return
        Log.d("BleManager", "Found ${res.device.address} ${res.device.name}")
        listeners.forEach {
            it.onDeviceFound(res.device, res.rssi)
        }
    }

}
