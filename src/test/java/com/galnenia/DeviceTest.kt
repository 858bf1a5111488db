package com.galnenia

import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.calterio.ble.GDBleSdk
import com.galnenia.ui.device.DeviceFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.GlassesStandIn

@RunWith(RobolectricTestRunner::class)
class DeviceTest {

    private val glasses = mutableListOf<GlassesStandIn>()

    @Before
    fun setUp() = logIn()

    @After
    fun tearDown() = glasses.forEach { it.stop() }

    private fun glasses(name: String, address: String) = GlassesStandIn(name, address).also { glasses += it }

    private fun deviceScreen(): MainActivity {
        val main = startApp() as MainActivity
        ShadowLooper.idleMainLooper()
        return main
    }

    private fun MainActivity.fragment() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.first() as DeviceFragment

    private fun MainActivity.view(id: Int): View = fragment().requireView().findViewById(id)

    private fun MainActivity.text(id: Int) = (view(id) as TextView).text.toString()

    @Test
    fun mainScreenAsksForTheLinkPermissionsAndLeadsToSettingsWhenRefusedForGood() {
        phoneReady(permissions = false)
        val pm = RuntimeEnvironment.getApplication().packageManager
        LINK_PERMISSIONS.forEach { shadowOf(pm).setShouldShowRequestPermissionRationale(it, true) }
        val main = deviceScreen()
        assertEquals(LINK_PERMISSIONS.toList(), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())

        LINK_PERMISSIONS.forEach { shadowOf(pm).setShouldShowRequestPermissionRationale(it, false) }
        shadowOf(main).nextStartedActivity
        main.onRequestPermissionsResult(1001, LINK_PERMISSIONS, IntArray(3) { -1 })
        val dialog = latestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun connectChecksBluetoothLocationAndPermissionsFirst() {
        phoneReady(bluetooth = false)
        val main = deviceScreen()
        main.view(R.id.btnConnect).performClick()
        assertEquals("蓝牙未开启，请先开启蓝牙", toastText())
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).nextStartedActivityForResult.intent.action)

        phoneReady(location = false)
        main.view(R.id.btnConnect).performClick()
        assertTrue(texts(latestDialog().window!!.decorView).contains("位置服务未开启"))

        phoneReady(permissions = false)
        main.view(R.id.btnConnect).performClick()
        assertTrue(texts(latestDialog().window!!.decorView).contains("权限不足"))
    }

    @Test
    fun connectListsBothGlassesThenConnectsToThePickedOneAndShowsItsBattery() {
        phoneReady()
        val first = glasses("Galnenia A1", "00:11:22:33:44:01").apply { advertise() }
        glasses("Galnenia B2", "00:11:22:33:44:02").apply { advertise() }
        val main = deviceScreen()
        main.view(R.id.btnConnect).performClick()
        ShadowLooper.idleMainLooper()
        val list = latestDialog().findViewById<LinearLayout>(R.id.deviceListContainer)
        assertEquals(setOf("Galnenia A1", "Galnenia B2"), texts(list).toSet())

        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it) == listOf("Galnenia A1") }.performClick()
        latestDialog().findViewById<Button>(R.id.btnConfirmPair).performClick()
        assertTrue(GDBleSdk.isConnecting())
        first.acceptLink()
        ShadowLooper.idleMainLooper()
        assertEquals("已连接", main.text(R.id.tvConnectionStatus))
        assertEquals("断开连接", main.text(R.id.btnConnect))
        assertEquals("Galnenia A1", main.text(R.id.arGlassesTitle))

        first.reportDeviceInfo()
        ShadowLooper.idleMainLooper()
        assertEquals("62%", main.text(R.id.tvBatteryLevel))
        assertEquals(R.drawable.ic_battery_60, shadowOf((main.view(R.id.ivBatteryIcon) as android.widget.ImageView).drawable).createdFromResId)
        assertEquals(View.VISIBLE, main.view(R.id.ivFlashIcon).visibility)
    }

    @Test
    fun disconnectAsksFirstAndADropNotAskedForReconnects() {
        phoneReady()
        val g = glasses("Galnenia A1", "00:11:22:33:44:01")
        val main = deviceScreen()
        linkTo(g)
        g.reportDeviceInfo()
        ShadowLooper.idleMainLooper()
        main.view(R.id.btnConnect).performClick()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("未连接", main.text(R.id.tvConnectionStatus))
        assertEquals(View.GONE, main.view(R.id.batteryContainer).visibility)

        linkTo(g)
        GDBleSdk.setNeedReconnect(true)
        g.dropLink()
        assertFalse(GDBleSdk.isConnected())
        ShadowLooper.idleMainLooper()
        assertTrue(GDBleSdk.isConnecting())
        g.acceptLink()
        assertTrue(GDBleSdk.isConnected())
    }
}
