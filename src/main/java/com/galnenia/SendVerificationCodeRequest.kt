/*
 * Posts the account as JSON with type login to the send-code endpoint, then passes the status code
 * and body to the activity's result handler on the main thread. Any exception instead triggers the
 * error handler, and the connection is closed in every case.
 */
package com.galnenia

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun sendVerificationCodeRequest(account: String, activity: LoginActivity) {
    var conn: HttpURLConnection? = null
    try {
        val url = URL("https://admin.example/admin/acl/index/send-code")
        conn = url.openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 10000
            readTimeout = 10000
        }

        val jsonInput = JSONObject().apply {
            put("account", account)
            put("type", "login")
        }

        OutputStreamWriter(conn.outputStream).use { writer ->
            writer.write(jsonInput.toString())
            writer.flush()
        }

        val responseCode = conn.responseCode
        // Statuses 200 through 299 read the normal body; any other status reads the error stream,
        // which may be null and then gives an empty message.
        val responseMessage = if (responseCode in 200..299) {
            conn.inputStream.bufferedReader().readText()
        } else {
            conn.errorStream?.bufferedReader()?.readText() ?: ""
        }

        // The result handler runs on the main dispatcher whatever dispatcher the caller used.
        withContext(Dispatchers.Main) {
            showVerificationResult(responseCode, responseMessage, activity)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showVerificationError(activity)
        }
    } finally {
        conn?.disconnect()
    }
}
