/*
 * Counts down sixty seconds in one-second ticks, showing the seconds left on the get-code button,
 * then re-enables the button and restores its label.
 */
package com.galnenia

import android.os.CountDownTimer
import android.widget.Button

class RegisterCodeCountDownTimer(
    private val btnGetCode: Button,
    private val activity: LoginActivity
) : CountDownTimer(60000L, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        // For example, 59000 ms left shows "59s".
        btnGetCode.text = "${millisUntilFinished / 1000}s"
    }
    override fun onFinish() {
        btnGetCode.isEnabled = true
        btnGetCode.text = activity.getString(R.string.get_verification_code)
    }
}
