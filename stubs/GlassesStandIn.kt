/*
 * Stand-in for a pair of AR glasses (a device, which can't be had here), on Robolectric's Bluetooth
 * shadows. It advertises its name with the service UUID, takes the app's GATT link (the service with
 * the write and notify characteristics BleManager looks for), sends the version packet or lets the
 * ready timeout pass, reassembles what the app writes (v1 and v2 framing, file frames) and answers
 * from what it holds: device info, media pages served over HTTP on 127.0.0.1 after a Wi-Fi start,
 * files per app package, keys. Replies go back as notifications in the framing BleManager reads.
 */
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class GlassesStandIn(
    val name: String,
    val address: String,
    /** Protocol version sent as the first packet; null lets the app's ready timeout pass (v1). */
    private val version: Int? = 21,
) {
    class StoredFile(val id: Int, var name: String, var bytes: ByteArray, var time: Long, val type: String = "")

    var battery = 62
    var charging = true
    /** Files per app package, and the media on the glasses. */
    val files = mutableMapOf<String, MutableList<StoredFile>>()
    val media = mutableListOf<StoredFile>()
    /** The most media files one VIEW_MEDIA reply carries, whatever page size the app asks. */
    var maxPageSize = 100
    /** Every JSON message the app sent, and the key codes among them. */
    val received = CopyOnWriteArrayList<String>()
    val keys = CopyOnWriteArrayList<Int>()
    var httpPort = 0
        private set

    private val adapter = radio()
    val device: BluetoothDevice = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
    private val writeChar = BluetoothGattCharacteristic(WRITE_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val notifyChar = BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(writeChar)
        addCharacteristic(notifyChar)
    }
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private var chunked = false
    private val line = ByteArrayOutputStream()
    private val parts = mutableMapOf<Int, Array<ByteArray?>>()
    private var incoming: Pair<String, JSONObject>? = null
    private val incomingBytes = sortedMapOf<Int, ByteArray>()
    private var nextId = 1
    private var http: HttpServer? = null

    /** Shows up in the app's next scan. */
    fun advertise() {
        val nameBytes = name.toByteArray()
        val record = byteArrayOf(3, 0x03, 0xF1.toByte(), 0xFF.toByte(), (nameBytes.size + 1).toByte(), 0x09) + nameBytes
        // The timestamp given is System.nanoTime(), while Android stamps a ScanResult with
        // nanoseconds of elapsed realtime since boot, so code that compares it with
        // SystemClock.elapsedRealtimeNanos() need not get the same ages here.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime()))
    }

    /** Takes the link the app opened to these glasses, as the radio would. */
    fun acceptLink() {
        val g = shadowOf(device).bluetoothGatts.last()
        val shadow = shadowOf(g)
        gatt = g
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notifyChar)
        val app = shadow.gattCallback
        appCallback = app
        // Only these four callbacks reach the app's callback. Any other callback the shadow raises
        // on this gatt, such as onMtuChanged or onCharacteristicRead, lands in
        // BluetoothGattCallback's empty base methods, whereas Android hands every callback to the
        // one the app gave connectGatt.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, d, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                receive(c.value.copyOf())
                app.onCharacteristicWrite(gatt, c, status)
            }
        })
        chunked = false
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        if (version != null) {
            chunked = version >= 21
            notify(ByteBuffer.allocate(5).put(0x01).putInt(version).array())
        }
    }

    /** A photo (a tiny PNG of one colour) or a video (a few bytes labelled so) taken at the given time. */
    fun takeMedia(type: String, name: String, time: Long): StoredFile {
        val bytes = if (type == "image") png(time.toInt()) else "video:$name".toByteArray()
        return StoredFile(media.size + 1, name, bytes, time, type).also { media += it }
    }

    /** Reports the battery, as the glasses do on their own and when asked. */
    fun reportDeviceInfo() = send(JSONObject().put("action", "device_info")
        .put("data", JSONObject().put("data", JSONObject().put("battery", battery).put("isCharging", charging).toString())))

    /** The link drops without the app asking. */
    fun dropLink(status: Int = 8) {
        shadowOf(device).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED)
    }

    /** Sends a file to the app as the glasses do: its meta message, then file frames. */
    fun sendFile(pkg: String, action: String, file: StoredFile) {
        send(JSONObject().put("action", action).put("pkg", pkg).put("data", JSONObject().put("file", meta(file))))
        file.bytes.toList().chunked(CHUNK).forEachIndexed { seq, part ->
            notify(ByteBuffer.allocate(9 + part.size).put(0x02).putInt(file.id).putInt(seq).put(part.toByteArray()).array())
        }
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    // ---------- from the app ----------

    private fun receive(packet: ByteArray) {
        val b = ByteBuffer.wrap(packet)
        when (b.get().toInt()) {
            0x01 -> {
                b.int
                val data = ByteArray(b.remaining()).also { b.get(it) }
                line.write(data)
                if (data.size < V1_CHUNK) message(line.toByteArray().decodeToString()).also { line.reset() }
            }
            0x11 -> {
                val id = b.int
                val seq = b.short.toInt()
                val total = b.short.toInt()
                val arr = parts.getOrPut(id) { arrayOfNulls(maxOf(total, 1)) }
                arr[seq] = ByteArray(b.remaining()).also { b.get(it) }
                if (arr.all { it != null }) {
                    parts.remove(id)
                    message(arr.fold(ByteArray(0)) { acc, p -> acc + p!! }.decodeToString())
                }
            }
            0x02 -> {
                b.int
                val seq = b.int
                incomingBytes[seq] = ByteArray(b.remaining()).also { b.get(it) }
            }
        }
    }

    private fun message(json: String) {
        received += json
        val msg = JSONObject(json)
        val action = msg.optString("action")
        val payload = msg.optJSONObject("payload")
        val pkg = msg.optString("pkg").ifEmpty { msg.optString("ack") }
        when (action) {
            "device_info" -> main.post { reportDeviceInfo() }
            "key_event" -> keys += msg.getJSONObject("data").getInt("key")
            "wifi_service_start" -> {
                startHttp()
                reply(JSONObject().put("action", action)
                    .put("data", JSONObject().put("data", JSONObject().put("ip", "127.0.0.1").put("port", httpPort).toString())))
            }
            "wifi_service_stop" -> {
                stop()
                reply(JSONObject().put("action", action))
            }
            "view_media" -> viewMedia(JSONObject(payload!!.getString("mediaRequest")))
            "view_file" -> reply(JSONObject().put("action", action).put("pkg", pkg)
                .put("data", JSONObject().put("fileList", JSONArray(files[pkg].orEmpty().map { meta(it) }))))
            "download_file" -> files[pkg]?.find { it.id == payload!!.getJSONObject("file").getInt("id") }
                ?.let { main.post { sendFile(pkg, action, it) } }
            "delete_file" -> files[pkg]?.removeAll { it.id == payload!!.getJSONObject("file").getInt("id") }
            "add_file" -> {
                incoming = pkg to msg.getJSONObject("data").getJSONObject("file")
                incomingBytes.clear()
            }
            "cmd" -> if (msg.optString("cmd") == "file_end") fileEnd()
        }
    }

    private fun fileEnd() {
        val (pkg, meta) = incoming ?: return
        incoming = null
        val bytes = incomingBytes.values.fold(ByteArray(0)) { acc, p -> acc + p }
        val list = files.getOrPut(pkg) { mutableListOf() }
        list.removeAll { it.name == meta.getString("name") }
        val stored = StoredFile(meta.getInt("id"), meta.getString("name"), bytes, meta.optLong("time"))
        list += stored
        reply(JSONObject().put("action", "add_file").put("pkg", pkg).put("data", JSONObject().put("file", meta(stored))))
    }

    private fun viewMedia(request: JSONObject) {
        val type = request.getString("type")
        val size = minOf(request.getInt("pageSize"), maxPageSize)
        val all = media.filter { it.type == type }
        val page = request.getInt("page")
        val slice = all.drop((page - 1) * size).take(size)
        val totalPages = (all.size + size - 1) / size
        val info = JSONObject().put("page", page).put("pageSize", size).put("total", all.size)
            .put("totalPages", totalPages).put("hasNext", page < totalPages).put("mediaType", type)
        reply(JSONObject().put("action", "view_media")
            .put("data", JSONObject().put("data", info.toString()).put("fileList", JSONArray(slice.map { meta(it) }))))
    }

    private fun startHttp() {
        if (http != null) return
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/raw/") { ex ->
                val (type, id) = ex.requestURI.path.removePrefix("/raw/").split("/")
                val file = media.find { it.type == type && it.id.toString() == id }
                val bytes = file?.bytes ?: ByteArray(0)
                ex.responseHeaders.add("Content-Type", if (type == "video") "video/mp4" else "image/png")
                ex.sendResponseHeaders(if (file == null) 404 else 200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        httpPort = http!!.address.port
    }

    private fun png(rgb: Int): ByteArray {
        fun chunk(type: String, data: ByteArray): ByteArray {
            val crc = java.util.zip.CRC32().apply { update(type.toByteArray()); update(data) }
            return ByteBuffer.allocate(12 + data.size).putInt(data.size).put(type.toByteArray()).put(data)
                .putInt(crc.value.toInt()).array()
        }
        val header = ByteBuffer.allocate(13).putInt(1).putInt(1).put(8).put(2).put(0).put(0).put(0).array()
        val pixel = byteArrayOf(0, (rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte())
        val out = ByteArrayOutputStream()
        java.util.zip.DeflaterOutputStream(out).use { it.write(pixel) }
        return byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10) +
            chunk("IHDR", header) + chunk("IDAT", out.toByteArray()) + chunk("IEND", ByteArray(0))
    }

    private fun meta(f: StoredFile) = JSONObject().put("name", f.name).put("size", f.bytes.size).put("id", f.id)
        .put("time", f.time).put("type", f.type).put("size64", f.bytes.size.toLong())

    // ---------- to the app ----------

    private fun reply(msg: JSONObject) = main.post { send(msg) }

    private fun send(msg: JSONObject) {
        val data = msg.toString().toByteArray()
        val id = nextId++
        if (chunked) {
            val pieces = data.toList().chunked(CHUNK)
            pieces.forEachIndexed { seq, p ->
                notify(ByteBuffer.allocate(9 + p.size).put(0x11).putInt(id).putShort(seq.toShort())
                    .putShort(pieces.size.toShort()).put(p.toByteArray()).array())
            }
        } else {
            data.toList().chunked(CHUNK).forEachIndexed { seq, p ->
                notify(ByteBuffer.allocate(5 + p.size).put(0x01).putInt(seq).put(p.toByteArray()).array())
            }
            notify(ByteBuffer.allocate(5).put(0x01).putInt(-1).array())
        }
    }

    private fun notify(packet: ByteArray) {
        notifyChar.value = packet
        // The app's onCharacteristicChanged runs at once on the calling thread: the main looper
        // when reached through reply or main.post, otherwise the caller's own thread, as from
        // acceptLink or reportDeviceInfo. Android instead delivers notifications on a Bluetooth
        // binder thread, or on the handler passed to connectGatt, after the call that caused them
        // has returned.
        appCallback?.onCharacteristicChanged(gatt!!, notifyChar)
    }

    companion object {
        /** The phone's Bluetooth adapter as the app's BleManager holds it (one radio per phone). */
        fun radio(): BluetoothAdapter {
            val field = Class.forName("app.ble.BleManager").getDeclaredField("lazyAdapter\$delegate")
            field.isAccessible = true
            return (field.get(null) as Lazy<*>).value as BluetoothAdapter
        }

        val SERVICE_UUID: UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB")
        val WRITE_UUID: UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB")
        val NOTIFY_UUID: UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
        /** Payload bytes per packet at the default MTU of 23, as BleManager frames them. */
        private const val V1_CHUNK = 15
        private const val CHUNK = 11
    }
}
