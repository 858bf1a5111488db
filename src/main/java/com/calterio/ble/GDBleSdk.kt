/*
 * Singleton facade that puts a small public API in front of BleManager. init registers one
 * internal KeyEventSink, which relays every BleManager event to the listener list. Scanned devices
 * are cached by address, so connect can reuse the BluetoothDevice object from the latest scan.
 * Each command method builds a protocol message from a preset action or helper, then sends it. A
 * thrown failure goes to listeners' onError instead of the caller, so with no listeners registered
 * the failure is dropped silently.
 */
package com.calterio.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import app.ble.BleManager
import app.ble.KeyEventSink
import com.calterio.ble.protocol.BleFile
import com.calterio.ble.protocol.BleMsg
import com.calterio.ble.protocol.DELETE_FILE_ACTION
import com.calterio.ble.protocol.DELETE_MEDIA_ACTION
import com.calterio.ble.protocol.DEVICE_INFO_ACTION
import com.calterio.ble.protocol.DOWNLOAD_FILE_ACTION
import com.calterio.ble.protocol.GsonHolder
import com.calterio.ble.protocol.Payload
import com.calterio.ble.protocol.VIEW_FILE_ACTION
import com.calterio.ble.protocol.WIFI_START_ACTION
import com.calterio.ble.protocol.WIFI_STOP_ACTION
import com.calterio.ble.protocol.CMD_CLEAR_ACTION
import com.calterio.ble.protocol.KEY_EVENT_UP
import com.calterio.ble.protocol.KEY_EVENT_DOWN
import com.calterio.ble.protocol.KEY_EVENT_LEFT
import com.calterio.ble.protocol.KEY_EVENT_RIGHT
import com.calterio.ble.protocol.KEY_EVENT_CENTER
import com.calterio.ble.protocol.KEY_EVENT_BACK
import com.calterio.ble.protocol.KEY_EVENT_HOME
import com.calterio.ble.protocol.KEY_EVENT_REFRESH
import com.calterio.ble.protocol.getAppConfigMsg
import com.calterio.ble.protocol.getViewMediaAction
import com.calterio.ble.protocol.setOpenAppFlag
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

object GDBleSdk {
    /**
     * Copy-on-write lets dispatch iterate a snapshot, so a listener that adds or removes listeners
     * inside a callback causes no ConcurrentModificationException.
     */
    internal val listeners = CopyOnWriteArrayList<GDBleListener>()
    /**
     * Insertion-ordered map from address to device; seeing an address again replaces the stored
     * device but keeps its original position.
     */
    private val scanDevices = linkedMapOf<String, BluetoothDevice>()
    /**
     * Keeps repeated init calls from registering internalListener with BleManager more than once.
     */
    private var initialized = false

    /**
     * This is the only object registered with BleManager; each override relays the event to every
     * listener.
     */
    private val internalListener = object : KeyEventSink() {
        override fun onConnectionStateChanged(connected: Boolean) {
            listeners.forEach { it.onConnectionStateChanged(connected) }
        }

        override fun onScanStateChanged(scanning: Boolean) {
            listeners.forEach { it.onScanStateChanged(scanning) }
        }

        override fun onDeviceFound(device: BluetoothDevice) {
            // The cache is filled before listeners are told, so a listener that calls connect from
            // onDeviceFound finds the scanned device.
            scanDevices[device.address] = device
            // Only this callback catches per listener: a listener that throws gets its own
            // onError, and delivery continues to the rest. In the other callbacks an exception
            // from one listener stops delivery to the listeners after it.
            listeners.forEach { listener ->
                runCatching {
                    listener.onDeviceFound(
                        GDBleDevice(
                            name = device.name,
                            address = device.address,
                            rssi = 0,
                        )
                    )
                }.onFailure { listener.onError(it) }
            }
        }

        override fun onMessageReceived(message: BleMsg?) {
            // Null messages are dropped, so listeners always receive a non-null BleMsg.
            if (message != null) {
                listeners.forEach { it.onMessageReceived(message) }
            }
        }

        override fun onRawMessageReceived(json: String) {
            listeners.forEach { it.onRawMessageReceived(json) }
        }

        override fun onFileReceived(file: File) {
            // Listeners receive only the absolute path string, not the File.
            listeners.forEach { it.onFileReceived(file.absolutePath) }
        }

        override fun onError(error: Throwable) {
            listeners.forEach { it.onError(error) }
        }

    }

    /**
     * Listener registration happens once, but attach runs on every call. Passing
     * applicationContext keeps the singleton from holding an Activity.
     */
    fun init(context: Context, config: GDBleConfig = GDBleConfig()) {
        if (!initialized) {
            BleManager.addListener(internalListener)
            initialized = true
        }
        BleManager.attach(context.applicationContext, config)
    }

    fun addListener(listener: GDBleListener) {
        // addIfAbsent compares with equals, so registering the same listener twice is a no-op and
        // it never gets an event twice.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: GDBleListener) {
        listeners.remove(listener)
    }

