/*
 * Posts the account and password as a JSON body to the login endpoint and reads the reply as text,
 * taking it from the normal stream for a 2xx status and from the error stream otherwise. The
 * status and body then go to handleLoginResponse on the main thread. Any exception instead hides
 * the progress bar, re-enables the login button and shows a network error toast. The connection is
 * disconnected in every case.
 */
package com.galnenia

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun LoginActivity.loginByPasswordRequest(account: String, password: String) {
    // Declared outside the try so that finally can reach it; it stays null if the URL or
    // openConnection throws.
    var connection: HttpURLConnection? = null

    try {
        val url = URL("https://api.example/admin/acl/index/login-by-password")
        connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // Both limits are in milliseconds, so connecting and reading may each wait up to ten
        // seconds.
        connection.connectTimeout = 10000
        connection.readTimeout = 10000

        val requestBody = JSONObject()
            .put("account", account)
            .put("password", password)
            .toString()
        // Closing the writer through use sends the body before responseCode is read below.
        java.io.OutputStreamWriter(connection.outputStream).use {
            it.write(requestBody)
            it.flush()
        }

        val responseCode = connection.responseCode
        // The error stream may be null, so a non-2xx reply with no body yields an empty string.
        val responseBody = when (responseCode) {
            in 200..299 -> connection.inputStream.bufferedReader().readText()
            else -> connection.errorStream?.bufferedReader()?.readText().orEmpty()
        }

        withContext(Dispatchers.Main) {
            handleLoginResponse(responseCode, responseBody, account)
        }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) {
            binding.progressBar.visibility = View.GONE
            binding.btnLogin.isEnabled = true
            showToast(getString(R.string.login_error_network))
        }
    } finally {
        connection?.disconnect()
    }
}
