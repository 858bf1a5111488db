/*
 * Checks a remote JSON version file against the installed version code, then drives one
 * DownloadManager download of the newer APK at a time and hands the finished file to the package
 * installer. checkUpdate runs on its own thread and reports on the main looper. startDownload
 * stores the caller's listeners and the download id in shared object state, enqueues the request,
 * registers the completion receiver and starts a polling thread. The receiver and the poller both
 * read downloadId and downloadManager, and the receiver, cancelDownload or cleanup resetting
 * downloadId to -1 ends polling and lets a new download start.
 */
package com.galnenia.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.gson.Gson
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * 应用更新管理器
 */
object UpdateManager {
    
    private const val TAG = "UpdateManager"
    
    // 版本JSON地址
    private const val VERSION_JSON_URL = "https://app-updates.example/version.json"
    
    // 下载目录
    private const val DOWNLOAD_DIR = "互通万象"
    
    private var downloadManager: DownloadManager? = null
    /**
     * Id of the tracked download, where -1 means none; it is the only busy flag and is read by
     * isDownloading, the receiver and the polling thread.
     */
    private var downloadId: Long = -1
    private var currentVersionInfo: VersionInfo? = null
    
    // 回调接口
    private var onProgressListener: ((progress: Int) -> Unit)? = null
    /**
     * These listeners are replaced on each startDownload call, so only the latest caller hears
     * about progress, completion or failure.
     */
    private var onCompleteListener: ((file: File) -> Unit)? = null
    private var onFailedListener: ((error: String) -> Unit)? = null
    
