/*
 * Holds a device's reported app list, battery value, serial, and network and charging flags.
 */
package com.calterio.ble.protocol

import java.util.ArrayList

data class DeviceInfo(
    val apps: ArrayList<String>,
    val battery: Int,
    val serial: String,
    val netWorkConnected: Boolean = false,
    var isCharging: Boolean = false,
)
