/*
 * Manages one BLE link to a peripheral that exposes a single control characteristic, and carries
 * JSON control messages and file chunks over it in both directions. Scanning reports devices that
 * advertise the control service. connect starts the GATT setup chain: service discovery, enabling
 * notifications, reading the version and requesting the MTU. Only once the peer's protocol version
 * is known does onLinkReady mark the link connected and release queued traffic. Outgoing JSON is
 * split into v1 or v2 frames and files into chunks, and all of them are written one packet at a
 * time through txQueue. Incoming notifications are routed by their first byte to reassemblers, and
 * finished messages and saved files reach every Listener. All state lives in this singleton, is
 * reset on each connect and disconnect, and init must run before any adapter, scan or connect
 * call.
 */
package com.calterio.c_ble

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
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import android.util.SparseArray
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonSyntaxException
import com.calterio.c_ble.protocol.Action
import com.calterio.c_ble.protocol.BleMsg
import com.calterio.c_ble.protocol.CMD
import com.calterio.c_ble.protocol.CMD_CLEAR_ACTION
import com.calterio.c_ble.protocol.DELETE_FILE_ACTION
import com.calterio.c_ble.protocol.DELETE_MEDIA_ACTION
import com.calterio.c_ble.protocol.DEVICE_INFO_ACTION
import com.calterio.c_ble.protocol.DOWNLOAD_FILE_ACTION
import com.calterio.c_ble.protocol.File
import com.calterio.c_ble.protocol.GsonHolder
import com.calterio.c_ble.protocol.Payload
import com.calterio.c_ble.protocol.RENAME_FILE_ACTION
import com.calterio.c_ble.protocol.VIEW_FILE_ACTION
import com.calterio.c_ble.protocol.getAppConfigMsg
import com.calterio.c_ble.protocol.setOpenAppFlag
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Single shared instance that holds every piece of link state. The lint suppression covers all
 * Bluetooth calls, so holding the runtime BLE permissions is left to callers.
 */
@SuppressLint("MissingPermission")
/** BLE 连接与收发管理 */
object BleManager {

    /**
     * addIfAbsent stops a listener from being registered twice, so each event reaches it only
     * once.
     */
    fun addListener(l: Listener) = listeners.addIfAbsent(l)
    fun removeListener(l: Listener) = listeners.remove(l)
    /**
     * The flag is updated before listeners run, so a listener that reads isConnected inside
     * onStateChanged already sees the new value.
     */
    private fun setConnected(value: Boolean) {
        connected = value
        listeners.forEach {
            it.onStateChanged(value)
        }
    }
    /**
     * startScan and stopBleScan use scaned to reject a repeated start or a stop with no scan
     * running.
     */
    private fun setScaned(value: Boolean) {
        scaned = value
        listeners.forEach {
            it.onStateScan(value)
        }
    }

    /**
     * Callbacks are called directly from the GATT callbacks, scan callbacks and main-handler
     * timers, never re-posted to the main thread, so implementations must switch threads
     * themselves before touching UI.
     */
    interface Listener {
        /** 搜索结果回调(一个设备回调一次)  */
        fun onScanResult(dev: BluetoothDevice)

        /** 设备连接状态变化 */
        fun onStateChanged(connected: Boolean)

        /** 设备搜索状态变化 */
        fun onStateScan(scan: Boolean)

        /** 屏显消息（原始 JSON） */
        fun onCtrlReceive(msg: String)

        /** 屏显消息（解析后的 BleMsg） */
        fun onCtrlReceive(msg: BleMsg) {}

        /** 收到文件落盘路径 */
        fun onFileResult(absolutePath: String)
    }

    private const val TAG = "GTBleManager"
    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes; sendFile throws for anything larger.
     */
    private const val FILE_LIMIT = 1 * 1024 * 1024

    //1.发送资源文件，消息至少发送一条，再发文件字节数据，字节数据发送完，在发送一条操作消息，告诉接收端接受完成，可以解析了
    //2.接收文件，先接收一条消息，消息中至少包含pkg，以及id，在接收文件内容，文件内容接收完毕，再收一条消息，告诉接收端文件消息给完成了。
    /* ---------- 服务 / 特征 UUID ---------- */
    val UUID_SVC_CTRL: UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB")
    /**
     * Every outgoing write and every incoming notification uses this one characteristic; callbacks
     * for any other UUID return at once.
     */
    val UUID_CH_CTRL: UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB")

    /* ---------- 上下文 ---------- */
    lateinit var appCtx: Context