    /**
     * 检查是否有新版本
     */
    fun checkUpdate(
        context: Context,
        currentVersionCode: Int,
        onResult: (hasUpdate: Boolean, versionInfo: VersionInfo?) -> Unit
    ) {
        // Network I/O runs on a new thread, and every outcome, including a non-200 response or any
        // exception, is posted to the main looper, so onResult always runs there.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(VERSION_JSON_URL)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.requestMethod = "GET"
                
                if (connection.responseCode == 200) {
                    val reader = InputStreamReader(connection.inputStream)
                    val versionInfo = Gson().fromJson(reader, VersionInfo::class.java)
                    reader.close()
                    
                    // Only a strictly larger code counts: server 12 against installed 11 yields
                    // true with the info, while 12 against 12 yields false and null.
                    val hasUpdate = versionInfo.versionCode > currentVersionCode
                    Handler(Looper.getMainLooper()).post {
                        onResult(hasUpdate, if (hasUpdate) versionInfo else null)
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        onResult(false, null)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "检查更新失败", e)
                Handler(Looper.getMainLooper()).post {
                    onResult(false, null)
                }
            } finally {
                connection?.disconnect()
            }
        }.start()
    }
    
    /**
     * 开始下载APK
     */
    fun startDownload(
        context: Context,
        versionInfo: VersionInfo,
        onProgress: ((progress: Int) -> Unit)? = null,
        onComplete: ((file: File) -> Unit)? = null,
        onFailed: ((error: String) -> Unit)? = null
    ): Boolean {
        // A second call while downloadId is set fails at once, without touching the stored
        // listeners of the running download.
        if (isDownloading()) {
            onFailed?.invoke("正在下载中，请勿重复点击")
            return false
        }
        
        onProgressListener = onProgress
        onCompleteListener = onComplete
        onFailedListener = onFailed
        currentVersionInfo = versionInfo
        
        // 准备下载目录
        val downloadDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), DOWNLOAD_DIR)
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }
        
        // The name comes from versionName, so "2.1.0" gives galnenia_v2.1.0.apk inside the
        // app-specific Downloads folder.
        val fileName = "galnenia_v${versionInfo.versionName}.apk"
        val destinationFile = File(downloadDir, fileName)
        
        // 删除旧文件
        if (destinationFile.exists()) {
            // Removes a leftover file of the same name so the download writes a fresh copy at that
            // path.
            destinationFile.delete()
        }
        
        try {
            val request = DownloadManager.Request(Uri.parse(versionInfo.downloadUrl))
                .setTitle("Galnenia ${versionInfo.versionName}")
                .setDescription("正在下载新版本...")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationUri(Uri.fromFile(destinationFile))
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setMimeType("application/vnd.android.package-archive")
            
            downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // downloadId must be set before polling starts, because the poll loop exits
            // immediately while it is -1.
            downloadId = downloadManager!!.enqueue(request)
            
            // 注册广播接收器
            registerDownloadReceiver(context)
            
            // 开始进度查询
            startProgressQuery(context)
            
            Log.d(TAG, "开始下载，DownloadID: $downloadId")
            return true
        } catch (e: Exception) {
            // If setup throws here, downloadId stays -1 and the listeners just stored remain in
            // place.
            Log.e(TAG, "启动下载失败", e)
            onFailed?.invoke("启动下载失败: ${e.message}")
            return false
        }
    }
    
    private var isReceiverRegistered = false
    
    /**
     * 注册下载完成广播接收器
     */
    private fun registerDownloadReceiver(context: Context) {
        // The flag keeps a single registration across downloads, and the receiver stays registered
        // until cleanup.
        if (!isReceiverRegistered) {
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            context.registerReceiver(downloadCompleteReceiver, filter)
            isReceiverRegistered = true
        }
    }
    
    /**
     * 下载完成广播接收器
     */
    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any broadcast whose id is not the tracked one is ignored.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (id == downloadId && downloadManager != null) {
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = downloadManager!!.query(query)
                
                if (cursor.moveToFirst()) {
                    val statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    val status = cursor.getInt(statusIndex)
                    val uriIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
                    val localUriString = cursor.getString(uriIndex)
                    val reasonIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                    val reason = cursor.getInt(reasonIndex)
                    
                    cursor.close()
                    
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            val file = if (localUriString.startsWith("file://")) {
                                File(Uri.parse(localUriString).path!!)
                            } else {
                                File(localUriString)
                            }
                            Log.d(TAG, "下载完成，文件路径: ${file.absolutePath}")
                            // Completion is reported only here; the polling thread merely logs
                            // success.
                            Handler(Looper.getMainLooper()).post {
                                onCompleteListener?.invoke(file)
                            }
                        }
                        DownloadManager.STATUS_FAILED -> {
                            val errorMsg = getDownloadErrorMsg(reason)
                            Log.e(TAG, "下载失败: $errorMsg")
                            Handler(Looper.getMainLooper()).post {
                                onFailedListener?.invoke("下载失败: $errorMsg")
                                onFailedListener = null   // 轮询线程也会报告同一次失败，只回调一次
                            }
                        }
                    }
                } else cursor.close()
                // Reset after any matching broadcast, which ends the polling loop and lets
                // isDownloading return false.
                downloadId = -1
            }
        }
    }
    
    /**
     * 查询下载进度
     */
    private fun startProgressQuery(context: Context) {
        // Polls every 500 ms until a terminal status, an exception, or downloadId being reset to
        // -1 elsewhere.
        Thread {
            var isDownloading = true
            var lastProgress = -1
            
            while (isDownloading && downloadId != -1L && downloadManager != null) {
                try {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = downloadManager!!.query(query)
                    
                    if (cursor.moveToFirst()) {
                        val bytesDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        val bytesTotal = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                        
                        when (status) {
                            DownloadManager.STATUS_PAUSED -> {
                                Log.d(TAG, "下载暂停: $reason")
                            }
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                isDownloading = false
                                Log.d(TAG, "下载成功")
                            }
                            DownloadManager.STATUS_FAILED -> {
                                isDownloading = false
                                val errorMsg = getDownloadErrorMsg(reason)
                                Log.e(TAG, "下载失败: $errorMsg")
                                Handler(Looper.getMainLooper()).post {
                                    onFailedListener?.invoke("下载失败: $errorMsg")
                                    onFailedListener = null   // 下载完成广播也会报告同一次失败，只回调一次
                                }
                            }
                        }
                        
                        // A total of zero or less, as before the size is known, skips the update
                        // and avoids dividing by zero.
                        if (bytesTotal > 0) {
                            // The 100L makes the product a Long before dividing: 3,500,000 of
                            // 7,000,000 bytes gives 350,000,000 / 7,000,000 = 50.
                            val progress = (bytesDownloaded * 100L / bytesTotal).toInt()
                            // Only changed percentages are posted, so the listener sees each value
                            // once rather than every 500 ms.
                            if (progress != lastProgress) {
                                lastProgress = progress
                                Handler(Looper.getMainLooper()).post {
                                    onProgressListener?.invoke(progress)
                                }
                            }
                        }
                    }
                    cursor.close()
                    
                    Thread.sleep(500)
                } catch (e: Exception) {
                    Log.e(TAG, "查询下载进度失败", e)
                    // A query error ends polling but leaves downloadId set, so the receiver can
                    // still report the result.
                    isDownloading = false
                }
            }
        }.start()
    }
    
    /**
     * 获取下载错误信息
     */
    private fun getDownloadErrorMsg(reason: Int): String {
        // Maps DownloadManager reason codes to messages; unlisted codes, such as HTTP status
        // codes, appear as their number.
        return when (reason) {
            DownloadManager.ERROR_CANNOT_RESUME -> "无法恢复下载"
            DownloadManager.ERROR_DEVICE_NOT_FOUND -> "设备未找到"
            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "文件已存在"
            DownloadManager.ERROR_FILE_ERROR -> "文件错误"
            DownloadManager.ERROR_HTTP_DATA_ERROR -> "HTTP数据错误"
            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "存储空间不足"
            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "重定向过多"
            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "未处理的HTTP状态码"
            DownloadManager.ERROR_UNKNOWN -> "未知错误"
            else -> "错误代码: $reason"
        }
    }
    
    /**
     * 取消下载
     */
    fun cancelDownload(context: Context) {
        // Does nothing when no download is tracked, and removing the job and resetting downloadId
        // also ends the polling loop, while the listeners stay stored.
        if (downloadId != -1L && downloadManager != null) {
            try {
                downloadManager!!.remove(downloadId)
                Log.d(TAG, "已取消下载: $downloadId")
                Toast.makeText(context, "已取消下载", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e(TAG, "取消下载失败", e)
            }
            // Reset even if remove threw, so a failed cancel never leaves isDownloading true.
            downloadId = -1
            currentVersionInfo = null
        }
    }
    
    /**
     * 安装APK
     */
    fun installApk(context: Context, file: File): Boolean {
        return try {
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets it
            // open the content URI.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            // The authority must match a FileProvider the app declares whose paths cover the file;
            // otherwise getUriForFile throws and this returns false.
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.blefileprovider",
                file
            )
            
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            context.startActivity(intent)
            
            Log.d(TAG, "启动安装界面")
            true
        } catch (e: Exception) {
            Log.e(TAG, "安装APK失败", e)
            false
        }
    }
    
    /**
     * 检查是否正在下载
     */
    fun isDownloading(): Boolean {
        // Busy state rests solely on downloadId, which the receiver, cancelDownload and cleanup
        // reset.
        return downloadId != -1L
    }
    
    /**
     * 获取当前下载的版本信息
     */
    fun getCurrentVersionInfo(): VersionInfo? {
        return currentVersionInfo
    }
    
    /**
     * 获取下载ID
     */
    fun getDownloadId(): Long {
        return downloadId
    }
    
    /**
     * 清理资源
     */
    fun cleanup(context: Context) {
        // The flag is cleared only after a successful unregister, so a failed attempt can be
        // retried by a later cleanup.
        if (isReceiverRegistered) {
            try {
                context.unregisterReceiver(downloadCompleteReceiver)
                isReceiverRegistered = false
            } catch (e: Exception) {
                Log.e(TAG, "注销广播失败", e)
            }
        }
        // Dropping the listeners releases the callers' references; the download itself is not
        // removed from DownloadManager.
        onProgressListener = null
        onCompleteListener = null
        onFailedListener = null
        // 不再跟踪的下载不能挡住之后的下载
        downloadId = -1
    }
}
