/*
 * Handles GATT events for the BLE link and keeps the shared link state up to date: gatt,
 * writeChar, mtu, the write queue, the reassembly maps and the readiness flags. After connecting
 * it discovers services, finds the write characteristic and enables notifications. It then reads
 * that characteristic to probe the protocol version, and the read result sets chunked and
 * linkReady and releases queued control commands. Incoming notifications are sorted by their first
 * byte into v1 sequenced messages, v2 fragments that carry a total count, and file chunks. Each
 * kind is rebuilt in a SparseArray keyed by sequence number. Write completions move the write
 * queue one chunk at a time, and a disconnect resets every flag so the next connection starts
 * again from discovery.
 */
package app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.util.Log
import android.util.SparseArray
import com.calterio.ble.protocol.BleFile
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal class GattCallback : BluetoothGattCallback() {

    /**
     * A getter, so BleManager.instance is looked up again on every access rather than stored.
     */
    private val manager get() = BleManager.instance

    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        Log.d(
            "BleManager",
            "连接状态：$newState"
        )
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                Log.d("BleManager", "Connected, discovering …")
                // Resets to the 23-byte BLE default so payload sizes stay at the minimum until
                // onMtuChanged reports a negotiated value.
                mtu = 23
                g.discoverServices()
                val device = g.device
                val deviceName = g.device.name
            }

            // On disconnect the cache is refreshed and the gatt is closed under the manager lock.
            // Then every link flag is cleared, so the next connection has to probe the version and
            // enable notifications again.
            BluetoothProfile.STATE_DISCONNECTED -> {
                manager.refreshDeviceCache()
                synchronized(manager) {
                    gatt?.let {
                        try {
                            it.close()
                        } catch (_: Exception) {
                        }
                    }
                }

                // The status code is turned into readable text for the log below only; any code
                // not listed falls to the else branch.
                val reason = when (status) {
                    0 -> "正常断开（主动断开/设备端断开）"
                    1 -> "无效的GATT句柄（操作了不存在的特征/服务）"
                    2 -> "读权限不足（特征不允许读）"
                    3 -> "写权限不足（特征不允许写）"
                    6 -> "认证失败（配对/加密错误）"
                    8 -> "连接超时（同GATT_CONNECTION_TIMEOUT）"
                    19 -> "对端设备主动断开"
                    22 -> "本地主动断开（应用调用disconnect()）"
                    36 -> "链路层/L2CAP参数协商失败（连接参数不兼容/资源冲突）"
                    62 -> "蓝牙栈内部错误（系统层异常）"
                    133 -> "设备不可达（蓝牙未开 / 设备离线）"
                    257 -> "通用连接失败（协议错误/设备不支持）"
                    else -> "未知错误（错误码：$status"
                }
                Log.d("BleManager", "Disconnected：错误码：" + status + " ， 原因：" + reason)
                mtu = 23
                setScanning(false)
                // With readySent false, sendAuthPing returns at once until readySent is set again.
                readySent = false
                // Listeners are notified before the fields below are reset, so during this
                // callback they still see the old connected and writeChar values.
                listeners.forEach { it.onConnectionStateChanged(false) }

                // 重置状态
                connected = false
                writeChar = null
                gatt = null
                // Any chunks not yet sent are dropped, and writing is cleared so writeNextChunk is
                // not blocked on the next connection.
                writeQueue.clear()
                writing = false

                chunked = false
                linkReady = false
                deviceBound = false
                pendingCtrl.clear()

                refreshSent = false

            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        refreshSent = false
        val svc = g.getService(notifyUuid)
        writeChar = svc?.getCharacteristic(writeUuid)
        enableNotify(writeChar)
        // deviceBound is true only when the service exposes the write characteristic.
        deviceBound = writeChar != null
        Log.d("BleManager", "Service discovered, awaiting version probe… ready=$deviceBound")

        if (writeChar != null) {
            kickstart()   // 触发 readCharacteristic()
        }
        // After 500 ms an MTU request is sent, unless mtu already equals MTU_REQUEST.
        mainHandler.postDelayed({ requestMtuIfNeeded(g) }, 500)
    }

    @SuppressLint("MissingPermission")
    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        // Only writes to the CCCD descriptor count. On success the characteristic is read again,
        // the MTU is requested after 200 ms and link readiness is scheduled. On failure
        // notification enabling is retried, with no limit on the number of retries.
        if (descriptor.uuid == cccdUuid) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                deviceBound = true
                writeChar?.let { gatt.readCharacteristic(it) }
                mainHandler.postDelayed({ requestMtu(gatt) }, 200)
                scheduleLinkReady()
                sendKeyRefresh()
            } else {
                enableNotify(writeChar)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
        Log.d("BleManager", "MTU Negotiated = $newMtu")
        mtu = newMtu
        // 检测是否新固件
        writeChar?.let {
            // Each MTU change starts a new version probe through onCharacteristicRead.
            if (!g.readCharacteristic(it)) {
                Log.i("BleManager", "读失败：保守认为旧版")
            }
        }
        sendKeyRefresh()
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
    ) {
        if (characteristic.uuid != writeUuid) return
        val value = characteristic.value ?: return
        // 根据 value 判断是否新固件
        val probe = value.let { bytes ->
            try {
                // If decoding yields null, orEmpty turns it into an empty string, and an empty
                // string never matches the GBL2 prefix.
                String(bytes, Charsets.UTF_8)
            } catch (_: Throwable) {
                null
            }
        }.orEmpty()

        // The probe text decides the format: a read returning "GBL2…" selects v2 chunking, while
        // any other value, including an empty one, selects v1. linkReady is set either way, which
        // makes later sendAuthPing calls do nothing.
        chunked = probe.startsWith("GBL2")   // 全局标志
        linkReady = true
        Log.i("BleManager", "协议版本:${if (chunked) "GBL2 (v2)" else "v1/legacy"}, probe='$probe'")

        // Queued control commands are sent only after the version flag has been set.
        flushCtrlQueue()   // 刷队列发送指令
        sendKeyRefresh()
    }

    /* ================= 收到特征变化：解包 / 重组 ================= */

    override fun onCharacteristicChanged(
        g: BluetoothGatt, ch: BluetoothGattCharacteristic
    ) {
        if (ch.uuid != writeUuid) return

        val value = ch.value

        when (value[0]) {
            0x01.toByte() -> {
                /* ---------- v1 兼容 ---------- */
                val id = ch.uuid.toString()
                // Layout: 1 type byte, then a 4-byte big-endian sequence number (the ByteBuffer
                // default), then the payload. The buffer is keyed by the characteristic UUID, so
                // only one v1 message is assembled at a time.
                val bb = ByteBuffer.wrap(value)
                val flag = bb.get()          // MSG_TYPE(=1)
                val seq = bb.int
                val rem = bb.remaining()
                val payload = ByteArray(rem)
                bb.get(payload)

                // 序号 0 是新消息的首包：丢掉上一条没收齐的残片
                if (seq == 0) fileBuffers.remove(id)
                val fa = fileBuffers.getOrPut(id) {
                    Buffer(SparseArray(), -1)
                }
                fa.map.put(seq, payload)

                // A packet shorter than a full payload marks the last one. With mtu 23 the full
                // size is 15, unless maxPacketSize - 5 is smaller, so a 10-byte packet ends the
                // message. When the final data packet is exactly full size, an empty packet is
                // needed to close the message.
                if (rem == 0 || rem < (mtu - 8).coerceAtMost(maxPacketSize - 5)) {
                    fa.lastSeq = seq
                }

                // The message is complete when the number of distinct sequences stored equals
                // lastSeq + 1. For example, lastSeq 2 with sequences 0, 1 and 2 stored gives size
                // 3, so all three are joined in order.
                if (fa.lastSeq >= 0 && fa.map.size() == fa.lastSeq + 1) {
                    val baos = ByteArrayOutputStream()
                    for (i in 0..fa.lastSeq) {
                        baos.write(fa.map.get(i)!!)
                    }
                    fileBuffers.remove(id)
                    val msg = baos.toByteArray().toString(Charsets.UTF_8)
                    handleIncoming(msg)
                } else {
                    Log.i("BleManager", "等待下一包内容 ： ${fa.map.size()} ${fa.lastSeq}")
                }
            }

            0x11.toByte() -> {
                /* ---------- v2 分片 ---------- */
                val bb = ByteBuffer.wrap(value)
                bb.get()                  // MSG_TYPE
                val msgId = bb.int
                // Layout: 1 type byte, a 4-byte message id, then seq and total as unsigned 16-bit
                // values; the mask turns 0xFFFF into 65535 instead of -1.
                val seq = bb.short.toInt() and 0xFFFF
                val total = bb.short.toInt() and 0xFFFF
                // Packets are rejected when total is 0, when seq falls outside 0 until total, or
                // when total is above 4096.
                if (total == 0 || seq >= total || total > 4096) return  // 非法包
                val data = ByteArray(bb.remaining()).also { bb.get(it) }
                val now = System.currentTimeMillis()
                // =============================================================
                //   sessions 管理：在放入 *之前* 清理过期
                // =============================================================
                run {
                    // Before this packet is stored, every session idle for more than 10 s is
                    // removed both from sessions and from the arrival-order list.
                    val it = pendingFiles.iterator()
                    while (it.hasNext()) {
                        val id = it.next()
                        val vb = sessions[id] ?: continue
                        if (now - vb.ts > 10_000) {
                            sessions.remove(id)
                            it.remove()
                        }
                    }
                }

                // v2 会话管理：新 id 时仅在需要时淘汰最早加入的一个
                if (!sessions.containsKey(msgId)) {
                    // A new id arriving while 5 sessions are open evicts the earliest-arrived one.
                    // removeFirst throws on an empty list, and that case becomes null, so nothing
                    // is evicted.
                    if (sessions.size >= 5) {
                        val oldest = try {
                            pendingFiles.removeFirst()
                        } catch (_: Exception) {   // 理论上不会为空
                            null
                        }
                        oldest?.let { sessions.remove(it) }
                    }
                    pendingFiles.addLast(msgId)   // 记录最新到达
                }

                val vb = sessions.getOrPut(msgId) {
                    V2Buf(total, SparseArray(), System.currentTimeMillis())
                }

                vb.map.put(seq, data)
                vb.ts = System.currentTimeMillis()

                // Because every seq is below total, a map size equal to total means every index
                // from 0 to total-1 is present. For example, with total 3, fragments 2, 0 and 1
                // arriving in that order complete the message on the third one.
                if (vb.map.size() == total) {        // 全收齐，拼包上报
                    val baos = ByteArrayOutputStream()
                    for (i in 0 until total) baos.write(vb.map.get(i)!!)

                    sessions.remove(msgId)
                    // 重组完毕后也把 id 从 LinkedList 移除
                    pendingFiles.remove(msgId)
                    handleIncoming(baos.toByteArray().toString(Charsets.UTF_8))
                }
            }

            // ====== 文件上传通知 ======
            0x02.toByte() -> {
                /* ---------- 文件上传 ---------- */
                val bb = ByteBuffer.wrap(value)
                // Layout: 1 type byte, a 4-byte file id, a 4-byte sequence number, then the
                // payload. Chunks are collected per file id in incomingFiles.
                bb.get()                  // MSG_TYPE
                val msgId = bb.int
                val seq = bb.int
                val rem = bb.remaining()
                val payload = ByteArray(rem)
                bb.get(payload)

                Log.i("BleManager", "收到文件：文件id：$msgId  SEQ：$seq Size：${rem}")

                val fb = incomingFiles.getOrPut(msgId) {
                    FileBuf(pkg = "", meta = BleFile("", 0, msgId, 0L), map = SparseArray(), lastSeq = -1)
                }

                fb.map.put(seq, payload)
                fb.ts =
                    System.currentTimeMillis()   // 每当有新分片到来就把寿命重新置零，使其继续存活



                // 更新 lastSeq（逻辑与 v1 保持一致）
                if (rem == 0 || rem < (mtu - 12).coerceAtMost(maxPacketSize - 9)) {
                    // The rule is the same as for v1, but the threshold is 4 bytes smaller, mtu -
                    // 12 capped at maxPacketSize - 9, to account for the extra id field.
                    fb.lastSeq = seq
                }

                // 把所有分片都拼齐了，而且已经收到最后一包
                if (fb.lastSeq >= 0 && fb.map.size() == fb.lastSeq + 1) {
                    saveReceivedFile(fb)
                }
            }

            // ====== 未知指令 =====
            else -> {
                // Notifications of any other type are logged and dropped.
                Log.w("BleManager", "不支持的类型:${value[0].toInt()}")
            }
        }
    }

    /* ================= 写完成回调 ================= */

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
    ) {

        // ===== 针对 writeUuid =====
        if (characteristic.uuid == writeUuid) {
            // writing is cleared first so writeNextChunk can start the next chunk. On failure the
            // value last set on the characteristic goes back to the front of the queue and is
            // retried after 50 ms.
            writing = false
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writeQueue.addFirst(characteristic.value)
                mainHandler.postDelayed({ writeNextChunk() }, 50)
                return
            }

            writeNextChunk()
            return
        }
    }

    /**
     * 判断是否已经执行过 requestMtu，若没有就补发
     */
    @SuppressLint("MissingPermission")
    private fun requestMtuIfNeeded(gatt: BluetoothGatt) {
        // 已经协商到 517，就不再补发
        if (mtu == MTU_REQUEST) return
        // A request is sent whenever mtu is not exactly 517, even if a smaller value was already
        // negotiated.
        gatt.requestMtu(MTU_REQUEST)
    }

    private companion object {
        /**
         * The MTU value asked of the peer; requestMtuIfNeeded treats mtu equal to this value as
         * already negotiated.
         */
        const val MTU_REQUEST = 517
    }

    /**
     * 发送 requestMtu 请求
     */
    @SuppressLint("MissingPermission")
    private fun requestMtu(gatt: BluetoothGatt) {
        gatt.requestMtu(MTU_REQUEST)
    }

    /**
     * 发送handshake
     */
    @SuppressLint("MissingPermission")
    private fun sendAuthPing() {
        // The ping is sent only while the version is still unprobed and readySent is set.
        if (linkReady || !readySent) return
        Log.w("BleManager", "kickstart: version not probed in time, send auth ping")
        val g = gatt ?: return
        val ch = writeChar ?: return

        // 5 字节 包头(type[1] msgId[4]) + payload
        val json =
            "{\"action\":\"cmd\",\"cmd\":\"ack\"}".toByteArray(Charsets.UTF_8)
        // Room for the payload is mtu - 8, capped at maxPacketSize - 5 and at least 1. The 28-byte
        // JSON is cut to fit: with mtu 23 and a large enough maxPacketSize, only its first 15
        // bytes are sent.
        val payload = (mtu - 8).coerceAtMost(maxPacketSize - 5).coerceAtLeast(1)
        val length = json.size.coerceAtMost(payload)

        // The ping uses the v1 layout, so a receiver reads the zero int as sequence 0.
        val pkt = ByteBuffer.allocate(5 + length)
            .put(0x01)          // MSG_TYPE_FIRST
            .putInt(0)          // message‑id = 0
            .put(json, 0, length)   // ← 只拷长度 == length
            .array()

        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        ch.value = pkt
        val ok = g.writeCharacteristic(ch)
        Log.i("BleManager", "auth ping write -> $ok, len=$length")
    }

    /**
     * 服务发现完成后启动探测，触发 onCharacteristicRead()
     */
    @SuppressLint("MissingPermission")
    private fun kickstart() {
        val g = gatt ?: return
        val ch = writeChar ?: return
        // The read result comes back in onCharacteristicRead; if it has not set linkReady after
        // 800 ms, sendAuthPing fires.
        val ok = g.readCharacteristic(ch)     // 读函数触发 onCharacteristicRead()
        Log.i("BleManager", "kickstart: readCharacteristic -> $ok")
        // 800 ms 后若仍未收到返回，再补一次握手
        mainHandler.postDelayed({ sendAuthPing() }, 800)
    }
}
