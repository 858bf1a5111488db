/*
 * Resets the UI after a failed network call. The suspend version frees the get-code button and
 * cancels the countdown. The LoginActivity extension hides the progress bar, clears isRegistering
 * and re-enables the dialog's confirm button.
 */
package com.galnenia

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog

internal suspend fun showRegisterNetworkError(
    btnGetCode: Button,
    activity: LoginActivity,
    newTimer: CountDownTimer
) {
    btnGetCode.isEnabled = true
    btnGetCode.text = activity.getString(R.string.get_verification_code)
    newTimer.cancel()
    activity.showToast(activity.getString(R.string.login_error_network))
}

/**
 * Mirrors the reset in showRegisterResult so registration can be retried.
 */
internal fun LoginActivity.showRegisterNetworkError(dialog: AlertDialog) {
    binding.progressBar.visibility = View.GONE
    isRegistering = false
    // If the dialog has no such view, the safe call skips re-enabling it.
    dialog.findViewById<Button>(R.id.btnConfirmRegister)?.isEnabled = true
    showToast(getString(R.string.login_error_network))
}