    /* ---------- 全局 ---------- */
    private val main = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())


    /**
     * gatt is replaced on each connect and cleared on disconnect; while it is null, the write,
     * read and notify paths return early.
     */
    private var gatt: BluetoothGatt? = null
    private var ctrlChar: BluetoothGattCharacteristic? = null
    /**
     * v2 message ids start at 1 and grow by one per v2 sendCtrl call, so the peer can keep
     * interleaved fragments apart.
     */
    private val nextMsgId = AtomicInteger(1)
    /**
     * Reassembly holds at most 5 partial v2 messages; when a sixth id arrives, the id that arrived
     * first is evicted.
     */
    private const val MAX_INFLIGHT = 5  // 同设备同时在拼装的消息上限
    /**
     * A partial v2 message is dropped once 10 s pass without a new fragment for it.
     */
    private const val V2_TTL_MS = 10_000L
    private val v2Bufs = ConcurrentHashMap<Int, V2Buf>()      // key = msgId
    /**
     * inflightOrder keeps message ids in arrival order; it is used for eviction and for timeout
     * sweeps over v2Bufs.
     */
    private val inflightOrder = ArrayDeque<Int>()
    /**
     * Stays false until the version read succeeds and is reset on each connect and disconnect, so
     * until then sendCtrl uses v1 framing.
     */
    var peerSupportsV2 = false
    /**
     * Each frame is [0x11][msgId int][seq short][count short][payload], a 9-byte big-endian header
     * as ByteBuffer writes by default. The chunk size is min(mtu - 12, 503): 11 at MTU 23. For
     * example, a 1000-byte JSON at MTU 517 uses 503-byte chunks, so count = (1000 + 502) / 503 =
     * 2, and the frames are 512 and 506 bytes long.
     */
    private fun splitJsonV2(json: String, msgId: Int): List<ByteArray> {
        val bytes = json.toByteArray(Charsets.UTF_8)
        val chunk = MAX_JSON_V2
        // Ceiling division, so a final partial chunk gets its own frame.
        val count = (bytes.size + chunk - 1) / chunk
        val out = ArrayList<ByteArray>(count)
        var off = 0
        var seq = 0
        while (off < bytes.size) {
            val n = minOf(chunk, bytes.size - off)
            val payload = ByteBuffer.allocate(9 + n)
                .put(TYPE_JSON_V2)
                .putInt(msgId)
                .putShort(seq.toShort())
                .putShort(count.toShort())
                .put(bytes, off, n)
                .array()
            out.add(payload); off += n; seq++
        }
        // An empty string gives count 0 and the loop never runs, so a single header-only frame
        // with seq 0 and count 0 is emitted.
        if (count == 0) out.add(ByteBuffer.allocate(9).put(TYPE_JSON_V2).putInt(msgId).putShort(0).putShort(0).array())
        return out
    }

    /**
     * Does nothing for an id that is already buffered, so later fragments keep their original
     * place. Otherwise, when 5 buffers exist, it drops the oldest id's buffer before appending the
     * new id.
     */
    private fun evictIfNeeded(newMsgId: Int) {
        if (v2Bufs.containsKey(newMsgId)) return
        if (v2Bufs.size >= MAX_INFLIGHT) {
            // removeFirst throws on an empty deque; the catch turns that into null so nothing is
            // removed.
            val oldest = try { inflightOrder.removeFirst() } catch (e: Exception) { null }
            if (oldest != null) v2Bufs.remove(oldest)
        }
        inflightOrder.addLast(newMsgId)
    }

    /**
     * Drops partial messages whose last fragment is older than V2_TTL_MS and removes them from
     * both structures. For example, a message whose only fragment came at t = 0 is gone on the
     * first sweep after t = 10,000 ms.
     */
    private fun sweepTimeouts() {
        val now = System.currentTimeMillis()
        inflightOrder.removeIf { id -> 
            val v2Buf = v2Bufs[id] ?: return@removeIf false
            if (now - v2Buf.ts > V2_TTL_MS) {
                v2Bufs.remove(id)
                true 
            } else false
        }
    }

    /**
     * Reassembles v2 JSON frames by msgId and seq and dispatches the whole text once every part is
     * present; arrival order does not matter.
     */
    private fun handleJsonV2(pkt: ByteArray) {
        val bb = ByteBuffer.wrap(pkt)
        bb.get()                              // TYPE_JSON_V2
        val msgId = bb.getInt()
        // Masking with 0xFFFF reads the 16-bit fields as unsigned values from 0 to 65535.
        val seq   = bb.short.toInt() and 0xFFFF
        val total = bb.short.toInt() and 0xFFFF
        // A frame is silently ignored when it has zero parts, a seq outside 0 until total, or more
        // than 4096 parts.
        if (total == 0 || seq >= total || total > 4096) return  // total 上限防OOM

        val payload = ByteArray(bb.remaining()); bb.get(payload)
        // Stale buffers are cleared first so they, rather than live messages, free slots; eviction
        // then makes room before getOrPut may create a new buffer.
        sweepTimeouts()
        evictIfNeeded(msgId)

        val b = v2Bufs.getOrPut(msgId) { V2Buf(total) }
        // A repeated seq overwrites the earlier payload without raising the count, so duplicate
        // fragments cannot complete a message early.
        b.map.put(seq, payload)
        b.ts = System.currentTimeMillis()

        // Completion needs every seq from 0 to total - 1. The bytes are joined in seq order, so
        // fragments may arrive in any order.
        if (b.map.size() == total) {
            val out = ByteArrayOutputStream()
            for (i in 0 until total) out.write(b.map[i])
            // Cleanup runs before dispatch, so the id is freed even when the JSON later fails to
            // parse.
            v2Bufs.remove(msgId); inflightOrder.remove(msgId)
            handleCtrlJson(out.toByteArray().toString(Charsets.UTF_8))
        }
    }



    /* ---------- JSON 重组 ---------- */
    private val MAX_JSON get() = minOf(negotiatedMtu - 8, SAFE_LIMIT - 5)
    /**
     * v1 reassembly state: payloads keyed by seq, with lastSeq at -1 until a short closing frame
     * is seen.
     */
    private data class Buffer(val map: SparseArray<ByteArray> = SparseArray(),var lastSeq: Int = -1)

    /**
     * Setup order on connect: the STATE_CONNECTED callback starts service discovery, which enables
     * notifications and reads the version. After a delay it requests the MTU, whose change
     * triggers another read. The read result finally calls onLinkReady. Timers give fallbacks when
     * a step stalls.
     */
    private val gattCb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, st: Int, newState: Int) {
            append("连接状态：$newState")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    append("Connected, discovering …")
                    // Frame sizes start from the 23-byte default until onMtuChanged reports the
                    // negotiated value.
                    negotiatedMtu = MTU_DEFAULT
                    g.discoverServices()
                    // postValue, because GATT callbacks do not run on the main thread.
                    bluetoothDevice.postValue(g.device)
                }

                // Teardown: clears the device cache, closes the GATT, resets all link state and
                // outgoing queues, and then decides whether to reconnect.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    refreshDeviceCache()
                    closeBluetoothGatt()
                    append("Disconnected")
                    negotiatedMtu = MTU_DEFAULT
                    setConnected(false)
                    connecting = false
                    ctrlChar = null
                    gatt = null
                    // Queued packets belong to the dead link. busy is reset so a write that never
                    // completed cannot block the next link.
                    txQueue.clear()
                    busy = false
                    // ★ 清空链路相关信息，等待重连重新探测
                    peerSupportsV2 = false
                    versionProbed = false
                    serviceReady = false
                    preReadyQueue.clear()  // 避免旧包错发

                    // 非用户手动断开 → 安排一次自动重连（指数退避）
                    val dev = lastTarget
                    // lastTarget is the device from the latest connect call; a user disconnect
                    // sets the flag that skips the reconnect.
                    if (!userInitiatedDisconnect && dev != null) {
                        scheduleAutoReconnect(dev)
                    } else {
                        // With no reconnect planned, the counters go back to zero for the next
                        // manual connect.
                        reconnectAttempts = 0
                        reconnectPending = false
                    }
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            append("MTU Negotiated = $mtu")
            // Every later size follows this value; for example, 517 raises the v1 payload limit
            // from 15 to 507 bytes.
            negotiatedMtu = mtu
            probePeerVersion(g)
        }

        // Write completion drives the send queue: busy is cleared only here, so the next packet
        // leaves only after the previous write is reported.
        override fun onCharacteristicWrite(g: BluetoothGatt,ch: BluetoothGattCharacteristic, status: Int) {
            if (ch.uuid != UUID_CH_CTRL) return
            busy = false
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // ch.value still holds the last packet written, so a failed packet returns to the
                // head and order is kept.
                txQueue.addFirst(ch.value)          // 把没发出去的包丢回队列头
                // 轻微回退再试
                main.postDelayed({ trySendNext() }, 50)
                return
            }
            trySendNext()        // 真正完成后再发下一包
        }

        // If the service or characteristic is missing, ctrlChar stays null and only the MTU
        // request runs, so the version is never read and the link never becomes ready.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            ctrlChar = g.getService(UUID_SVC_CTRL)?.getCharacteristic(UUID_CH_CTRL)
            enableNotify(ctrlChar)               // 里面会 writeDescriptor(CCCD)
            serviceReady = (ctrlChar != null)    // ★ 标记服务就绪
            append("Service discovered, awaiting version probe… ready=$serviceReady")

            if (ctrlChar != null) {
                kickstartAuthAndProbe()
            }
            // 小延时后请求 MTU
            main.postDelayed({
                // The request is skipped when the MTU already equals TRY_MTU, for example after
                // onDescriptorWrite's own request has finished.
                if (negotiatedMtu != TRY_MTU) g.requestMtu(TRY_MTU)
            }, 500)
        }


        // The first byte picks the decoder: 1 is v1 JSON, 0x11 is v2 JSON, 2 is a file chunk, and
        // anything else is only logged.
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            if (ch.uuid != UUID_CH_CTRL) return
            val pkt = ch.value
            when (pkt[0].toInt()) {
                1 -> {  // 旧的 JSON 分片
                    // v1 buffers are keyed by characteristic UUID, so only one v1 message can be
                    // assembled at a time.
                    handleJsonFragment(ch.uuid.toString(), pkt)
                }
                0x11 -> {  // ★ 新版 JSON 分片 0x11
                    handleJsonV2(pkt)
                }
                2 -> {  // 文件
                    handleFileChunk(pkt)
                }
                else -> Log.w(TAG, "不支持的类型:${pkt[0].toInt()}")
            }
        }
        // ★ MTU 生效后，读协议版本
        private fun probePeerVersion(g: BluetoothGatt) {
            // A false return only logs; the version then comes from another read or from the 3 s
            // fallback that assumes v1.
            val ch = ctrlChar ?: return
            if (!g.readCharacteristic(ch)) {
                // 读不到就保守按“旧款”走
                Log.i(TAG, "读失败：保守认为旧版")
            }
        }
        // Reads the version right away. If, 800 ms later, the version is still unknown while
        // isConnected is true, it sends the ping frame.
        private fun kickstartAuthAndProbe() {
            val g = gatt ?: return
            val ch = ctrlChar ?: return

            // (A) 可选别等，立即读一次版本
            val ok = g.readCharacteristic(ch)
            Log.i(TAG, "kickstart: readCharacteristic -> $ok")

            // (B) 小延迟兜底：如果还没读到版本，就先把认证包发出去
            main.postDelayed({
                if (!versionProbed && isConnected) {
                    Log.w(TAG, "kickstart: version not probed in time, send auth ping")
                    sendAuthPingBypass()
                }
            }, 800)
        }
        /** 绕过认证闸门的一次性探测包：发一条尽量小的 JSON 帧 */
        private fun sendAuthPingBypass() {
            // Writes one v1 frame with seq 0 straight to the characteristic, bypassing txQueue,
            // the busy flag and the versionProbed gate.
            val g = gatt ?: return
            ctrlChar ?: return
            // 构造一个尽量小但合法的 JSON（路由成动作里有的即可）
            val data = "{\"action\":\"cmd\",\"cmd\":\"ack\"}".toByteArray(Charsets.UTF_8)
            // Same limit as MAX_JSON (mtu - 8, at most 507), and never below 1.
            val limit = minOf(negotiatedMtu - 8, SAFE_LIMIT - 5).coerceAtLeast(1)
            val n = minOf(limit, data.size)
            val buf = ByteBuffer.allocate(5 + n)
                .put(TYPE_JSON)
                .putInt(0)
                .put(data, 0, n)
                .array()

            ctrlChar?.apply {
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                value = buf
                val ok = g.writeCharacteristic(this)
                Log.i("GTBleManager", "auth ping write -> $ok, len=$n")
            }


        }

        // The control characteristic's read value is treated as the version tag. A value starting
        // with "GBL2" selects v2; any other value, including an empty one, selects v1. Each
        // successful read calls onLinkReady again.
        override fun onCharacteristicRead(g: BluetoothGatt,ch: BluetoothGattCharacteristic, status: Int) {
            if (ch.uuid != UUID_CH_CTRL) return
            val value = ch.value ?: return
            // runCatching turns a decoding failure into an empty string, which means v1.
            val s = runCatching { value.toString(Charsets.UTF_8) }.getOrNull().orEmpty()
            peerSupportsV2 = s.startsWith("GBL2")
            versionProbed   = true
            Log.i(TAG, "协议版本:${if(peerSupportsV2) "GBL2 (v2)" else "v1/legacy"}, probe='$s'")
            onLinkReady()
        }
        // ★ CCCD 写完成后，读一次版本，然后请求 MTU
        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Only CCCD writes are handled here; a successful CUD fallback write triggers no
            // version read or MTU request.
            if (d.uuid == UUID_CCCD) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    serviceReady = true
                    // 先读版本，便于尽快 flush
                    ctrlChar?.let { gatt.readCharacteristic(it) }
                    // 小延时后请求 MTU
                    main.postDelayed({ gatt.requestMtu(TRY_MTU) }, 200)
                    // 版本迟迟未读到时按旧协议继续
                    probePeerVersionFallback()
                } else {
                    // 写失败就重新开启通知
                   enableNotify(ctrlChar)
                }
            }
        }
        // Gives up on the version after 3 s: it assumes v1, marks the version as known and
        // releases the queues, so a peer that never answers reads still becomes usable.
        private fun probePeerVersionFallback() {
            if (versionProbed) return
            main.postDelayed({
                if (!versionProbed) {
                    // 保守按旧协议
                    peerSupportsV2 = false
                    versionProbed = true
                    onLinkReady()
                }
            }, 3000)
        }



    }

    /* ---------- 发送队列 ---------- */
    @Volatile private var busy = false
    /**
     * Set by connect, by STATE_CONNECTED and by returnBluetoothDeviceByMac, and cleared by
     * disConnect; the no-argument connect reads it.
     */
    var bluetoothDevice: MutableLiveData<BluetoothDevice> = MutableLiveData()
    var bluetoothDeviceName: MutableLiveData<String> = MutableLiveData()

    /**
     * Becomes true only in onLinkReady, after the version is known, so isConnected means ready to
     * send, not merely GATT-connected.
     */
    private var connected = false
    val isConnected get() = connected

    /* ---------- JSON v2 重组 ---------- */
    private data class V2Buf(
        val total: Int,
        val map: SparseArray<ByteArray> = SparseArray(),
        var ts: Long = System.currentTimeMillis()
    )
    // 单包理论上限（尽量接近有效载荷）
    private val MAX_JSON_V2 get() = minOf(negotiatedMtu - (3 + HEAD_JSON_V2), SAFE_LIMIT - HEAD_JSON_V2)

    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * Partial v1 messages, keyed by characteristic UUID string.
     */
    private val recvBuf = ConcurrentHashMap<String, Buffer>()   // <char.uuid, Buffer>
    /**
     * Partial incoming files, keyed by file id. An entry can be created by the announcing JSON or
     * by the first chunk, whichever comes first.
     */
    private val downloading = ConcurrentHashMap<Int, FileBuf>()   // <file.id, FileBuf>

    /**
     * Outgoing packets in send order; failed writes go back to the head.
     */
    private val txQueue = ArrayDeque<ByteArray>()

    /* ---------- 内部缓存 ---------- */
    private const val TRY_MTU = 517           // 反复尝试 517
    /**
     * Frame sizes use this until a larger MTU is negotiated; TRY_MTU (517) is the largest ATT MTU.
     */
    private const val MTU_DEFAULT = 23        // spec min
    private const val TYPE_JSON: Byte = 0x01
    private const val TYPE_FILE: Byte = 0x02
    private const val HEAD_JSON = 5           // 1 + 4
    private const val HEAD_FILE = 9           // 1 + 8
    private const val TYPE_JSON_V2: Byte = 0x11
    private const val HEAD_JSON_V2 = 9        // 1 + 4 + 2 + 2
    /**
     * File payload per chunk is min(mtu - 12, 503): 11 at MTU 23 and 503 at MTU 517. Both
     * directions treat a shorter chunk as the last one.
     */
    val MAX_FILE get() = minOf(negotiatedMtu - 3 - HEAD_FILE, SAFE_LIMIT - HEAD_FILE)
    /**
     * Caps every payload at about 512 bytes even when the MTU is larger.
     */
    private const val SAFE_LIMIT = 512        // 抗碎片
    private var negotiatedMtu = MTU_DEFAULT    // 运行期 MTU 值
    private var scaned: Boolean=false
    fun getBluetoothDevice(): BluetoothDevice? {
        return bluetoothDevice.value
    }
    fun getBluetoothDeviceName(): String? {
        return bluetoothDeviceName.value
    }
    /**
     * Reading this first initializes bluetoothAdapter, which throws if init has not run.
     */
    val isOpenBle: Boolean get() {
        return bluetoothAdapter.isEnabled
    }
    /** 初始化 */
    fun init(ctx: Context) {
        Log.i(TAG,"蓝牙服务初始化")
        // The application context is kept rather than the caller's, so the singleton does not hold
        // an Activity.
        appCtx=ctx.applicationContext
    }
    /**
     * Checks run in this order: adapter on, no scan running, init done. The scan is unfiltered;
     * scanCb does the filtering, and a timer stops the scan after timeoutMs (12 s by default).
     */
    fun startScan(timeoutMs: Long = 12_000L) {
        if(!isOpenBle){
            Log.w(TAG,"please open ble")
            return
        }
        if (scaned) {
            Log.w(TAG,"scan already running")
            return
        }
        if (!this::appCtx.isInitialized) {
            Log.w(TAG,"use init first")
            return
        }
        append("Start scan …")
        scanner.startScan(scanCb)
        setScaned(true)
        // many devices auto‑stop scanning; still schedule safety stop
        main.postDelayed({ stopBleScan() }, timeoutMs)
    }
    /**
     * LiveData.setValue must be called on the main thread. getRemoteDevice throws
     * IllegalArgumentException for a malformed address.
     */
    fun returnBluetoothDeviceByMac(mac: String): BluetoothDevice {
        bluetoothDevice.value = bluetoothAdapter.getRemoteDevice(mac)
        return bluetoothAdapter.getRemoteDevice(mac)
    }
    fun stopBleScan() {
        if(!isOpenBle){
            Log.w(TAG,"please open ble")
            return
        }
        if (!scaned) {
            Log.w(TAG,"stop Scan")
            return
        }
        scanner.stopScan(scanCb)
        setScaned(false)
    }

    fun isScan(): Boolean = scaned

    fun isConnecting(): Boolean = connecting
    /**
     * Standard descriptor that turns notifications on; CUD below is tried only when it is missing
     * or its write fails to start.
     */
    val UUID_CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    val UUID_CUD: UUID  = UUID.fromString("00002901-0000-1000-8000-00805F9B34FB")
    /**
     * Remembers the target for auto-reconnect, clears the user-disconnect flag and tears down any
     * existing GATT. It then resets all link state and queues and opens a direct LE connection
     * (autoConnect false); the rest happens in gattCb.
     */
    fun connect(dev: BluetoothDevice) {
        if(!isOpenBle){
            Log.w(TAG,"please open ble")
            return
        }
        append("Connecting …")
        lastTarget = dev
        userInitiatedDisconnect = false
        reconnectAttempts = 0
        reconnectPending = false
        // 旧的 gatt 清理
        gatt?.let {
            Log.w(TAG,"连接中，断开之前的连接")
            it.disconnect()
            refreshDeviceCache()
            closeBluetoothGatt()
            gatt = null
        }

        negotiatedMtu = MTU_DEFAULT
        connecting = true
        peerSupportsV2 = false
        versionProbed = false
        serviceReady  = false
        txQueue.clear()
        // Messages buffered for an earlier link are discarded so they are not sent on this one.
        preReadyQueue.clear()

        // connectGatt returns right away; progress and failures arrive through
        // onConnectionStateChange.
        gatt = dev.connectGatt(
            appCtx,
            /* autoConnect = */ false,
            gattCb,
            BluetoothDevice.TRANSPORT_LE
        )
    }

    /**
     * Does nothing when no device is stored.
     */
    fun connect(){
        append("Connecting …")
        connect(bluetoothDevice.value?:return)
    }

    /**
     * 断开连接（可传入原因，便于定位调用来源）
     **/
    fun disConnect(reason: String) {
        // The flag is set before disconnect so the DISCONNECTED callback closes resources but
        // skips auto-reconnect. The logged Throwable records the caller's stack. With no gatt,
        // only the flags are reset.
        userInitiatedDisconnect = true     // 用户主动，停止自动重连
        reconnectAttempts = 0
        reconnectPending = false
        Log.w(TAG, "disConnect … reason=$reason", Throwable("disconnect stack"))
        gatt?.disconnect()                 // 等 onConnectionStateChange(DISCONNECTED) 里关资源
        connecting = false
        negotiatedMtu = MTU_DEFAULT
        bluetoothDevice.postValue(null)
    }


    /**
     * v1 frame layout is [1][seq int][payload]. A payload shorter than MAX_JSON, which is min(mtu
     * - 8, 507) (15 at MTU 23), marks the last frame. For example, 40 bytes arrive as 15, 15 and
     * 10; the third frame sets lastSeq to 2, and three stored seqs complete the message. Both
     * sides must agree on the MTU.
     */
    fun handleJsonFragment(id: String, pkt: ByteArray) {
        val bb = ByteBuffer.wrap(pkt)
        bb.get()                      // TYPE_JSON（= 1）
        val seq = bb.int
        val len = pkt.size - 5
        val data = ByteArray(len)
        bb.get(data)

        val buf = recvBuf.getOrPut(id) { Buffer() }
        buf.map.put(seq, data)

        // ★ 不能用 data 为空判断，要用 len
        if (len == 0 || len < MAX_JSON) {
            buf.lastSeq = seq
        }

        // Completion counts the stored seqs and expects them to be exactly 0 through lastSeq.
        if (buf.lastSeq >= 0 && buf.map.size() == buf.lastSeq + 1) {
            val out = ByteArrayOutputStream()
            for (i in 0..buf.lastSeq) out.write(buf.map[i])
            // The buffer is removed before dispatch, so the next message on this characteristic
            // starts clean.
            recvBuf.remove(id)
            handleCtrlJson(out.toByteArray().toString(Charsets.UTF_8))
        }else{
            Log.i(TAG,"等待下一包内容 ： ${buf.map.size()} ${buf.lastSeq}")
        }
    }


    /*---------------- 接收文件 --------------*/
    private data class FileBuf(
        var pkg :String,
        var meta: File,
        val map: SparseArray<ByteArray> = SparseArray(),
        var lastSeq: Int = -1,
        var ts: Long = System.currentTimeMillis()
    )
    /**
     * File chunk layout is [2][file id int][seq int][data], a 9-byte header. A chunk shorter than
     * MAX_FILE, including an empty one, sets lastSeq; the file is saved when all seqs up to it are
     * present.
     */
    private fun handleFileChunk(pkt: ByteArray) {

        val bb = ByteBuffer.wrap(pkt)
        bb.get()                      // TYPE_FILE
        val id  = bb.int
        val seq = bb.int
        val len = pkt.size - 9
        val part= ByteArray(len); bb.get(part)
        Log.i(TAG,"收到文件：文件id："+id +"  SEQ："+ seq +" Size："+ len)
        /**
         * When chunks arrive before the announcing JSON, a placeholder with a blank name is
         * created; saveFile waits, and handleCtrlJson later fills in the metadata.
         */
        val buf = downloading.getOrPut(id) {
            FileBuf("", tempMetaMap(id))
        }
        buf.map.put(seq, part); buf.ts = System.currentTimeMillis()
        /**
         * For example, a 25-byte file at MAX_FILE 11 arrives as 11, 11 and 3 bytes, and the 3-byte
         * chunk sets lastSeq to 2.
         */
        if (part.isEmpty() || part.size < MAX_FILE) buf.lastSeq = seq

        if (buf.lastSeq >= 0 && buf.map.size() == buf.lastSeq + 1) {
            saveFile(buf)
        }
    }
    /**
     * Placeholder metadata that carries only the id; its blank name keeps saveFile from writing.
     */
    private fun tempMetaMap(id: Int) = File("", 0, id, 0L)

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The target must equal base
     * or lie under it; the separator suffix stops a sibling such as "cache2" from matching
     * "cache".
     */
    private fun isInsideDir(base: java.io.File, target: java.io.File): Boolean {
        val basePath = base.canonicalPath
        val targetPath = target.canonicalPath
        return targetPath == basePath || targetPath.startsWith(basePath + java.io.File.separator)
    }

    /**
     * Joins chunks 0 through lastSeq and writes them to cacheDir/pkg/name, then tells listeners
     * and drops the buffer. A blank name means the metadata is still missing, so it returns and
     * leaves the buffer for handleCtrlJson to finish.
     */
    private fun saveFile(buf: FileBuf) {
        Log.i(TAG,"保存文件:${buf.meta.name}")
        if(buf.meta.name.isBlank()){
            Log.w(TAG,"文件信息未接收")
            return
        }
        val ctx = appCtx
        try {
            val out = ByteArrayOutputStream()
            for (i in 0..buf.lastSeq) out.write(buf.map[i])
            val content = out.toByteArray()

            // 保存到   /cache/<pkg>  目录
            val dir = java.io.File(ctx.cacheDir, buf.pkg)
            // For example, "log" becomes "log.txt", while "a.txt.bak" stays as is because it
            // contains ".txt".
            val name = if (buf.meta.name.contains(".txt")) buf.meta.name else "${buf.meta.name}.txt"
            val f   = java.io.File(dir, name)
            // Both pkg and name come from the peer, so the directory and the file are both checked
            // before anything is created.
            if (!isInsideDir(ctx.cacheDir, dir) || !isInsideDir(ctx.cacheDir, f)) {
                Log.w(TAG, "文件路径不在缓存目录内:${buf.pkg}/${buf.meta.name}")
                downloading.remove(buf.meta.id)
                return
            }
            dir.mkdirs()
            FileOutputStream(f).use { it.write(content) }

            // 通知监听者
            listeners.forEach { it.onFileResult(f.absolutePath) }

            // 清理
            Log.i(TAG,"文件保存成功: ${f.absolutePath} (${content.size}B)")
            downloading.remove(buf.meta.id)
        } catch (e: Exception) {
            // After an exception, the entry stays in downloading.
            Log.e(TAG, "保存文件失败:${buf.meta.name}", e)
        }
    }



    // ----------  控制帧分发 --------------
    private fun handleCtrlJson(json: String) {
        // Parses with Gson. File announcements (ADD_FILE, DOWNLOAD_FILE) register or update a
        // download buffer before listeners run. Every parsed message then goes to both
        // onCtrlReceive overloads, the parsed form first.
        Log.i(TAG,"收到服务器消息："+json)
        val msg = try { GsonHolder.gson.fromJson(json, BleMsg::class.java) }
        catch (e: JsonSyntaxException) { Log.e(TAG, "Bad JSON: $json"); return }
        if(msg.action==Action.ADD_FILE||msg.action==Action.DOWNLOAD_FILE){
            // If an announcement lacks the file or the pkg, the function returns here, and that
            // message reaches no listener.
            val f = msg.data?.file?:return
            val pkg= msg.pkg?:return
            val id=f.id
            val buf = downloading[id]
            // With no buffer yet, a fresh one is registered. Otherwise the placeholder gets the
            // real pkg and metadata, and the file is saved at once if all its chunks have already
            // arrived.
            if (buf == null || (buf.meta.id != id)) {
                downloading[id] = FileBuf(pkg, f)
            } else {
                buf.pkg = pkg
                buf.meta = f
                if (buf.lastSeq >= 0 && buf.map.size() == buf.lastSeq + 1) {
                    saveFile(buf)
                }
            }
            Log.i(TAG,"准备接收文件 --"+"name:"+f.name+"  id:"+id+" size("+f.size+"B) from "+msg.pkg)
        }
        // 优先按语义分发（包含 text JSON 内嵌）
        listeners.forEach { it.onCtrlReceive(msg) }

        // 保持兼容老接口：回调原始 JSON
        listeners.forEach { it.onCtrlReceive(json) }
    }


    /*---------------------------------------- 开启通知（CCCD，失败则 CUD 兜底） --------------------------------------*/
    private fun enableNotify(ch: BluetoothGattCharacteristic?) {
        // Enables notifications locally, then writes the CCCD; the write's result arrives in
        // onDescriptorWrite. If the CCCD is missing or its write cannot start, it writes the same
        // value to the CUD.
        ch ?: return
        val g = gatt ?: return

        // 开启通知 + 写 CCCD
        g.setCharacteristicNotification(ch, /* enable = */ true)

        val cccd = ch.getDescriptor(UUID_CCCD)
        if (cccd != null) {
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (g.writeDescriptor(cccd)) {
                Log.i(TAG, "enableNotify: wrote CCCD(0x2902)")
                return
            }
            Log.w(TAG, "enableNotify: write CCCD failed, will fallback to CUD(0x2901)")
        } else {
            // 没有 CCCD 描述符
            Log.w(TAG, "enableNotify: CCCD(0x2902) not found, will fallback to CUD(0x2901)")
        }
        // 兜底：部分固件只给 CUD（写到这个 UUID 也可以“开启通知”）
        ch.getDescriptor(UUID_CUD)
            ?.apply {
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                if (g.writeDescriptor(this)) {
                    Log.i(TAG, "enableNotify: wrote CUD(0x2901) fallback")
                } else {
                    Log.w(TAG, "enableNotify: write CUD(0x2901) failed")
                }
            }
            ?: Log.w(TAG, "enableNotify: CUD(0x2901) not found either")
    }
