/*
 * Calls resetGetCodeButton, then shows the network-error toast.
 */
package com.galnenia

internal suspend fun showVerificationError(activity: LoginActivity) {
    activity.resetGetCodeButton()
    activity.showToast(activity.getString(R.string.login_error_network))
}
