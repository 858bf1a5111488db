/*
 * A scan result reported to listeners; GDBleSdk.connect looks the device up again by its address.
 */
package com.calterio.ble

data class GDBleDevice(
    val name: String?,
    val address: String,
    val rssi: Int,
)
