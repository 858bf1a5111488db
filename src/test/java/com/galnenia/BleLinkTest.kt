/*
 * Drives GDBleSdk against a GlassesStandIn under Robolectric. link() resets the phone, registers
 * the recorder, connects, lets the glasses accept, and then waits for isConnected. The recorder's
 * lists collect what the SDK reports during one test. The tests check the exact JSON that each SDK
 * call puts on the link, whole-file transfer in both directions, that listeners hear each event
 * once, message exchange over a link with and without a version, the A2DP-driven connection
 * priority, and how com.galnenia.utils.BluetoothManager handles permissions and bonded devices.
 * Every test assigns glasses before tearDown stops them.
 */
package com.galnenia

import android.bluetooth.BluetoothA2dp
import app.ble.BleListener
import app.ble.BleManager
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.view.KeyEvent
import com.calterio.ble.GDBleConfig
import com.calterio.ble.GDBleDevice
import com.calterio.ble.GDBleKey
import com.calterio.ble.GDBleListener
import com.calterio.ble.GDBleSdk
import com.calterio.ble.protocol.BleMsg
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.GlassesStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BleLinkTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is assigned by link() or directly by a test, and tearDown reads it, so a test that
     * never assigns it would fail in tearDown.
     */
    private lateinit var glasses: GlassesStandIn
    private val messages = mutableListOf<BleMsg>()
    private val files = mutableListOf<String>()
    private val states = mutableListOf<Boolean>()
    /**
     * The recorder fills the three lists from SDK callbacks; onError rethrows to whoever calls it,
     * so an error reported to listeners surfaces as an exception instead of being recorded.
     */
    private val recorder = object : GDBleListener {
        override fun onConnectionStateChanged(connected: Boolean) { states += connected }
        override fun onScanStateChanged(scanning: Boolean) {}
        override fun onDeviceFound(device: GDBleDevice) {}
        override fun onMessageReceived(message: BleMsg) { messages += message }
        override fun onRawMessageReceived(json: String) {}
        override fun onFileReceived(absolutePath: String) { files += absolutePath }
        override fun onError(error: Throwable) = throw error
    }

    /**
     * version defaults to 21. With null, the main looper is also advanced three seconds of queued
     * time before waiting, which lets the link come up without a version.
     */
    private fun link(version: Int? = 21) {
        phoneReady()
        GDBleSdk.addListener(recorder)
        glasses = GlassesStandIn("Galnenia A1", "00:11:22:33:44:01", version)
        GDBleSdk.connect(GDBleDevice(glasses.name, glasses.address, 0))
        // acceptLink must follow connect, because the SDK has to be connecting before the glasses
        // answer.
        glasses.acceptLink()
        if (version == null) ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        waitUntil { GDBleSdk.isConnected() }
    }

    @After
    fun tearDown() = glasses.stop()

    /**
     * Returns the one message a call put on the link. Example: if received holds 3 strings before
     * the call and 4 after it, drop(3) leaves exactly that new one; single() fails when the call
     * sent none or more than one.
     */
    private fun sent(call: () -> Unit): JSONObject {
        val before = glasses.received.size
        call()
        ShadowLooper.idleMainLooper()
        return JSONObject(glasses.received.drop(before).single())
    }

    @Test
    fun everyPublicCallPutsItsMessageOnTheLink() {
        link()
        // Linking alone has already delivered one key, KEYCODE_F5, before any call below.
        assertEquals(listOf(KeyEvent.KEYCODE_F5), glasses.keys)
        val got = listOf(
            sent { GDBleSdk.sendKey(GDBleKey.UP) },
            sent { GDBleSdk.getDeviceInfo() },
            sent { GDBleSdk.getAppConfig("com.demo") },
            sent { GDBleSdk.openApp("com.demo") },
            sent { GDBleSdk.clearCache() },
            sent { GDBleSdk.renameFile("com.demo", 7, "b.txt") },
            sent { GDBleSdk.deleteFile("com.demo", 7) },
            sent { GDBleSdk.deleteMedia("com.demo", 8, "video") },
            sent { GDBleSdk.downloadFile("com.demo", 7) },
            sent { GDBleSdk.viewFile("com.demo") },
            sent { GDBleSdk.viewMedia("video", 2, 10) },
            sent { GDBleSdk.startWifiService() },
            sent { GDBleSdk.stopWifiService() },
            sent { GDBleSdk.sendRawJson("""{"action":"cmd","cmd":"ack"}""") },
        ).map { it.toString() }
        got.forEach { println("glasses received: $it") }
        // Comparing toString output makes the field order part of each expectation. GDBleKey.UP
        // arrives as key 19, KeyEvent.KEYCODE_DPAD_UP. viewMedia nests its request as a JSON
        // string, which is why its quotes are escaped.
        assertEquals(listOf(
            """{"action":"key_event","data":{"key":19}}""",
            """{"action":"device_info"}""",
            """{"action":"load_app_data","pkg":"com.demo","cmd":"ack"}""",
            """{"action":"open_app","pkg":"com.demo","cmd":"ack"}""",
            """{"action":"cmd","cmd":"clear"}""",
            """{"action":"rename_file","pkg":"com.demo","data":{"file":{"name":"b.txt","size":0,"id":7,"time":0,"type":"","size64":0}}}""",
            """{"action":"delete_file","payload":{"file":{"name":"","size":0,"id":7,"time":0,"type":"","size64":0}},"ack":"com.demo"}""",
            """{"action":"delete_media","payload":{"file":{"name":"","size":0,"id":8,"time":0,"type":"video","size64":0}},"ack":"com.demo"}""",
            """{"action":"download_file","payload":{"file":{"name":"","size":0,"id":7,"time":0,"type":"","size64":0}},"ack":"com.demo"}""",
            """{"action":"view_file","ack":"com.demo"}""",
            """{"action":"view_media","payload":{"mediaRequest":"{\"type\":\"video\",\"page\":2,\"pageSize\":10}"}}""",
            """{"action":"wifi_service_start"}""",
            """{"action":"wifi_service_stop"}""",
            """{"action":"cmd","cmd":"ack"}""",
        ), got)
    }

    @Test
    fun sendFileArrivesWholeAtTheGlasses() {
        link()
        // The file holds 1500 bytes that count 0 to 96 and repeat, so byte 100 is 3; any lost or
        // reordered chunk changes the content that the next check compares.
        val file = File(app.cacheDir, "notes.txt").apply { writeBytes(ByteArray(1500) { (it % 97).toByte() }) }
        GDBleSdk.sendFile(file, "com.demo")
        ShadowLooper.idleMainLooper()
        // Stored files are grouped by package; single() demands that exactly one file arrived for
        // com.demo.
        val stored = glasses.files["com.demo"]!!.single()
        assertEquals("notes.txt", stored.name)
        assertArrayEquals(file.readBytes(), stored.bytes)
        // Besides storing the bytes, the glasses answer with a message that the recorder sees as
        // ADD_FILE.
        assertTrue(messages.any { it.action == com.calterio.ble.protocol.Action.ADD_FILE })
    }

    @Test
    fun sendFileBeforeTheLinkIsReadyArrivesWholeOnceReady() {
        // Here the recorder is never added. The file is queued while the link has no version and
        // is not yet connected, and the three seconds on the main looper must let the link come up
        // and the queued file go through whole.
        phoneReady()
        glasses = GlassesStandIn("Galnenia A1", "00:11:22:33:44:01", version = null)
        GDBleSdk.connect(GDBleDevice(glasses.name, glasses.address, 0))
        glasses.acceptLink()
        val file = File(app.cacheDir, "early.txt").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        GDBleSdk.sendFile(file, "com.demo")
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertArrayEquals(file.readBytes(), glasses.files["com.demo"]!!.single().bytes)
    }

    @Test
    fun eachSdkListenerHearsOnceWhateverBleManagerListenersThereAre() {
        // This listener is registered on BleManager directly, beside the SDK's own; the checks
        // require that GDBleSdk's recorder still gets exactly one state, one message and one file.
        val other = object : BleListener {
            override fun onConnectionStateChanged(connected: Boolean) {}
            override fun onScanStateChanged(scanning: Boolean) {}
            override fun onDeviceFound(device: android.bluetooth.BluetoothDevice, rssi: Int) {}
            override fun onMessageReceived(message: BleMsg?) {}
            override fun onRawMessageReceived(json: String) {}
            override fun onFileReceived(file: File) {}
            override fun onError(error: Throwable) {}
        }
        BleManager.addListener(other)
        try {
            link()
            glasses.sendFile("com.demo", "download_file", GlassesStandIn.StoredFile(5, "intro.txt", "hi".toByteArray(), 1L))
            assertEquals(listOf(true), states)
            assertEquals(1, messages.size)
            assertEquals(1, files.size)
        } finally {
            BleManager.removeListener(other)
        }
    }

    @Test
    fun aFileFromTheGlassesLandsInTheCacheDir() {
        link()
        // The content mixes multi-byte characters with a newline, so the byte comparison catches
        // any change of charset or line ending on the way.
        val bytes = "第一行\nsecond line".toByteArray()
        glasses.sendFile("com.demo", "download_file", GlassesStandIn.StoredFile(5, "intro.txt", bytes, 1L))
        val path = files.single()
        // The path is compared with the canonical cache dir, so a file written outside it fails
        // even when its bytes match.
        assertTrue(path.startsWith(app.cacheDir.canonicalPath))
        assertArrayEquals(bytes, File(path).readBytes())
    }

    @Test
    fun v1LinkAfterTheReadyTimeoutCarriesMessagesBothWays() {
        link(version = null)
        // The battery is set before the query, so the reply checked below must carry 48.
        glasses.battery = 48
        // The long package name makes the message longer; the check requires it to come back
        // unchanged at the glasses.
        val json = sent { GDBleSdk.sendRawJson("""{"action":"device_info","pkg":"a.very.long.package.name.for.several.packets"}""") }
        assertEquals("a.very.long.package.name.for.several.packets", json.getString("pkg"))
        ShadowLooper.idleMainLooper()
        assertEquals("""{"battery":48,"isCharging":true}""", messages.last().data!!.data)
    }

    @Test
    fun v2RepliesLongerThanAPacketAreReassembled() {
        link(version = 21)
        GDBleSdk.getDeviceInfo()
        ShadowLooper.idleMainLooper()
        // The battery is left unset here, and the reply that the recorder sees must carry 62
        // together with isCharging true.
        assertEquals("""{"battery":62,"isCharging":true}""", messages.last().data!!.data)
    }

    @Test
    fun a2dpPlaybackSetsTheConnectionPriorityWhileTheConfigAsks() {
        link()
        // This is the last GATT the shadow device handed out, the one the current link uses.
        val gatt = shadowOf(glasses.device).bluetoothGatts.last()
        // Broadcasts an A2DP playing state and idles the looper, so the registered receiver has
        // run before the priority is read.
        fun playing(state: Int) {
            app.sendBroadcast(Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state))
            ShadowLooper.idleMainLooper()
        }
        playing(BluetoothA2dp.STATE_PLAYING)
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER, shadowOf(gatt).connectionPriority)
        playing(BluetoothA2dp.STATE_NOT_PLAYING)
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_BALANCED, shadowOf(gatt).connectionPriority)

        // Re-initialising with autoAdjustConnectionPriorityForA2dp off must leave the priority at
        // BALANCED when playback starts again.
        GDBleSdk.init(app, GDBleConfig(autoAdjustConnectionPriorityForA2dp = false))
        playing(BluetoothA2dp.STATE_PLAYING)
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_BALANCED, shadowOf(gatt).connectionPriority)
    }

    @Test
    fun utilsBluetoothManagerTakesTheFirstPairedDeviceWhenAllowed() {
        // With the permissions denied, scanAndConnect reports false before it returns, since the
        // list is checked with no wait.
        phoneReady(permissions = false)
        glasses = GlassesStandIn("Galnenia A1", "00:11:22:33:44:01")
        val results = mutableListOf<Boolean>()
        val manager = com.galnenia.utils.BluetoothManager(app)
        manager.scanAndConnect { results += it }
        assertEquals(listOf(false), results)

        // Granting, enabling the adapter and bonding the glasses' address give the second call a
        // paired device to take; its result arrives later, hence the wait.
        shadowOf(app).grantPermissions(*LINK_PERMISSIONS)
        val adapter = app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(glasses.address)))
        manager.scanAndConnect { results += it }
        waitUntil { results.size == 2 }
        assertEquals(listOf(false, true), results)
        assertEquals(glasses.address, manager.getDeviceInfo().address)
    }
}
