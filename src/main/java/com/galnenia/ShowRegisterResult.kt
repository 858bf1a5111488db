/*
 * Applies a registration reply to the UI: it clears the progress bar and the registering flag and
 * re-enables the confirm button. On success it copies the trimmed account into the login field and
 * closes the dialog; otherwise it shows a toast.
 */
package com.galnenia

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

internal fun LoginActivity.showRegisterResult(
    dialog: AlertDialog,
    responseCode: Int,
    responseBody: String,
    etAccount: EditText?
) {
    binding.progressBar.visibility = View.GONE
    isRegistering = false

    val btnConfirm = dialog.findViewById<Button>(R.id.btnConfirmRegister)
    btnConfirm?.isEnabled = true

    when (responseCode) {
        in 200..299 -> {
            // A 2xx body that is not valid JSON throws from here.
            val json = JSONObject(responseBody)
            val code = json.optInt("code")
            // Both the HTTP status and the body's code must pass, so HTTP 200 with code 400 shows
            // the server's message.
            if (code == 200) {
                showToast(getString(R.string.register_success_please_login))
                // A null field or a blank account leaves the login field unchanged.
                etAccount?.let { it.text.toString().trim() }?.let {
                    if (it.isNotEmpty()) {
                        binding.etAccount.setText(it)
                    }
                }
                dialog.dismiss()
            } else {
                showToast(json.optString("message", getString(R.string.register_failed)))
            }
        }

        else -> showToast(getString(R.string.register_failed))
    }
}