    fun isBluetoothEnabled(): Boolean = BleManager.isBluetoothEnabled()

    fun isScanning(): Boolean = BleManager.isScanning()

    fun isConnected(): Boolean = BleManager.isConnected()

    fun isConnecting(): Boolean = BleManager.isConnecting()

    fun setNeedReconnect(enabled: Boolean) {
        BleManager.setNeedReconnect(enabled)
    }

    /**
     * The cache is cleared before the scan starts. If BleManager.startScan throws, the cache stays
     * empty and the error goes to onError.
     */
    fun startScan(timeoutMs: Long = 12_000L) {
        runCatching {
            scanDevices.clear()
            BleManager.startScan(timeoutMs)
        }.onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun stopScan() {
        runCatching { BleManager.stopScan() }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun connect(device: GDBleDevice) {
        runCatching {
            // For an address found since the last startScan, the cached device is used; any other
            // address is resolved through BleManager.getDevice.
            val bleDevice = scanDevices[device.address] ?: BleManager.getDevice(device.address)
            BleManager.connect(bleDevice)
        }.onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun disconnect(reason: String = "user disconnect") {
        runCatching { BleManager.disconnect(reason) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun sendMessage(message: BleMsg) {
        runCatching { BleManager.sendMessage(message) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun sendRawJson(json: String) {
        runCatching { BleManager.sendRaw(json) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    /**
     * The key's constant is sent through sendRawJson, which reports its own send failures. The
     * outer catch only sees errors raised while choosing the constant.
     */
    fun sendKey(key: GDBleKey) {
        runCatching {
            sendRawJson(
                when (key) {
                    GDBleKey.UP -> KEY_EVENT_UP
                    GDBleKey.DOWN -> KEY_EVENT_DOWN
                    GDBleKey.LEFT -> KEY_EVENT_LEFT
                    GDBleKey.RIGHT -> KEY_EVENT_RIGHT
                    GDBleKey.CENTER -> KEY_EVENT_CENTER
                    GDBleKey.BACK -> KEY_EVENT_BACK
                    GDBleKey.HOME -> KEY_EVENT_HOME
                    GDBleKey.REFRESH -> KEY_EVENT_REFRESH
                }
            )
        }.onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    /**
     * Serializes with the shared Gson instance; nothing is sent.
     */
    fun toJson(message: BleMsg): String = GsonHolder.gson.toJson(message)

    fun sendFile(file: File, pkg: String) {
        runCatching { BleManager.sendFile(file, pkg) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun renameFile(pkg: String, fileId: Int, newName: String) {
        runCatching { BleManager.renameFile(pkg, fileId, newName) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun downloadFile(pkg: String, fileId: Int) {
        // Copies the preset action with ack set to the package name and a payload holding only the
        // file id; for fileId 7 the payload is BleFile("", 0, 7, 0L).
        runCatching { BleManager.sendMessage(DOWNLOAD_FILE_ACTION.copy(ack = pkg, payload = Payload(file = BleFile("", 0, fileId, 0L)))) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun deleteFile(pkg: String, fileId: Int) {
        runCatching { BleManager.sendMessage(DELETE_FILE_ACTION.copy(ack = pkg, payload = Payload(file = BleFile("", 0, fileId, 0L)))) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun deleteMedia(pkg: String, fileId: Int, type: String) {
        // Like deleteFile, but type is passed as the fifth BleFile argument.
        runCatching { BleManager.sendMessage(DELETE_MEDIA_ACTION.copy(ack = pkg, payload = Payload(file = BleFile("", 0, fileId, 0L, type)))) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun getDeviceInfo() {
        // The preset message is sent unchanged.
        runCatching { BleManager.sendMessage(DEVICE_INFO_ACTION) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun getAppConfig(pkg: String) {
        // The message comes from getAppConfigMsg with the package name.
        runCatching { BleManager.sendMessage(getAppConfigMsg(pkg)) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun startWifiService() {
        runCatching { BleManager.sendMessage(WIFI_START_ACTION) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun stopWifiService() {
        runCatching { BleManager.sendMessage(WIFI_STOP_ACTION) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun clearCache() {
        // Like the Wi-Fi commands, this sends a fixed preset message and takes no arguments.
        runCatching { BleManager.sendMessage(CMD_CLEAR_ACTION) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }
    fun openApp(pkg: String) {
        // The message comes from setOpenAppFlag with the package name.
        runCatching { BleManager.sendMessage(setOpenAppFlag(pkg)) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    /**
     * With the defaults, this requests page 1 of "image" media, 100 per page.
     */
    fun viewMedia(type: String = "image", page: Int = 1, pageSize: Int = 100) {
        runCatching { BleManager.sendMessage(getViewMediaAction(type, page, pageSize)) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }

    fun viewFile(pkg: String) {
        // Only ack is replaced; the rest of the preset message, including its payload, is sent as
        // it is.
        runCatching { BleManager.sendMessage(VIEW_FILE_ACTION.copy(ack = pkg)) }
            .onFailure { listeners.forEach { listener -> listener.onError(it) } }
    }
}
