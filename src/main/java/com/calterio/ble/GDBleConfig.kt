/*
 * Options that GDBleSdk.init hands to BleManager.attach; the single flag defaults to on.
 */
package com.calterio.ble

data class GDBleConfig(
    val autoAdjustConnectionPriorityForA2dp: Boolean = true
)
