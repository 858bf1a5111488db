/*
 * Runs the device tab of MainActivity, a DeviceFragment, against GlassesStandIn objects.
 * Permission prompts are answered by hand through the shadow activity, so each test controls
 * grant, refusal and the rationale flag. The tests cover the Bluetooth and location checks before
 * a scan, the scan dialog's list, pairing and the battery display, and disconnect and reconnect.
 * setUp calls logIn before every test, and tearDown stops every glasses object made through
 * glasses(), so tests create them only through that helper.
 */
package com.galnenia

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.GlassesStandIn
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeviceTest {

    /**
     * This is the extra under which the permission request intent lists its permissions; the
     * answer intent reuses it for the result.
     */
    private val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

    private val glasses = mutableListOf<GlassesStandIn>()

    @Before
    fun setUp() = logIn()

    @After
    fun tearDown() = glasses.forEach { it.stop() }

    /**
     * Besides building the glasses, this records them so that tearDown stops them.
     */
    private fun glasses(name: String, address: String) = GlassesStandIn(name, address).also { glasses += it }

    /**
     * Idling lets the work posted during startup run before the test reads the fragment.
     */
    private fun deviceScreen(): MainActivity {
        val main = startApp() as MainActivity
        ShadowLooper.idleMainLooper()
        return main
    }

    /**
     * The cast fails unless the nav host's first child fragment, the current destination, is the
     * DeviceFragment.
     */
    private fun MainActivity.fragment() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.first() as DeviceFragment

    private fun MainActivity.view(id: Int): View = fragment().requireView().findViewById(id)

    private fun MainActivity.text(id: Int) = (view(id) as TextView).text.toString()

    /** Answers the pending permission prompt as the system does; returns the permissions it asked for. */
    private fun MainActivity.answerPermissions(granted: Boolean, rationale: Boolean = false): List<String> {
        // Takes the next activity that was started for a result, which must be the system
        // permission request.
        val prompt = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.action)
        val asked = prompt.getStringArrayExtra(PERMISSION_NAMES)!!
        val app = RuntimeEnvironment.getApplication()
        // Permissions are granted only when granted is true, but the rationale flag is set for
        // every asked permission either way. The result codes follow PackageManager, 0 for granted
        // and -1 for denied.
        if (granted) shadowOf(app).grantPermissions(*asked)
        asked.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, rationale) }
        shadowOf(this).receiveResult(prompt, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { if (granted) 0 else -1 }))
        ShadowLooper.idleMainLooper()
        return asked.toList()
    }

    @Test
    fun mainScreenAsksANewUserForTheLinkPermissionsAndLeadsToSettingsWhenRefusedForGood() {
        phoneReady(permissions = false)
        val main = deviceScreen()
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(LINK_PERMISSIONS.toList(), main.answerPermissions(granted = true))
        assertEquals("权限已授予，可以连接眼镜了", toastText())

        // phoneReady denies the permissions again, so the second screen prompts afresh.
        phoneReady(permissions = false)
        val refused = deviceScreen()
        refused.answerPermissions(granted = false)
        val dialog = latestDialog() as AlertDialog
        assertTrue(texts(dialog.window!!.decorView).any { it.contains("蓝牙扫描\n蓝牙连接\n精确位置") })
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val settings = shadowOf(refused).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.galnenia", settings.data.toString())
    }

    @Test
    fun connectChecksBluetoothLocationThenRequestsThePermissions() {
        // The checks come in order: Bluetooth off gives a toast and starts Bluetooth settings for
        // a result, and location off gives a dialog. After a refusal with rationale, a click asks
        // again for all three permissions and shows a toast, and granting them opens the scan
        // dialog with the advertised glasses.
        phoneReady(bluetooth = false)
        val main = deviceScreen()
        main.view(R.id.btnConnect).performClick()
        assertEquals("蓝牙未开启，请先开启蓝牙", toastText())
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).nextStartedActivityForResult.intent.action)

        phoneReady(location = false)
        main.view(R.id.btnConnect).performClick()
        assertTrue(texts(latestDialog().window!!.decorView).contains("位置服务未开启"))

        phoneReady(permissions = false)
        glasses("Galnenia A1", "00:11:22:33:44:01").advertise()
        val newUser = deviceScreen()
        newUser.answerPermissions(granted = false, rationale = true)
        newUser.view(R.id.btnConnect).performClick()
        assertEquals(LINK_PERMISSIONS.toList(), newUser.answerPermissions(granted = false, rationale = true))
        assertEquals("需要蓝牙权限", toastText())

        newUser.view(R.id.btnConnect).performClick()
        newUser.answerPermissions(granted = true)
        assertTrue(texts(latestDialog().window!!.decorView).contains("Galnenia A1"))
    }

    @Test
    fun connectListsBothGlassesThenConnectsToThePickedOneAndShowsItsBattery() {
        phoneReady()
        // Both glasses advertise before the screen starts, so the dialog must list both names.
        val first = glasses("Galnenia A1", "00:11:22:33:44:01").apply { advertise() }
        glasses("Galnenia B2", "00:11:22:33:44:02").apply { advertise() }
        val main = deviceScreen()
        main.view(R.id.btnConnect).performClick()
        ShadowLooper.idleMainLooper()
        val list = latestDialog().findViewById<LinearLayout>(R.id.deviceListContainer)
        assertEquals(setOf("Galnenia A1", "Galnenia B2"), texts(list).toSet())

        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it) == listOf("Galnenia A1") }.performClick()
        // After confirming, the SDK is only connecting; the status changes to connected only once
        // the glasses accept.
        latestDialog().findViewById<Button>(R.id.btnConfirmPair).performClick()
        assertTrue(GDBleSdk.isConnecting())
        first.acceptLink()
        ShadowLooper.idleMainLooper()
        assertEquals("已连接", main.text(R.id.tvConnectionStatus))
        assertEquals("断开连接", main.text(R.id.btnConnect))
        assertEquals("Galnenia A1", main.text(R.id.arGlassesTitle))

        // The report carries battery 62, which must show as 62% with the ic_battery_60 icon and
        // the flash icon visible.
        first.reportDeviceInfo()
        ShadowLooper.idleMainLooper()
        assertEquals("62%", main.text(R.id.tvBatteryLevel))
        assertEquals(R.drawable.ic_battery_60, shadowOf((main.view(R.id.ivBatteryIcon) as android.widget.ImageView).drawable).createdFromResId)
        assertEquals(View.VISIBLE, main.view(R.id.ivFlashIcon).visibility)
    }

    @Test
    fun aRestartedScanRunsItsFullWindowAndAConfirmedPickEndsTheScan() {
        phoneReady()
        val main = deviceScreen()
        main.view(R.id.btnConnect).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = latestDialog()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        val g = glasses("Galnenia A1", "00:11:22:33:44:01").apply { advertise() }
        dialog.findViewById<View>(R.id.btnCancelSearch).performClick()
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        assertTrue(GDBleSdk.isScanning())

        dialog.findViewById<View>(R.id.btnConnectDevice).performClick()
        latestDialog().findViewById<Button>(R.id.btnConfirmPair).performClick()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertFalse(GDBleSdk.isScanning())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.layoutFound).visibility)
        g.acceptLink()
        ShadowLooper.idleMainLooper()
        assertEquals("已连接", main.text(R.id.tvConnectionStatus))
    }

    @Test
    fun aBatteryReportThatLandsAsTheScreenGoesOnlyKeepsTheLevel() {
        phoneReady()
        val g = glasses("Galnenia A1", "00:11:22:33:44:01")
        linkTo(g)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = DeviceFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        g.battery = 30
        // join makes the report complete before the fragment is removed.
        Thread { g.reportDeviceInfo() }.apply { start(); join() }
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        ShadowLooper.idleMainLooper()
        assertEquals(30, com.galnenia.utils.DeviceManager.batteryLevel)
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
