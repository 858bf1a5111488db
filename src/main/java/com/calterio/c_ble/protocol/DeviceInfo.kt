/*
 * Holds a device's app list, battery level, serial, and network and charging flags.
 */
package com.calterio.c_ble.protocol

import java.util.ArrayList

data class DeviceInfo(
    val apps: ArrayList<String>,
    val battery: Int,
    val serial: String,
    val netWorkConnected: Boolean = false,
    var isCharging: Boolean = false
)
