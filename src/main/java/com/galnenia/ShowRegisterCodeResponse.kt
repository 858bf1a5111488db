/*
 * Turns the send-code reply into UI feedback. Only a 2xx status whose JSON code is 200 shows the
 * sent toast and leaves the countdown running. Every other outcome re-enables the button, restores
 * its label, cancels the timer and shows an error toast.
 */
package com.galnenia

import android.os.CountDownTimer
import android.widget.Button
import org.json.JSONObject

internal suspend fun showRegisterCodeResponse(
    responseCode: Int,
    response: String,
    activity: LoginActivity,
    btnGetCode: Button,
    newTimer: CountDownTimer
) {
    if (responseCode in 200..299) {
        // A 2xx body that is not valid JSON throws here.
        val json = JSONObject(response)
        // optInt gives 0 when code is missing, so that case counts as a failure.
        if (json.optInt("code") == 200) {
            activity.showToast(activity.getString(R.string.code_sent))
        } else {
            btnGetCode.isEnabled = true
            btnGetCode.text = activity.getString(R.string.get_verification_code)
            newTimer.cancel()
            activity.showToast(json.optString("message", activity.getString(R.string.code_send_failed)))
        }
    } else {
        btnGetCode.isEnabled = true
        btnGetCode.text = activity.getString(R.string.get_verification_code)
        newTimer.cancel()
        activity.showToast(activity.getString(R.string.code_send_failed))
    }
}
