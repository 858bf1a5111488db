/*
 * Holds the connected GDBleDevice and its last reported battery level and charging flag as
 * process-wide state. Only updateBattery and clear can change the battery fields.
 */
package com.galnenia.utils

import com.calterio.ble.GDBleDevice

object DeviceManager {
    
    var currentDevice: GDBleDevice? = null
    
    var batteryLevel: Int = 0
        private set
    
    var isCharging: Boolean = false
        private set
    
    /**
     * A blank name falls back to the last four characters of the address, then to a fixed label.
     */
    fun getDeviceName(): String {
        val name = currentDevice?.name
        if (!name.isNullOrBlank()) return name
        
        val address = currentDevice?.address ?: ""
        return if (address.isNotBlank()) "AR眼镜-${address.takeLast(4)}" else "未知设备"
    }
    
    fun updateBattery(battery: Int, charging: Boolean) {
        batteryLevel = battery
        isCharging = charging
    }
    
    fun clear() {
        currentDevice = null
        batteryLevel = 0
        isCharging = false
    }
}
