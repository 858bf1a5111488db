/*
 * Sends the ID token by POST as {"idToken": ...}, allowing 10 s each to connect and to read. The
 * body comes from the input stream on 2xx, otherwise from the error stream, or is empty if that
 * stream is null. An exception before the handler is logged and shows the network toast. finally
 * disconnects only after the Main block has returned.
 */
package com.galnenia

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Google sibling of performWeChatLoginRequest: the ID token goes to the backend, and every
 * HTTP answer reaches handleGoogleLoginResponse.
 */
suspend fun performGoogleLoginRequest(idToken: String, activity: LoginActivity) {
    var conn: HttpURLConnection? = null
    try {
        val url = URL("https://api.example/admin/auth/google-login")
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 10000
        conn.readTimeout = 10000

        val body = JSONObject().put("idToken", idToken).toString()
        OutputStreamWriter(conn.outputStream).use { it.write(body); it.flush() }

        val status = conn.responseCode
        val resp = if (status in 200..299) conn.inputStream.bufferedReader().readText()
                   else conn.errorStream?.bufferedReader()?.readText() ?: ""
        // Only the status is logged, never the body.
        Log.d("LoginActivity", "Google 后端响应码: $status")

        withContext(Dispatchers.Main) {
            activity.handleGoogleLoginResponse(status, resp)
        }
    } catch (e: Exception) {
        Log.e("LoginActivity", "Google 登录网络异常", e)
        withContext(Dispatchers.Main) {
            activity.showToast(activity.getString(R.string.login_error_network))
        }
    } finally {
        conn?.disconnect()
    }
}
