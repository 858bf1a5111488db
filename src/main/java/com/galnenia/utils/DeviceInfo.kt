/*
 * Immutable snapshot of a device's details, built by BluetoothManager.getDeviceInfo.
 */
package com.galnenia.utils

data class DeviceInfo(
    val name: String? = null,
    val address: String = "",
    val batteryLevel: Int = 0,
    val isConnected: Boolean = false,
    val firmwareVersion: String? = null,
    val serialNumber: String? = null
)
