package com.galnenia

import android.Manifest
import android.app.Dialog
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ble.BleManager
import com.calterio.ble.GDBleSdk
import com.galnenia.utils.DeviceManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.GlassesStandIn

val LINK_PERMISSIONS = arrayOf(
    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
)

/** Bluetooth and location on, permissions granted, and no link left from an earlier test. */
fun phoneReady(bluetooth: Boolean = true, location: Boolean = true, permissions: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(GlassesStandIn.radio()).setEnabled(bluetooth)
    shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(location)
    if (permissions) shadowOf(app).grantPermissions(*LINK_PERMISSIONS) else shadowOf(app).denyPermissions(*LINK_PERMISSIONS)
    GDBleSdk.listeners.clear()
    GDBleSdk.setNeedReconnect(false)
    BleManager.disconnect("test reset")
    if (GDBleSdk.isScanning()) BleManager.stopScan()
    DeviceManager.clear()
    // The radio outlives a test here: forget the glasses that earlier tests advertised or found
    (GDBleSdk::class.java.getDeclaredField("scanDevices").apply { isAccessible = true }.get(GDBleSdk) as MutableMap<*, *>).clear()
    val scanner = shadowOf(GlassesStandIn.radio().bluetoothLeScanner)
    (scanner.javaClass.getDeclaredField("scanResults").apply { isAccessible = true }.get(scanner) as MutableSet<*>).clear()
}

/** Links the app to the glasses through GDBleSdk, as the connect dialog does. */
fun linkTo(glasses: GlassesStandIn) {
    GDBleSdk.connect(com.calterio.ble.GDBleDevice(glasses.name, glasses.address, 0))
    glasses.acceptLink()
    waitUntil { GDBleSdk.isConnected() }
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** The visible texts under a view, in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
