/*
 * Exchanges a WeChat login code with the backend by POSTing {"code": code} as JSON. It logs the
 * URL, status and response body, then hands the status and body to handleWeChatLoginResponse on
 * the main thread. On any exception, it logs the error and shows the network-error string as a
 * toast. The blocking I/O runs on the caller's dispatcher.
 */
package com.galnenia

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun performWeChatLoginRequest(code: String, activity: LoginActivity) {
    // Nullable and declared outside the try block, so finally only disconnects a connection that
    // was actually opened.
    var conn: HttpURLConnection? = null
    try {
        val url = URL("https://api.example/admin/auth/wechat-login")
        Log.d("LoginActivity", "请求后端URL: $url")
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 10000
        conn.readTimeout = 10000

        val json = JSONObject().apply {
            put("code", code)
        }
        val body = json.toString()
        OutputStreamWriter(conn.outputStream).use { it.write(body); it.flush() }

        val status = conn.responseCode
        // A 2xx status reads inputStream; any other status reads errorStream, using an empty
        // string when the server sent no error body.
        val resp = if (status in 200..299) {
            conn.inputStream.bufferedReader().readText()
        } else {
            conn.errorStream?.bufferedReader()?.readText() ?: ""
        }
        Log.d("LoginActivity", "后端响应码: $status")
        // The full response body goes to the debug log.
        Log.d("LoginActivity", "后端响应体: $resp")

        withContext(Dispatchers.Main) {
            activity.handleWeChatLoginResponse(status, resp)
        }
    } catch (e: Exception) {
        // Catching Exception covers connection, timeout and read failures, and these all end in
        // the same toast.
        Log.e("LoginActivity", "微信登录网络异常", e)
        withContext(Dispatchers.Main) {
            activity.showToast(activity.getString(R.string.login_error_network))
        }
    } finally {
        // Runs after either path so the connection is always released.
        conn?.disconnect()
    }
}
