/*
 * Posts a register-type verification code request as JSON carrying the account. It reads the reply
 * from the input or error stream depending on the status, then switches to the main thread to pass
 * the outcome to showRegisterCodeResponse. Any exception goes to showRegisterNetworkError instead.
 * The connection is disconnected on every path.
 */
package com.galnenia

import android.os.CountDownTimer
import android.widget.Button
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun sendRegisterVerificationCodeRequest(
    account: String,
    activity: LoginActivity,
    btnGetCode: Button,
    newTimer: CountDownTimer
) {
    var connection: HttpURLConnection? = null
    try {
        val url = URL("https://api.example/admin/acl/index/send-code")
        connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.connectTimeout = 10000
        connection.readTimeout = 10000

        val body = JSONObject().apply {
            put("account", account)
            put("type", "register")
        }.toString()

        // use closes the writer, so the body is fully written before the response code is read.
        OutputStreamWriter(connection.outputStream).use { writer ->
            writer.write(body)
            writer.flush()
        }

        val responseCode = connection.responseCode
        val response = if (responseCode in 200..299) {
            connection.inputStream.bufferedReader().readText()
        } else {
            // The error stream can be null, and in that case an empty string is passed on.
            connection.errorStream?.bufferedReader()?.readText() ?: ""
        }

        // Button and timer updates have to happen on the main thread, whatever dispatcher runs the
        // request.
        withContext(Dispatchers.Main) {
            showRegisterCodeResponse(responseCode, response, activity, btnGetCode, newTimer)
        }

    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showRegisterNetworkError(btnGetCode, activity, newTimer)
        }
    } finally {
        connection?.disconnect()
    }
}
