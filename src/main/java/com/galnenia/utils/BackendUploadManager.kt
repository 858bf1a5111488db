/*
 * Uploads images, videos and text files to a backend as multipart POSTs carrying a bearer token
 * read from the "login_prefs" preferences. For images and videos, the source is first downloaded
 * over http or https into a temp file in the cache dir, and that file is then handed to
 * performUpload. For text, the temp file is written on the caller's thread first. performUpload
 * picks the endpoint from the MIME prefix, deletes the temp file once the request ends either way,
 * and reports (success, message). Callbacks from enqueued calls run on OkHttp's worker threads,
 * not the main thread.
 */
package com.galnenia.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

object BackendUploadManager {

    private const val TAG = "BackendUploadManager"
    
    /**
     * One client serves both downloads and uploads; the 120 s read and write timeouts leave room
     * for large bodies to stream.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    
    /**
     * Returns null when no token is saved; callers treat null and empty the same, as not logged
     * in.
     */
    private fun getAuthToken(context: Context): String? {
        val sharedPref = context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        return sharedPref.getString("token", null)
    }
    
    /**
     * The token is checked before any network work, so a missing login makes no download request
     * and calls back at once on the caller's thread.
     */
    fun uploadImage(context: Context, sourceUri: Uri, fileName: String, callback: (Boolean, String?) -> Unit) {
        val token = getAuthToken(context)
        if (token.isNullOrEmpty()) {
            Log.e(TAG, "未登录，无法上传")
            callback(false, "未登录，请重新登录")
            return
        }
        
        downloadNetworkFileToTemp(context, sourceUri, fileName) { file, error ->
            if (file == null) {
                callback(false, error ?: "无法获取文件")
                return@downloadNetworkFileToTemp
            }
            // The file is always sent as image/jpeg whatever its real format, which also routes it
            // to the image endpoint.
            performUpload(context, token, file, fileName, "image/jpeg", callback)
        }
    }
    
    fun uploadVideo(context: Context, sourceUri: Uri, fileName: String, callback: (Boolean, String?) -> Unit) {
        val token = getAuthToken(context)
        if (token.isNullOrEmpty()) {
            Log.e(TAG, "未登录，无法上传")
            callback(false, "未登录，请重新登录")
            return
        }
        
        downloadNetworkFileToTemp(context, sourceUri, fileName) { file, error ->
            if (file == null) {
                callback(false, error ?: "无法获取文件")
                return@downloadNetworkFileToTemp
            }
            // The file is always sent as video/mp4, which routes it to the video endpoint.
            performUpload(context, token, file, fileName, "video/mp4", callback)
        }
    }
    
    fun uploadTextFile(context: Context, title: String, content: String, callback: (Boolean, String?) -> Unit) {
        val token = getAuthToken(context)
        if (token.isNullOrEmpty()) {
            Log.e(TAG, "未登录，无法上传")
            callback(false, "未登录，请重新登录")
            return
        }
        
        // The title becomes the upload name, so "notes" is sent as "notes.txt".
        val fileName = "$title.txt"
        val tempFile = createTempTextFile(context, fileName, content)
        if (tempFile == null) {
            callback(false, "无法创建临时文件")
            return
        }
        
        Log.d(TAG, "上传文本文件到后端: $fileName")
        performUpload(context, token, tempFile, fileName, "text/plain", callback)
    }
    
    /**
     * This method owns the temp file: it is deleted after the call fails or gets any response, so
     * callers must not reuse it.
     */
    private fun performUpload(context: Context, token: String, file: File, fileName: String, 
                               mimeType: String, callback: (Boolean, String?) -> Unit) {
        Log.d(TAG, "开始上传文件: $fileName, 大小: ${file.length()} bytes")
        
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, file.asRequestBody(mimeType.toMediaType()))
            .build()
        
        // "image/jpeg" goes to the image endpoint and "video/mp4" to the video endpoint;
        // "text/plain" and any other type goes to the general file endpoint.
        val url = when {
            mimeType.startsWith("image") -> "https://backend.example/admin/image/upload"
            mimeType.startsWith("video") -> "https://backend.example/admin/video/upload"
            else -> "https://backend.example/admin/file/upload"
        }
        
        Log.d(TAG, "上传URL: $url")
        
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .post(requestBody)
            .build()
        
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "上传失败: ${e.message}", e)
                // The temp file is deleted before the callback, so even a failed upload leaves
                // nothing in the cache dir.
                file.delete()
                callback(false, e.message ?: "网络错误")
            }
            
            override fun onResponse(call: Call, response: Response) {
                file.delete()
                // string() reads the whole body and closes it, and the body is logged whatever the
                // status.
                val responseBody = response.body?.string()
                Log.d(TAG, "上传响应码: ${response.code}")
                Log.d(TAG, "上传响应体: $responseBody")
                
                if (response.isSuccessful) {
                    Log.d(TAG, "上传成功: $fileName")
                    callback(true, "上传成功")
                } else {
                    Log.e(TAG, "上传失败: $responseBody")
                    // A 401 asks the user to log in again and a 413 reports the file as too large;
                    // any other code, for example 500, is put into the message.
                    val errorMsg = when (response.code) {
                        401 -> "认证失败，请重新登录"
                        413 -> "文件过大"
                        else -> "服务器错误: ${response.code}"
                    }
                    callback(false, errorMsg)
                }
            }
        })
    }
    
    private fun downloadNetworkFileToTemp(context: Context, uri: Uri, fileName: String, callback: (File?, String?) -> Unit) {
        val scheme = uri.scheme
        Log.d(TAG, "下载文件: $uri, scheme: $scheme")
        
        // Schemes other than http and https, such as content or file, are rejected before any
        // request is made, and the scheme is named in the message.
        if (scheme != "http" && scheme != "https") {
            callback(null, "不支持的URI类型: $scheme")
            return
        }
        
        val request = Request.Builder()
            .url(uri.toString())
            .get()
            .build()
        
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(null, "下载失败: ${e.message}")
            }
            
            override fun onResponse(call: Call, response: Response) {
                // An error page is not the media file, so nothing is saved or uploaded for it.
                if (!response.isSuccessful) {
                    // The body is never read here, so closing the response releases the
                    // connection.
                    response.close()
                    callback(null, "下载失败: ${response.code}")
                    return
                }
                // The millisecond prefix keeps repeated names apart: "a.jpg" at 1700 ms is saved
                // as "upload_1700_a.jpg".
                val tempFile = File(context.cacheDir, "upload_${System.currentTimeMillis()}_$fileName")
                try {
                    response.body?.byteStream()?.use { input ->
                        FileOutputStream(tempFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    Log.d(TAG, "文件下载成功: ${tempFile.absolutePath}, 大小: ${tempFile.length()}")
                    callback(tempFile, null)
                } catch (e: Exception) {
                    // A partly written file is removed, so a failed copy leaves no temp file
                    // behind.
                    tempFile.delete()
                    callback(null, "保存临时文件失败: ${e.message}")
                }
            }
        })
    }
    
    /**
     * Returns null on any write error instead of throwing; writeText encodes the content as UTF-8.
     */
    private fun createTempTextFile(context: Context, fileName: String, content: String): File? {
        return try {
            val tempFile = File(context.cacheDir, "upload_${System.currentTimeMillis()}_$fileName")
            tempFile.writeText(content)
            Log.d(TAG, "创建临时文本文件: ${tempFile.absolutePath}, 内容长度: ${content.length}")
            tempFile
        } catch (e: Exception) {
            Log.e(TAG, "创建临时文本文件失败", e)
            null
        }
    }
}
