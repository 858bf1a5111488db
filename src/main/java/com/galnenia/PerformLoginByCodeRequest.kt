/*
 * Sends account and code by POST as JSON and reads the reply from the input or error stream.
 * handleLoginResponse then judges it on Main, with the account passed along. Any exception instead
 * restores the busy UI and shows the network toast. The connection is disconnected either way.
 */
package com.galnenia

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * The code sibling of loginByPasswordRequest: same answer handling, same failure reset.
 */
internal suspend fun performLoginByCodeRequest(account: String, code: String, activity: LoginActivity) {
    var conn: HttpURLConnection? = null
    try {
        val url = URL("https://api.example/admin/acl/index/login-by-code")
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 10000
        conn.readTimeout = 10000

        val body = JSONObject().put("account", account).put("code", code).toString()
        OutputStreamWriter(conn.outputStream).use { it.write(body); it.flush() }

        val status = conn.responseCode
        val resp = if (status in 200..299) conn.inputStream.bufferedReader().readText()
                   else conn.errorStream?.bufferedReader()?.readText() ?: ""

        withContext(Dispatchers.Main) {
            activity.handleLoginResponse(status, resp, account)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // handleLoginResponse is not reached on this path, so without these two lines nothing
            // here would hide the progress bar or re-enable the login button.
            activity.binding.progressBar.visibility = View.GONE
            activity.binding.btnLogin.isEnabled = true
            activity.showToast(activity.getString(R.string.login_error_network))
        }
    } finally {
        conn?.disconnect()
    }
}
