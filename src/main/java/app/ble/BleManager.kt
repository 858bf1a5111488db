/*
 * Singleton that scans for, connects to and exchanges JSON messages and files with a BLE
 * peripheral over one write characteristic and one notify characteristic. After connecting, the
 * GATT callback discovers services and enables notifications. It then waits up to readySentDelay
 * for a 5-byte version packet; whichever comes first sets linkReady and chooses chunked framing
 * (version 21 or higher) or line framing. flushCtrlQueue then reports the link to listeners and
 * drains the messages and files queued while the link was not ready. Every outgoing packet passes
 * through writeQueue, which writeNextChunk drains one write at a time, resuming from
 * onCharacteristicWrite. Incoming notifications are reassembled by handlePayload into JSON for
 * handleIncoming, or into FileBuffer entries that saveReceivedFile writes under the app cache
 * directory; attach must run first.
 */
package app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.BluetoothA2dp
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.JsonSyntaxException
import com.calterio.ble.GDBleConfig
import com.calterio.ble.protocol.Action
import com.calterio.ble.protocol.BleFile
import com.calterio.ble.protocol.BleMsg
import com.calterio.ble.protocol.CMD
import com.calterio.ble.protocol.GsonHolder
import com.calterio.ble.protocol.KEY_EVENT_REFRESH
import com.calterio.ble.protocol.Payload
import com.calterio.ble.protocol.RENAME_FILE_ACTION
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicInteger

@SuppressLint("MissingPermission")
object BleManager {

    private const val TAG = "BleManager"

    /**
     * Set once the version packet arrives or the ready timeout fires; until then sendCtrl and
     * sendFile park work in pendingCtrl and pendingFiles, and writeNextChunk sends nothing.
     * connect resets it to false.
     */
    @Volatile
    private var linkReady = false
    /**
     * Control JSON strings cached while the link is not ready, capped at MAX_PENDING with the
     * oldest dropped; flushCtrlQueue drains them in order.
     */
    private val pendingCtrl = ArrayDeque<String>()
    /**
     * Unbounded, unlike pendingCtrl; flushCtrlQueue sends these after the cached control messages.
     */
    private val pendingFiles = ArrayDeque<Pair<File, String>>()   // 链路就绪前要发的文件
    /**
     * Also gates isConnected and sendKeyRefresh; connect clears it so each new connection reports
     * ready once.
     */
    private var readySent = false      // 只回调一次 true
    /**
     * Example: with five messages cached, a sixth evicts the first one queued.
     */
    private const val MAX_PENDING = 5

    /* ====== UUID ====== */

    private val writeCharUuid = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB")
    /**
     * Characteristic whose notifications carry every inbound packet; enableNotify subscribes to
     * it.
     */
    private val notifyCharUuid = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB")
    private val cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB") // Client Characteristic Configuration  描述符
    private val cudUuid = UUID.fromString("00002901-0000-1000-8000-00805F9B34FB") // Client Characteristic User Description 描述符

    /* ====== MTU / Chunk ====== */


    private val sequence = AtomicInteger(1)

    /* ====== 连接状态 ====== */

    internal val listeners = CopyOnWriteArrayList<BleListener>()
    /**
     * Set by attach; lazyAdapter, lazyScanner and connectGatt read it, so using them before attach
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var appCtx: Context
    private var config = GDBleConfig()
    /**
     * Enables reconnectIfNeeded; stays off until setNeedReconnect(true).
     */
    private var needReconnect = false
    /**
     * Set by disconnect and while connect tears down the previous GATT, so reconnectIfNeeded does
     * not reconnect; connect clears it before opening the new connection.
     */
    private var userDisconnect = false

    /** 眼镜广播的服务 UUID，ScanReceiver 据此过滤 */
    internal val notifyUuid: UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB")

    /* ====== 公开 API ====== */

    fun attach(context: Context, config: GDBleConfig) {
        // Registers the A2DP receiver only on the first attach or when the application context
        // changes, so repeated attach calls from the same app do not register it twice.
        if (!::appCtx.isInitialized || appCtx !== context.applicationContext) {
            ContextCompat.registerReceiver(context.applicationContext, a2dpReceiver,
                IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED)
        }
        appCtx = context.applicationContext
        this.config = config
    }

