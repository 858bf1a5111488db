package app.ble

import android.util.SparseArray
import com.calterio.ble.protocol.BleFile

/**
 * 暂存正在收包的文件
 */
data class FileBuf(
    var pkg: String,
    var meta: BleFile,
    val map: SparseArray<ByteArray> = SparseArray(),
    var lastSeq: Int = -1,
    var ts: Long = System.currentTimeMillis()
)
