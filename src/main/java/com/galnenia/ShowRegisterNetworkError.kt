package com.galnenia

import android.os.CountDownTimer
import android.widget.Button

internal suspend fun showRegisterNetworkError(
    btnGetCode: Button,
    activity: LoginActivity,
    newTimer: CountDownTimer
) {
    btnGetCode.isEnabled = true
    btnGetCode.text = activity.getString(R.string.get_verification_code)
    // The timer is stopped so later ticks cannot overwrite the restored label.
    newTimer.cancel()
    activity.showToast(activity.getString(R.string.login_error_network))
}