    /** A2DP 播放开始/结束时按配置调整连接优先级 */
    private val a2dpReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Reads the flag from the config stored by the most recent attach.
            if (!config.autoAdjustConnectionPriorityForA2dp) return
            // A missing extra defaults to -1, which counts as not playing and so requests
            // BALANCED.
            setConnectionPriority(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothA2dp.STATE_PLAYING)
        }
    }

    fun isScanning() = scanning

    /**
     * True only after the link became ready (readySent) and the connection has not dropped since.
     */
    fun isConnected() = readySent && connected

    /**
     * connect sets connected to true before connectGatt, so this is true from the connect call
     * until the link becomes ready or the connection drops.
     */
    fun isConnecting() = connected && !readySent

    fun setNeedReconnect(enabled: Boolean) {
        needReconnect = enabled
    }

    /**
     * getRemoteDevice rejects a malformed address with IllegalArgumentException; needs attach
     * first because the adapter comes from appCtx.
     */
    fun getDevice(address: String): BluetoothDevice = lazyAdapter.getRemoteDevice(address)

    /**
     * Same as sendCtrl: the string is sent as is, or cached while the link is not ready.
     */
    fun sendRaw(json: String) = sendCtrl(json)

    /** 非主动断开且开启了重连时，重新连接上一副眼镜 */
    private fun reconnectIfNeeded(gatt: BluetoothGatt) {
        // Posted to the main looper rather than run inside the GATT callback that just closed the
        // connection.
        if (needReconnect && !userDisconnect) {
            Log.d(TAG, "非主动断开，重新连接")
            mainHandler.post { connect(gatt.device) }
        }
    }

    fun addListener(l: BleListener) {
        listeners += l
    }

    fun removeListener(l: BleListener) {
        listeners -= l
    }

    /**
     * Guards are checked in order: attach done, adapter enabled, scan not already running; a
     * failed guard only logs. Results go to ScanReceiver, and scanTimeout stops the scan after
     * timeoutMs (10 s by default).
     */
    fun startScan(timeoutMs: Long = 10_000) {
        when {
            !::appCtx.isInitialized -> Log.w(TAG, "use init first")
            !isBluetoothEnabled() -> {
                Log.w(TAG, "please open ble")
            }

            scanning -> Log.w(TAG, "scan already running")
            else -> {
                Log.d(TAG, "Start scan …")
                lazyScanner.startScan(scanCallback)

                setScanning(true)

                mainHandler.postDelayed(scanTimeout, timeoutMs)
            }
        }
    }

    /**
     * Public entry used by scanTimeout; it has the same effect as stopScan.
     */
    fun stopScanTimeout() {
        stopScan()
    }

    private val scanTimeout = Runnable { stopScanTimeout() }

    fun stopScan() {
        when {
            !isBluetoothEnabled() -> {
                Log.w(TAG, "please open ble")
            }

            scanning -> {
                mainHandler.removeCallbacks(scanTimeout)   // 重新扫描时旧的超时不能停掉新的扫描
                lazyScanner.stopScan(scanCallback)
                Log.d(TAG, "Stop scan …")
                setScanning(false)
            }

            else -> Log.w(TAG, "stop Scan")
        }
    }

    /**
     * Tears down any existing GATT first, then resets every per-connection flag and queue before
     * opening a new LE connection with autoConnect off, so no data or readiness from the previous
     * device carries into the new one.
     */
    fun connect(dev: BluetoothDevice) {
        if (!isBluetoothEnabled()) {
            Log.w(TAG, "please open ble")
            return
        }
        Log.d(TAG, "Connecting …")
        gatt?.apply {
            Log.w(TAG, "连接中，断开之前的连接")
            // Marks this teardown as user-initiated so the old connection's disconnect does not
            // trigger reconnectIfNeeded.
            userDisconnect = true
            disconnect()
            // Clears the cached service table of the old device before it is closed.
            refreshDeviceCache()
            // 重置
            synchronized(this@BleManager) {
                // Close failures are ignored; the reference is dropped either way.
                try {
                    gatt?.close()
                } catch (e: Exception) {
                }
            }
            gatt = null
        }
        // 重置状态量
        mtu = 23
        // Set before connectGatt so isConnecting reports true for the whole attempt.
        connected = true
        chunked = false
        linkReady = false
        deviceBound = false
        writeQueue.clear()
        pendingCtrl.clear()
        synchronized(pendingFiles) { pendingFiles.clear() }
        refreshSent = false
        readySent = false
        // Cleared last so disconnects on the new connection can trigger reconnect again.
        userDisconnect = false

        gatt = dev.connectGatt(
            /* context = */ appCtx,
            /* autoConnect = */ false,
            /* callback = */ gattCallback,
            BluetoothDevice.TRANSPORT_LE
        )
    }

    /**
     * Logs a throwable so the caller's stack appears in the log. Sets userDisconnect so the coming
     * STATE_DISCONNECTED callback does not reconnect; the GATT is closed in that callback, not
     * here.
     */
    fun disconnect(reason: String = "unknown") {
        Log.w(TAG, "disConnect … reason=$reason", Throwable("disconnect stack"))
        userDisconnect = true
        gatt?.disconnect()
        connected = false
        mtu = 23
    }

    fun isBluetoothEnabled(): Boolean {
        return lazyAdapter.isEnabled
    }

    /**
     * Sends KEY_EVENT_REFRESH at most once per connection, only once the link is ready, listeners
     * were told and both characteristics were found; connect resets refreshSent.
     */
    private fun sendKeyRefresh() {
        if (refreshSent || !readySent || !deviceBound || !linkReady) return
        refreshSent = true
        sendCtrl(KEY_EVENT_REFRESH)
        Log.d(TAG, "Sent KEY_EVENT_REFRESH to update active device binding.")
    }


    /* ====== 内部实现 ====== */

    /** Playback=true -> 播放/录制期间请求 LOW_POWER，播放结束切回 BALANCED */
    public fun setConnectionPriority(playback: Boolean) {
        // Does nothing without a GATT; the boolean returned by requestConnectionPriority is only
        // logged.
        gatt?.let {
            val p = if (playback)
                BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
            else
                BluetoothGatt.CONNECTION_PRIORITY_BALANCED
            val ok = it.requestConnectionPriority(p)
            val name = when (p) {
                BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER -> "LOW_POWER"
                BluetoothGatt.CONNECTION_PRIORITY_HIGH -> "HIGH"
                BluetoothGatt.CONNECTION_PRIORITY_BALANCED -> "BALANCED"
                else -> p.toString()
            }
            Log.d(TAG, "Playback=$playback -> requestConnectionPriority($name) = $ok")
        }
    }

    /**  临时存储收到的文件 */
    private val incomingFiles = ConcurrentHashMap<Int, FileBuffer>() // id -> buffer
    /**
     * Outgoing packets from sendCtrl and sendFile, in send order; a refused write is pushed back
     * to the front so the order is kept.
     */
    private val writeQueue = LinkedBlockingDeque<ByteArray>()
    /**
     * Drives the connection: connected leads to discoverServices, onServicesDiscovered enables
     * notify and starts the ready timeout, writes complete through onCharacteristicWrite, and
     * notifications go to handlePayload.
     */
    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // A non-success status counts as a disconnect whatever newState says: listeners are
            // told, the GATT is closed and a reconnect may be posted; the return avoids a second
            // false callback at the end.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onConnectionStateChange: 连接错误${status}")
                connected = false
                for (l in listeners) {
                    l.onConnectionStateChanged(false)
                }
                gatt.close()
                reconnectIfNeeded(gatt)
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    connected = true
                    Log.d(TAG, "Connected, discovering services …")

                    gatt.discoverServices()  // 必须 discover 后才能用特征
                }

                BluetoothProfile.STATE_CONNECTING -> {
                    Log.d(TAG, "Connecting …")
                }

                BluetoothProfile.STATE_DISCONNECTING -> {
                    Log.d(TAG, "Disconnecting …")
                }

                // Closing releases this connection's client before any reconnect is posted.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    connected = false
                    Log.d(TAG, "Disconnected")
                    gatt.close()
                    reconnectIfNeeded(gatt)
                }
            }
            // 连接就绪（flushCtrlQueue）时才回调 true，这里只回调断开
            if (!connected) for (l in listeners) l.onConnectionStateChanged(false)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Service discovery failed")
                return
            }
            // Cleared first so sendKeyRefresh stays blocked unless both characteristics are found
            // below.
            deviceBound = false
            // Picks the first service that exposes the write characteristic; the notify
            // characteristic must sit in that same service.
            val svc = gatt.services.firstOrNull { it.getCharacteristic(writeCharUuid) != null }
            if (svc == null) {
                Log.e(TAG, "TPI service not found!")
                return
            }

            /* 获取特征 */
            writeChar = svc.getCharacteristic(writeCharUuid) ?: run {
                Log.e(TAG, "Write char missing")
                return
            }
            val notifyChar = svc.getCharacteristic(notifyCharUuid) ?: run {
                Log.e(TAG, "Notify char missing"); return
            }

            // Only the descriptor write request is issued here; its completion is not awaited
            // before the ready timeout is scheduled.
            enableNotify(notifyChar)
            deviceBound = true

            // 等待版本号首包，超时则按旧协议就绪
            scheduleLinkReadyTimeout()
        }

        // Stores the negotiated MTU, which sizes later packets in sendCtrl and sendFile; on
        // failure the previous value stays.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                this@BleManager.mtu = mtu
                Log.d(TAG, "MTU changed to $mtu")
            } else {
                Log.w(TAG, "MTU change failed, status=$status")
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt, charact: BluetoothGattCharacteristic, status: Int
        ) {
            super.onCharacteristicWrite(gatt, charact, status)
            // Clears the in-flight flag and sends the next queued packet, so writes are chained
            // one per completion.
            writing = false
            writeNextChunk()
        }


        /* ==== RX ==== */
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic
        ) {
            // Every notification goes to handlePayload, which frames it by its first byte.
            handlePayload(characteristic.value)
        }

    }

    /**
     * True while one characteristic write is outstanding; writeNextChunk sends nothing while it is
     * set.
     */
    @Volatile
    private var writing = false

    /**
     * Sends at most one packet, with WRITE_TYPE_NO_RESPONSE. It sends nothing before linkReady,
     * while a write is outstanding, or when the queue is empty.
     */
    private fun writeNextChunk() {
        if (!linkReady) return
        if (writing || writeQueue.isEmpty()) return
        val chunk = writeQueue.pollFirst() ?: return
        writeChar?.let { c ->
            c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            c.value = chunk
            writing = true
            // If the stack refuses the write, the packet returns to the head of the queue and a
            // retry is posted after 20 ms.
            if (gatt?.writeCharacteristic(c) != true) {
                writing = false
                writeQueue.addFirst(chunk)
                mainHandler.postDelayed({ retryWrite() }, 20)   // 20ms 后重试
            }
        }
    }

    private fun retryWrite() {
        writeNextChunk()
    }


    /**
     * Calls BluetoothGatt's non-public refresh method by reflection; if it is missing or throws,
     * the exception is logged and ignored.
     */
    @Synchronized
    private fun refreshDeviceCache() {
        try {
            val refresh = BluetoothGatt::class.java.getMethod("refresh")
            refresh?.let { method ->
                gatt?.let {
                    val res = method.invoke(it) as Boolean
                    Log.i(TAG, "refreshDeviceCache, is success:  $res")
                }

            }
        } catch (e: Exception) {
            Log.i(TAG, "exception occur while refreshing device: " + e.message, e)
        }

    }

    /**
     * Default ATT MTU of 23 bytes until onMtuChanged reports a new value.
     */
    private var mtu: Int = 23

    /**
     * Set by connect and STATE_CONNECTED, cleared on disconnect or error; combined with readySent
     * in isConnected and isConnecting.
     */
    private var connected = false

    /**
     * Chosen per connection from the version packet: true for version 21 and up, which selects
     * 0x11 framing for both sending and receiving.
     */
    private var chunked = false

    @Volatile
    private var refreshSent = false

    /**
     * True once onServicesDiscovered found both characteristics; sendKeyRefresh requires it.
     */
    @Volatile
    private var deviceBound = false

    /* 扫描状态：供外部快速判断 */
    var scanning = false
        private set

    /**
     * Before the link is ready the string is cached. Afterwards it is UTF-8 encoded, split into
     * packets for the framing chosen by chunked, appended to writeQueue, and the writer is
     * started.
     */
    fun sendCtrl(json: String) {

        Log.i(TAG, "发送数据：${json}")
        if (!linkReady) {
            synchronized(pendingCtrl) {
                if (pendingCtrl.size >= MAX_PENDING) pendingCtrl.removeFirst()
                pendingCtrl.addLast(json)
            }
            Log.i(TAG, "链路未就绪，缓存 sendCtrl：${pendingCtrl.size}/${MAX_PENDING}")
            return
        }
        if (chunked) {
            // One message id is shared by all fragments so the peer can group them; it grows by
            // one per chunked message.
            val id = sequence.getAndIncrement()
            val data = json.toByteArray(Charsets.UTF_8)
            // The header is 9 bytes (type 0x11, int id, short seq, short total), 3 more bytes are
            // left under the MTU, and the packet stays within maxPacketSize. Example: mtu 185
            // gives min(173, 503) = 173, so a 400-byte message becomes 3 fragments of 173, 173 and
            // 54 bytes.
            val chunkSize = minOf(mtu - 12, maxPacketSize - 9)
            val total = (data.size + chunkSize - 1) / chunkSize

            // 分包
            val chunks = ArrayList<ByteArray>(total)
            var offset = 0
            var seq = 0
            while (offset < data.size) {
                val len = minOf(chunkSize, data.size - offset)
                val body = ByteBuffer.allocate(9 + len).put(0x11.toByte()).putInt(id)
                    .putShort(seq.toShort()).putShort(total.toShort()).put(data, offset, len)
                chunks += body.array()
                offset += len
                seq++
            }
            // An empty string still sends one header-only packet with total 0.
            if (total == 0) {
                chunks += ByteBuffer.allocate(9).put(0x11.toByte()).putInt(id)
                    .putShort(0).putShort(0).array()
            }

            for (c in chunks) writeQueue += c
            writeNextChunk()

        } else {
            /* ---------- 旧：行式分包 ---------- */
            var id = 0
            val data = json.toByteArray(Charsets.UTF_8)
            // The header is 5 bytes (0x01 plus an int packet index counting from 0). Example: at
            // the default mtu 23 this gives min(15, 507) = 15 bytes per packet.
            val chunkSize = minOf(mtu - 8, maxPacketSize - 5)   // 剩余可用字节
            var offset = 0
            while (offset < data.size) {
                val len = minOf(chunkSize, data.size - offset)
                val body = ByteBuffer.allocate(5 + len).put(0x01.toByte()).putInt(id)
                    .put(data, offset, len).array()
                writeQueue += body
                id++
                offset += len
            }
            // The empty terminator is appended only when the length is an exact multiple of
            // chunkSize, including 0. Example: 30 bytes at 15 per packet gives packets 0 and 1
            // plus an empty packet 2, while 20 bytes gives packets 0 and 1 only.
            if (data.size % chunkSize == 0) {          // 空包做“行结束”标记
                writeQueue += ByteBuffer.allocate(5).put(0x01.toByte()).putInt(id).array()
            }
            writeNextChunk()
        }
    }

    /**
     * Upper bound on any outgoing packet, applied together with the MTU when sizing payloads.
     */
    private val maxPacketSize = 512

    /* ---------- RX ---------- */

    private fun handleIncoming(raw: String) {
        // Parses one complete JSON message; malformed JSON is logged and dropped without reaching
        // listeners.
        Log.i(TAG, "收到服务器消息：$raw")
        val msg = try {
            GsonHolder.gson.fromJson(raw, BleMsg::class.java)
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "Bad JSON: $raw");
            return
        }

        // File announcements create or refresh a FileBuffer keyed by file id, so that 0x02 packets
        // with that id are kept. An announcement lacking file data or pkg returns before any
        // listener is called.
        if (msg.action == Action.ADD_FILE || msg.action == Action.DOWNLOAD_FILE) {
            val fileMeta = msg.data?.file ?: return
            val pkg = msg.pkg
            if (pkg == null) {
                return
            }
            val id = fileMeta.id
            val old = incomingFiles[id]
            // 如果是旧的文件则做更新
            if (old == null || old.meta.id != id) {
                // new: create
                incomingFiles[id] = FileBuffer(pkg, fileMeta)
            } else {
                // same id: update meta
                old.pkg = pkg
                old.meta = fileMeta
                // If the data packets arrived before this announcement (lastSeq set and seqs
                // 0..lastSeq all present), the file is saved now.
                if (old.lastSeq >= 0 && old.map.size == old.lastSeq + 1) {
                    saveReceivedFile(old)
                }
            }
            Log.i(
                TAG, "准备接收文件 --name:${fileMeta.name}  id:${id} size(${fileMeta.size}B) from ${msg.pkg}"
            )
        }
        // 1. 结构化对象回调
        for (l in listeners) l.onMessageReceived(msg)
        // 2. 原始 JSON 回调
        for (l in listeners) l.onRawMessageReceived(raw)
    }


    /**
     * Runs when the link becomes ready: notifies listeners of the connection once, then drains
     * cached messages and files through sendCtrl and sendFile. These now enqueue directly because
     * linkReady is set; it then starts the writer and sends the one-time refresh.
     */
    private fun flushCtrlQueue() {
        if (!readySent) {
            readySent = true
            for (l in listeners) l.onConnectionStateChanged(true)
            Log.d(TAG, "Link READY (versionProbed), flushing pending ctrl queue…")
        }
        while (true) {
            // The lock covers only the removal, so sendCtrl runs outside it.
            val msg = synchronized(pendingCtrl) {
                if (pendingCtrl.isEmpty()) null else pendingCtrl.removeFirst()
            } ?: break
            sendCtrl(msg)
        }
        while (true) {
            val (file, pkg) = synchronized(pendingFiles) { pendingFiles.pollFirst() } ?: break
            sendFile(file, pkg)
        }
        writeNextChunk()
        sendKeyRefresh()
    }

    /**
     * Posts markLinkReady after readySentDelay (3 s) on the main looper; if the version packet
     * arrives first, linkReady is already true and the posted call does nothing.
     */
    private fun scheduleLinkReadyTimeout() {
        if (linkReady) return
        mainHandler.postDelayed({ markLinkReady() }, readySentDelay)
    }

    /**
     * Forces line framing and readiness; it is idempotent, so repeated calls or a late timeout
     * have no effect once the link is ready.
     */
    fun markLinkReady() {
        if (linkReady) return
        chunked = false
        linkReady = true
        flushCtrlQueue()
    }


    /**
     * Dispatches on the first byte: 0x01 and 0x11 are message packets and 0x02 is file data.
     * Anything else is decoded whole, including that first byte, as UTF-8 JSON.
     */
    private fun handlePayload(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        val type = bytes[0].toInt()

        when (type) {
            /* ---------- MSG / CTRL ---------- */
            0x01, 0x11 -> {
                // 链路就绪前的首包：版本号（prefix + int）
                if (!linkReady && bytes.size == 5) {
                    // Only a 5-byte message packet seen before the link is ready counts as the
                    // version, a big-endian int at offset 1. Example: 21 or higher selects chunked
                    // framing, while 20 keeps line framing.
                    val ver = ByteBuffer.wrap(bytes, 1, 4).int
                    chunked = ver >= 21
                    linkReady = true
                    flushCtrlQueue()
                    return
                }
                /* ---- 新版 chunked 包 ---- */
                if (chunked) {
                    // Shorter packets cannot hold the 9-byte header and are ignored.
                    if (bytes.size < 9) return
                    val buf = ByteBuffer.wrap(bytes)
                    buf.get()                    // type
                    val id = buf.int             // id
                    val seq = buf.short.toInt()         // seq
                    val total = buf.short.toInt()       // total
                    if (total <= 0) return
                    val payload = ByteArray(buf.remaining())
                    buf.get(payload)

                    /* 组装 */
                    val arr = partialCache.getOrPut(id) { arrayOfNulls(total) }
                    // The slot array is sized by the total of the first fragment seen for an id,
                    // and a fragment whose seq falls outside it is dropped. Example: total 3
                    // accepts seqs 0..2 in any order and dispatches once all three slots are
                    // filled.
                    if (seq !in arr.indices) return
                    arr[seq] = payload

                    if (arr.all { it != null }) { // 收齐
                        // Removed before decoding so a reused id starts a fresh array.
                        partialCache.remove(id)
                        val json = ByteBuffer.allocate(arr.sumOf { it!!.size })
                            .apply { arr.forEach { put(it!!) } }.array().toString(Charsets.UTF_8)
                        handleIncoming(json)
                    }
                } else {
                    // prefix + 序号 + UTF-8 json 片段，空包表示行结束
                    if (bytes.size < 5) return
                    // Bytes 1..4 hold the packet index and are not checked; fragments are joined
                    // in arrival order.
                    val jsonChunk = bytes.copyOfRange(5, bytes.size)

                    if (jsonChunk.isNotEmpty()) {
                        lineBuffer += jsonChunk
                        return       // 继续等待
                    }
                    /* 空包 → 组装整行 JSON */

                    val full = ByteBuffer.allocate(lineBuffer.sumOf { it.size }).apply {
                        lineBuffer.forEach { put(it) }
                    }.array().toString(Charsets.UTF_8)
                    // Cleared after each line so the next message starts empty.
                    lineBuffer.clear()

                    handleIncoming(full)
                }
            }

            /* ---------- 文件包 ---------- */
            0x02 -> {
                // The header is 9 bytes: 0x02, an int file id and an int seq, big-endian as
                // ByteBuffer defaults.
                if (bytes.size < 9) return
                val b = ByteBuffer.wrap(bytes)
                b.get()                              // prefix
                val id = b.int                       // fileId
                val seq = b.int
                val payload = ByteArray(b.remaining())
                b.get(payload)
                // Data for an id with no earlier ADD_FILE or DOWNLOAD_FILE announcement is
                // discarded.
                val fileBuffer = incomingFiles[id] ?: return
                // A repeated seq overwrites the earlier payload.
                fileBuffer.map[seq] = payload
                // 收到的字节数达到文件大小即视为收齐
                if (fileBuffer.map.values.sumOf { it.size } >= fileBuffer.meta.size) {
                    // Once the byte count reaches meta.size, the highest seq becomes lastSeq, and
                    // the file is saved only if the entry count equals lastSeq + 1. Example:
                    // meta.size 1000 with seqs 0, 1 and 2 holding 400, 400 and 200 bytes gives
                    // lastSeq 2 and 3 entries, so it is saved; seqs 0 and 2 alone holding 1000
                    // bytes would wait.
                    fileBuffer.lastSeq = fileBuffer.map.lastKey()
                    if (fileBuffer.map.size == fileBuffer.lastSeq + 1) {
                        saveReceivedFile(fileBuffer) // 内部会进行缓存清理
                    }
                }
            }

            else -> {
                handleIncoming(bytes.toString(Charsets.UTF_8))

            }
        }
    }

    /** chunked 消息的分片缓存：id -> 各分片 */
    private val partialCache = ConcurrentHashMap<Int, Array<ByteArray?>>()

    /** 行式消息的分片缓存 */
    private val lineBuffer = ArrayDeque<ByteArray>()

    /**
     * Turns on local notification delivery, then writes the subscribe value to the CCCD. Only if
     * that descriptor is absent or its write is refused does it try the 0x2901 descriptor.
     * Indication is chosen when the characteristic supports it.
     */
    private fun enableNotify(char: BluetoothGattCharacteristic?) {
        if (char == null) return
        val g = gatt ?: return

        // 1) 订阅通知
        g.setCharacteristicNotification(char, true)

        // 2) 选择写入值：优先指示(如果支持)，其次通知
        val value = if (char.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

        // 3) 先尝试写 CCCD(0x2902)
        val cccd = char.getDescriptor(cccdUuid)
        if (cccd != null) {
            cccd.value = value
            if (g.writeDescriptor(cccd)) {
                Log.i(TAG, "enableNotify: wrote CCCD(0x2902)")
                return
            } else {
                Log.w(TAG, "enableNotify: write CCCD failed, will fallback to CUD(0x2901)")
            }
        } else {
            Log.w(TAG, "enableNotify: CCCD(0x2902) not found, will fallback to CUD(0x2901)")
        }

        // 4) 退回写 CUD(0x2901)
        char.getDescriptor(cudUuid)?.also { cud ->
            cud.value = value
            if (g.writeDescriptor(cud)) {
                Log.i(TAG, "enableNotify: wrote CUD(0x2901) fallback")
                return
            } else {
                Log.w(TAG, "enableNotify: write CUD(0x2901) failed")
            }
        } ?: Log.w(TAG, "enableNotify: CUD(0x2901) not found either")
    }

    /**
     * Reassembly state for one incoming file. A later announcement for the same id can replace pkg
     * and meta, map keeps payloads sorted by seq, and lastSeq stays -1 until the byte total
     * reaches meta.size.
     */
    class FileBuffer(var pkg: String, var meta: BleFile) {
        val map = sortedMapOf<Int, ByteArray>()   // seq → payload
        var lastSeq = -1                          // 记录最后一个 seq
    }

    /**
     * Joins payloads 0..lastSeq, writes them to cacheDir/pkg/name and notifies listeners. The
     * buffer is removed only on success, so a blank name or a thrown error leaves it in
     * incomingFiles.
     */
    private fun saveReceivedFile(fileBuffer: FileBuffer) {
        Log.i(TAG, "保存文件:${fileBuffer.meta.name}")
        val fileName = fileBuffer.meta.name
        if (fileName.isBlank()) {
            Log.w(TAG, "文件信息未接收"); return
        }
        val context = appCtx
        try {

            val byteOS = ByteArrayOutputStream()
            for (seq in 0..fileBuffer.lastSeq) {
                // The !! throws on a missing seq, and the catch below logs it.
                byteOS.write(fileBuffer.map[seq]!!)
            }

            val bytes = byteOS.toByteArray()
            // 写文件
            val baseDir = context.cacheDir.canonicalFile
            val pkgDir = File(context.cacheDir, fileBuffer.pkg)
            // Example: "notes" becomes "notes.txt", while "log.txt" and "a.txt.bak" stay unchanged
            // because they already contain ".txt".
            val name = if (!fileName.contains(".txt")) fileName + ".txt" else fileName
            val file = File(pkgDir, name)
            // Both the package directory and the file must resolve inside the cache directory; a
            // pkg or name whose ".." segments lead elsewhere is rejected before anything is
            // created.
            if (!isInsideDir(baseDir, pkgDir) || !isInsideDir(baseDir, file)) {
                Log.w(TAG, "文件路径无效:${fileBuffer.pkg}/${name}")
                return
            }
            pkgDir.mkdirs()
            // Overwrites any existing file with the same name.
            FileOutputStream(file).use { it.write(bytes) }

            // 触发文件接收回调
            for (l in listeners) l.onFileReceived(file)

            Log.i(TAG, "文件保存成功: ${file.absolutePath} (${bytes.size}B)")

            // 清理缓冲
            incomingFiles.remove(fileBuffer.meta.id)
        } catch (e: Exception) {
            Log.e(TAG, "保存文件失败:${fileBuffer.meta.name}", e)
        }
    }

    /**
     * Compares canonical paths plus a trailing separator, so a sibling such as cache2 does not
     * pass for cache, and the base directory itself does not count as inside.
     */
    private fun isInsideDir(baseDir: File, target: File): Boolean {
        val targetPath = target.canonicalPath
        val basePath = baseDir.canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }

    /**
     * Both lazies read appCtx on first use, so attach must have run.
     */
    private val lazyScanner: BluetoothLeScanner by lazy { lazyAdapter.bluetoothLeScanner }
    private val lazyAdapter: BluetoothAdapter by lazy {
        (appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
    private val scanCallback = ScanReceiver()
    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * Version probe timeout used by scheduleLinkReadyTimeout.
     */
    private const val readySentDelay = 3000L        // 版本探测超时


    private val mainHandler = Handler(Looper.getMainLooper())


    /**
     * Throws IllegalArgumentException for a missing path, a directory, or a file over 1 MiB
     * (1,048,576 bytes). Once ready, it enqueues the ADD_FILE JSON, then the 0x02 data packets,
     * then a FILE_END command, all on writeQueue, so the peer sees the announcement first.
     */
    fun sendFile(file: File, pkg: String) {
        Log.i(TAG, "发送文件")
        require(file.exists() && file.isFile) { "file not found" }
        require(file.length() <= 1 shl 20) { "file too large (>1 MB)" }
        if (!linkReady) {
            // 链路就绪前分片不能进写队列，否则会先于文件声明发出：就绪时再整体发送
            synchronized(pendingFiles) { pendingFiles.addLast(file to pkg) }
            return
        }

        // The id is the file name's hashCode, so two files with the same name share an id;
        // renameFile checks against the same rule.
        val fileId = file.name.hashCode()
        // 1) 发送 JSON 指令
        sendMessage(
            BleMsg(
                action = Action.ADD_FILE,
                pkg = pkg,
                data = Payload(
                    file = BleFile(
                        file.name, file.length().toInt(), fileId, System.currentTimeMillis()
                    ),
                ),
            )
        )

        // 2) 按分片发送 0x02 数据包
        val partSize = minOf(mtu - 12, maxPacketSize - 9)
        var seq = 0
        // Uses the same size rule as chunked messages: at mtu 23 each packet carries 11 file
        // bytes, so a 100-byte file needs 10 packets, seq 0..9.
        val buf = ByteArray(partSize)

        // 分片加入写队列
        FileInputStream(file).use { ins ->
            while (true) {
                val n = ins.read(buf)
                if (n <= 0) break
                val body = ByteBuffer.allocate(9 + n).put(0x02.toByte()).putInt(fileId)
                    .putInt(seq++).put(buf, 0, n)
                writeQueue += body.array()
            }
        }
        // 长度恰为分片整数倍时，最后再传入空包
        if (file.length().toInt() % partSize == 0) {
            // Example: a 22-byte file at 11 bytes per packet sends seqs 0 and 1 plus an empty seq
            // 2, and an empty file sends only the empty seq 0.
            val body = ByteBuffer.allocate(9).put(0x02.toByte()).putInt(fileId).putInt(seq)
                .put(ByteArray(0))
            writeQueue += body.array()
        }
        // 触发执行
        writeNextChunk()

        val endMsg = BleMsg(
            action = Action.CMD, pkg = pkg, cmd = CMD.FILE_END
        )
        // Goes through sendCtrl after the data packets were queued, so it is sent behind them.
        sendMessage(endMsg)
    }

    /**
     * Listeners receive each scan start and stop.
     */
    private fun setScanning(scan: Boolean) {
        scanning = scan
        for (l in listeners) l.onScanStateChanged(scanning)
    }

    /**
     * Serialises with the shared Gson instance and sends through sendCtrl, so it follows the same
     * caching and framing.
     */
    fun sendMessage(msg: BleMsg) {
        sendCtrl(GsonHolder.gson.toJson(msg))
    }


    /**
     * 重命名文件段
     */
    fun renameFile(pkg: String, id: Int, newName: String) {
        // Only logs; the rename request is still sent.
        if (id == newName.hashCode()) Log.w(TAG, "新旧文件名一致")
        // Copies the RENAME_FILE_ACTION template with the target pkg and a file entry holding the
        // new name and the existing id; size and time are sent as 0.
        sendMessage(
            RENAME_FILE_ACTION.copy(
                pkg = pkg,
                data = Payload(
                    file = BleFile(
                        newName,
                        0,
                        id,
                        0L,
                    )
                )
            )
        )
    }

}
