package com.galnenia

import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog

/**
 * Mirrors the reset in showRegisterResult so registration can be retried.
 */
internal fun LoginActivity.showRegisterNetworkError(dialog: AlertDialog) {
    binding.progressBar.visibility = View.GONE
    isRegistering = false
    dialog.findViewById<Button>(R.id.btnConfirmRegister)?.isEnabled = true
    showToast(getString(R.string.login_error_network))
}
