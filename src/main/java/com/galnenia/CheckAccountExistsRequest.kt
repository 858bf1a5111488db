/*
 * Sends the account as a JSON body by POST and reads the reply from the input stream on 2xx or
 * from the error stream otherwise. It then decides on the main thread between the callback and a
 * toast. The blocking I/O runs on the caller's dispatcher; only the reply handling switches to
 * Main. finally disconnects on every path.
 */
package com.galnenia

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the server whether the account exists; the callback gets data.exists on the main thread.
 * A failed request or an error answer shows a toast instead, so "no answer" never reads as
 * "does not exist".
 */
internal suspend fun checkAccountExistsRequest(
    account: String,
    callback: (Boolean) -> Unit,
    activity: LoginActivity
) {
    var conn: HttpURLConnection? = null
    try {
        val url = URL("https://api.example/admin/acl/index/check-account-exists")
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 10000
        conn.readTimeout = 10000

        val body = JSONObject().put("account", account).toString()
        OutputStreamWriter(conn.outputStream).use { it.write(body); it.flush() }

        val status = conn.responseCode
        val resp = if (status in 200..299) conn.inputStream.bufferedReader().readText()
                   else conn.errorStream?.bufferedReader()?.readText() ?: ""

        withContext(Dispatchers.Main) {
            // Only 2xx bodies are parsed, and a 2xx body that is not JSON throws here and ends in
            // the catch's network toast. Non-2xx leaves json null, so the toast below uses the
            // network text.
            val json = if (status in 200..299) JSONObject(resp) else null
            if (json != null && json.optInt("code") == 200) {
                // A missing data object or exists field gives false, e.g. {"code":200,"data":{}}
                // acts like an explicit false.
                callback(json.optJSONObject("data")?.optBoolean("exists") ?: false)
            } else {
                activity.showToast(json?.optString("message").takeUnless { it.isNullOrEmpty() }
                    ?: activity.getString(R.string.login_error_network))
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            activity.showToast(activity.getString(R.string.login_error_network))
        }
    } finally {
        conn?.disconnect()
    }
}
