/*
 * Follows the same decision as showRegisterCodeResponse but hands the reset to resetGetCodeButton.
 * A 2xx status with JSON code 200 shows the sent toast. Anything else resets and toasts a failure.
 */
package com.galnenia

import org.json.JSONObject

internal suspend fun showVerificationResult(
    responseCode: Int,
    response: String,
    activity: LoginActivity
) {
    if (responseCode in 200..299) {
        val json = JSONObject(response)
        if (json.optInt("code") == 200) {
            activity.showToast(activity.getString(R.string.code_sent))
        } else {
            activity.resetGetCodeButton()
            // The generic failure text is used only when the reply has no message.
            activity.showToast(json.optString("message", activity.getString(R.string.code_send_failed)))
        }
    } else {
        activity.resetGetCodeButton()
        activity.showToast(activity.getString(R.string.code_send_failed))
    }
}
