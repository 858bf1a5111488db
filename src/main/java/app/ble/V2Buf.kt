package app.ble

import android.util.SparseArray

/* =====================  数据结构  ===================== */
data class V2Buf(
    val total: Int,
    val map: SparseArray<ByteArray>,
    var ts: Long         // 最近一次收分片的时间戳
)
