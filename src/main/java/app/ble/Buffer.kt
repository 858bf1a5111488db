package app.ble

import android.util.SparseArray

/* =====================  数据结构  ===================== */
data class Buffer(
    val map: SparseArray<ByteArray>,
    var lastSeq: Int              // -1
)
