/*
 * Registers an account by POSTing account, code, name and password as JSON to the backend. It then
 * passes the HTTP status and response body to the LoginActivity on the main thread. If anything
 * throws, the activity's network-error handler runs instead. The blocking I/O runs on the caller's
 * dispatcher, and only the UI callbacks switch to Main.
 */
package com.galnenia

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun performRegisterRequest(
    account: String,
    code: String,
    name: String,
    password: String,
    activity: LoginActivity,
    dialog: AlertDialog,
    etAccount: EditText
) {
    // Declared outside the try block so the finally block can disconnect even if a later step
    // throws.
    var conn: HttpURLConnection? = null
    try {
        val url = URL("https://api.example/admin/acl/index/register-by-code")
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 10000
        conn.readTimeout = 10000

        val json = JSONObject().apply {
            put("account", account)
            put("code", code)
            put("name", name)
            put("password", password)
        }
        OutputStreamWriter(conn.outputStream).use { it.write(json.toString()); it.flush() }

        // Reading responseCode sends the request and blocks until the status arrives, within the
        // 10-second connect and read timeouts.
        val status = conn.responseCode
        // Non-2xx bodies come from errorStream, which may be null, so body falls back to an empty
        // string; for example, a 409 with no body gives status 409 and "".
        val body = if (status in 200..299) conn.inputStream.bufferedReader().readText()
                   else conn.errorStream?.bufferedReader()?.readText() ?: ""

        withContext(Dispatchers.Main) {
            activity.showRegisterResult(dialog, status, body, etAccount)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            activity.showRegisterNetworkError(dialog)
        }
    } finally {
        // Runs on both the success and failure paths, releasing the connection.
        conn?.disconnect()
    }
}
