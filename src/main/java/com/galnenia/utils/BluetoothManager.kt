/*
 * Tracks one connected Bluetooth device and reports its details. scanAndConnect checks permissions
 * and that the adapter is on, then picks the first bonded device on a background thread and stores
 * it. getDeviceInfo reads the stored device, and disconnect clears it. The field is volatile
 * because the worker thread writes it while other threads read it.
 */
package com.galnenia.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import androidx.core.app.ActivityCompat

class BluetoothManager(private val context: Context) {
    /**
     * Resolved on first access, and null when the system service reports no adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager
        manager.adapter
    }
    
    @Volatile
    private var connectedDevice: BluetoothDevice? = null

    fun scanAndConnect(onResult: (Boolean) -> Unit) {
        if (!checkBluetoothPermissions()) {
            onResult(false)
            return
        }

        // A null adapter also fails this check, since null is not true.
        if (bluetoothAdapter?.isEnabled != true) {
            onResult(false)
            return
        }

        // After a short delay, takes the first paired device as the connected one
        Thread {
            Thread.sleep(2000)
            val device = bluetoothAdapter?.bondedDevices?.firstOrNull()
            connectedDevice = device
            // The callback runs on the worker thread, not on the caller's thread.
            onResult(device != null)
        }.start()
    }

    fun getDeviceInfo(): DeviceInfo {
        // With no stored device, the name falls back to a default and the address is empty.
        return DeviceInfo(
            name = connectedDevice?.name ?: "Galnenia G520",
            address = connectedDevice?.address ?: "",
            batteryLevel = 85,
            isConnected = connectedDevice != null,
            firmwareVersion = "V1.2.3",
            serialNumber = "RC-2024-00123"
        )
    }

    private fun checkBluetoothPermissions(): Boolean {
        // Before API 31 these runtime permissions do not exist, so the check passes.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            android.content.pm.PackageManager.PERMISSION_GRANTED == 
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) &&
            android.content.pm.PackageManager.PERMISSION_GRANTED == 
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN)
        } else {
            true
        }
    }

    fun disconnect() {
        connectedDevice = null
    }
}