// --- 链路就绪后刷队列 ---
    private fun onLinkReady() {
        // May run several times per link, once per successful version read plus the fallback. Only
        // the first run flips connected and notifies listeners; each run resets reconnect counters
        // and drains the queues.
        if (!connected) {
            // 发广播/置 UI 状态
            setConnected(true)
            append("Link READY (versionProbed), flushing pending ctrl queue…")
        }
        reconnectAttempts = 0
        reconnectPending  = false
        flushPendingCtrl()
        trySendNext()
    }

    /**
     * Pops under the lock and sends outside it. versionProbed is already true here, so sendCtrl
     * frames the message instead of buffering it again.
     */
    private fun flushPendingCtrl() {
        while (true) {
            val s = synchronized(preReadyQueue) { if (preReadyQueue.isEmpty()) null else preReadyQueue.removeFirst() }
            if (s == null) break
            sendCtrl(s)
        }
    }

    /* --------------------------------- 发送 JSON + FILE --------------------------------*/
    private val preReadyQueue = ArrayDeque<String>()

    @Volatile private var serviceReady     = false   // 服务发现完且写过 CCCD
    private const val PRE_READY_LIMIT       = 5     // 防内存涨爆（可调）
    /**
     * Until the version is known, messages wait in preReadyQueue. After that, v2 peers get v2
     * frames and all others get v1 frames, all appended to txQueue.
     */
    fun sendCtrl(json: String) {
        Log.i(TAG,"发送数据："+json)
        if (!versionProbed) {
            // 链路还没定版本，先缓存，避免发错包
            synchronized(preReadyQueue) {
                // Holds at most 5 messages: a sixth call drops the oldest one.
                if (preReadyQueue.size >= PRE_READY_LIMIT) preReadyQueue.removeFirst()
                preReadyQueue.addLast(json)
            }
            Log.i(TAG, "链路未就绪，缓存 sendCtrl：${preReadyQueue.size}/$PRE_READY_LIMIT")
            return
        }
        if (peerSupportsV2) {
            // 走 v2 拆包，按单包最大计算
            val msgId = nextMsgId.getAndIncrement()
            splitJsonV2(json, msgId).forEach { txQueue.add(it) }
            trySendNext()
            return
        }
        /* ---- v1 逐字节拆包 ---- */
        val whole = json.toByteArray(Charsets.UTF_8)
        var pos = 0; var seq = 0
        while (pos < whole.size) {
            val len = minOf(MAX_JSON, whole.size - pos)
            txQueue.add(makePacket(seq++, whole, pos, len))
            pos += len
        }
        // Because 30 % 15 == 0, an empty frame with seq 2 is added so the receiver sees a short
        // frame. An empty string yields only this frame, with seq 0.
        if (whole.size % MAX_JSON == 0)
            txQueue.add(ByteBuffer.allocate(HEAD_JSON).put(TYPE_JSON).putInt(seq).array())

        trySendNext()
    }
    private fun makePacket(seq: Int, src: ByteArray, off: Int, len: Int): ByteArray =
        ByteBuffer.allocate(HEAD_JSON + len).put(TYPE_JSON).putInt(seq).put(src, off, len).array()

    /**
     * Keeps one packet in flight: the next write waits for onCharacteristicWrite. A write that
     * fails to start is returned to the head and retried after 20 ms. Nothing is sent before the
     * version is known.
     */
    private fun trySendNext() {
        if(!versionProbed)return
        if (busy || txQueue.isEmpty()) return
        val pkt = txQueue.pollFirst() ?: return   // 取到再检查
        val ch = ctrlChar ?: return
        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        ch.value = pkt
        // busy is set before the write call so the completion callback, which clears it, cannot
        // run ahead of it.
        busy = true
        val ok = gatt?.writeCharacteristic(ch) == true
        if (!ok) {
            busy = false
            txQueue.addFirst(pkt)
            main.postDelayed({ trySendNext() }, 20)
        }
    }


    private fun buildChunk(fileId: Int, seq: Int, buf: ByteArray, len: Int): ByteArray =
        ByteBuffer.allocate(HEAD_FILE + len).put(TYPE_FILE).putInt(fileId).putInt(seq)
            .put(buf, 0, len).array()

    /**
     * Checks that the file exists and is at most 1 MiB, throwing IllegalArgumentException
     * otherwise. It then queues an ADD_FILE announcement with name, length, id and timestamp,
     * followed by the chunks and a FILE_END command. The id is the name's hashCode, so equal names
     * share an id.
     */
    fun sendFile(file: java.io.File, pkg: String) {
        Log.i(TAG,"发送文件")
        require(file.exists() && file.isFile) { "file not found" }
        require(file.length() <= FILE_LIMIT) { "file too large (>${FILE_LIMIT/1024/1024} MB)" }
        val fileId = file.name.hashCode()

        /* --- 发送文件JSON --- */
        sendCtrl(BleMsg(action = Action.ADD_FILE,
            pkg = pkg,
            data = Payload(file = File(file.name,file.length().toInt(), fileId, System.currentTimeMillis())))
        )
        /* --- 发送文件分片 {TYPE_FILE} --- */
        val buf = ByteArray(MAX_FILE)
        // The read buffer is MAX_FILE bytes, so every chunk fits the size the receiver treats as
        // full.
        var seq = 0
        file.inputStream().use { ins ->
            while (true) {
                val len = ins.read(buf); if (len <= 0) break
                txQueue.add(buildChunk(fileId, seq++, buf, len))
            }
        }
        // 若总长正好被 MAX_FILE 整除，补零长度分片
        if (file.length().toInt() % MAX_FILE == 0)
            // For example, a 22-byte file at MAX_FILE 11 sends 11 and 11 bytes and then this empty
            // chunk with seq 2. An empty file sends only an empty chunk with seq 0.
            txQueue.add(buildChunk(fileId, seq++, ByteArray(0), 0))
        trySendNext()
        /* --- 发送{BleMsg}--- */
        sendCtrl(BleMsg(Action.CMD,pkg,cmd = CMD.FILE_END))
    }

    /** 查看文件*/
    fun viewFile(pkg:String){
        // Copies the protocol template with the given pkg.
        sendCtrl(VIEW_FILE_ACTION.copy(pkg = pkg))
    }
    /** 下载文件*/
    fun downLoadFile(pkg:String,fileId:Int){
        // Sends only the id with a blank name. A DOWNLOAD_FILE reply from the peer is handled by
        // handleCtrlJson as a file announcement.
        sendCtrl(DOWNLOAD_FILE_ACTION.copy(pkg = pkg, data = Payload(file = File("",0, fileId, 0))))
    }
    /** 删除文件*/
    fun deleteFile(pkg:String,fileId:Int){
        sendCtrl(DELETE_FILE_ACTION.copy(pkg = pkg, data = Payload(file = File("",0, fileId, 0))))
    }
    /**重命名文件 */
    fun renameFile(pkg:String,fileId:Int,newName: String){
        // Compares against newName's hashCode, the id sendFile would give that name; the request
        // is sent even when they match.
        if(fileId==newName.hashCode()){
            Log.w(TAG,"新旧文件名一致")
        }
        sendCtrl(RENAME_FILE_ACTION.copy(pkg = pkg, data = Payload(file = File(newName,0, fileId, 0))))
    }

    /** 删除媒体文件 */
    fun deleteMediaFile(pkg:String,fileId:Int,type:String){
        // The media type travels as the fifth File field.
        sendCtrl(DELETE_MEDIA_ACTION.copy(pkg = pkg, data = Payload(file = File("",0, fileId, 0,type))))
    }
    /** 获取 屏设备信息 */
    fun getDeviceInfos(pkg:String){
        sendCtrl(DEVICE_INFO_ACTION)
    }
    fun sendCtrl(msg: BleMsg) {
        // Serializes with the shared Gson instance and then takes the string path, so the same
        // version gate and framing apply.
        val json = GsonHolder.gson.toJson(msg)
        sendCtrl(json)
    }
    fun getAppConfig(pkg: String){
        sendCtrl(getAppConfigMsg(pkg))
    }
    fun setOpenApp(pkg: String){
        sendCtrl(setOpenAppFlag(pkg))
    }
    /* ---------- 私有工具 ---------- */
    private fun append(msg: String) = Log.d(TAG, msg)
    /**
     * Refresh and update the device cache.
     */
    @Synchronized
    private fun refreshDeviceCache() {
        // Calls BluetoothGatt's hidden refresh method by reflection so Android drops its cached
        // service table before the next discovery. It must run while gatt is still set; any
        // failure is only logged.
        try {
            val refresh = BluetoothGatt::class.java.getMethod("refresh")
            if (refresh != null && gatt != null) {
                val success = refresh.invoke(gatt) as Boolean
                Log.i(TAG, "refreshDeviceCache, is success:  $success")
            }
        } catch (e: Exception) {
            Log.i(TAG, "exception occur while refreshing device: " + e.message, e)
        }
    }
    /** 用户不需要处理，内部自动清理 */
    @Synchronized
    private fun closeBluetoothGatt() {
        // Releases the GATT client. Exceptions are swallowed, so teardown keeps going.
        gatt?.let {
            try {
                it.close()
            } catch (ignore: Exception) { }
        }
    }
    // =================   连接名称包含 "星彩" 或 "star" 的已配对设备   =================
    fun connectPairedDevices() {
        // Calls connect for each bonded device whose name contains either substring. connect
        // closes any existing gatt first, so with several matches each call replaces the previous
        // connection attempt.
        val bonded = bluetoothAdapter.bondedDevices
        if (bonded.isNotEmpty()) {
            for (device in bonded) {
                val name = device.name ?: "未知设备"
                if (name.contains("星彩") || name.contains("star")) {
                    connect(device)
                }
            }
        }
    }
    fun clearCache(){
        sendCtrl(CMD_CLEAR_ACTION)
    }

    // ---------- Auto-reconnect (exponential backoff) ----------
    private const val RECONNECT_MAX = 6                      // 最多重连次数
    /**
     * Backoff starts at 800 ms and is capped at 15 s; RECONNECT_MAX stops scheduling once
     * reconnectAttempts reaches 6.
     */
    private const val RECONNECT_BASE_MS = 800L              // 初始退避
    private const val RECONNECT_CAP_MS  = 15_000L           // 退避上限
    private var reconnectAttempts = 0
    private var reconnectPending  = false
    /**
     * Set by the version read or the fallback and cleared on connect and disconnect; it gates both
     * sendCtrl and trySendNext.
     */
    @Volatile private var versionProbed = false         // 已读到协议版本特征
    /**
     * Only one reconnect can be pending at a time. When the timer fires, it re-checks the state
     * and skips the attempt if a link exists, a connect is running or the user has disconnected.
     */
    private fun scheduleAutoReconnect(dev: BluetoothDevice) {
        if (reconnectPending) return
        if (reconnectAttempts >= RECONNECT_MAX) {
            append("Auto-reconnect reached max=$RECONNECT_MAX, stop.")
            return
        }
        reconnectPending = true
        // The delay is 800 << attempts, capped: attempt 0 waits 800 ms, 1 waits 1,600 ms, 4 waits
        // 12,800 ms, and 5 would be 25,600 but is capped at 15,000 ms.
        val delay = (RECONNECT_BASE_MS shl reconnectAttempts).coerceAtMost(RECONNECT_CAP_MS)
        append("Schedule auto-reconnect #${reconnectAttempts + 1} in ${delay}ms …")
        main.postDelayed({
            reconnectPending = false
            if (!isConnected && !isConnecting() && !userInitiatedDisconnect) {
                reconnectAttempts++
                connect(dev)
            } else {
                append("Skip reconnect: already connected/connecting or user disconnect")
            }
        }, delay)
    }

    /* ---------- BLE Scan / Connect ---------- */
    private var connecting = false
    /** 最近一次连接目标（用于自动重连） */
    @Volatile
    private var lastTarget: BluetoothDevice? = null
    /** 标记是否用户主动断开（true 时不自动重连） */
    @Volatile
    private var userInitiatedDisconnect = false
    /**
     * Created on first use from the adapter; startScan and stopBleScan check that the adapter is
     * on before touching it.
     */
    private val scanner: BluetoothLeScanner by lazy{
        bluetoothAdapter.bluetoothLeScanner
    }

    /**
     * Needs appCtx, so any first use before init throws.
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy{
        val bluetoothManager = appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    /** 扫描回调 */
    private val scanCb = object : ScanCallback() {
        // Reports only results whose scan record lists the control service UUID; results without
        // service UUIDs are ignored.
        override fun onScanResult(type: Int, res: ScanResult) {
            // 只关心带有目标 Service-UUID 的设备
            val uuids = res.scanRecord?.serviceUuids ?: return
            if (uuids.contains(ParcelUuid(UUID_SVC_CTRL))) {
                append("Found ${res.device.address}")
                listeners.forEach { it.onScanResult(res.device) }
            }
        }
    }
}
