package com.galnenia

import android.os.CountDownTimer
import android.widget.Button

internal class RegisterAccountCheckCallback(
    private val activity: LoginActivity,
    private val account: String,
    private val btnGetCode: Button,
    // Read when the callback runs, so the current timer is passed on
    private val timer: () -> CountDownTimer?,
) : (Boolean) -> Unit {
    override fun invoke(exists: Boolean) {
        // Registration needs a new account, so an existing one stops here and no code is sent.
        if (exists) {
            activity.showToast(activity.getString(R.string.account_already_registered))
        } else {
            activity.sendRegisterVerificationCode(account, btnGetCode, timer())
        }
    }
}
