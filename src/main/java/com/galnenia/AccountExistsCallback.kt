/*
 * Handles an account-existence check result, sending a verification code only for existing
 * accounts and otherwise showing a toast.
 */
package com.galnenia

internal class AccountExistsCallback(
    private val activity: LoginActivity,
    private val account: String,
) : (Boolean) -> Unit {
    override fun invoke(exists: Boolean) {
        if (exists) {
            activity.sendVerificationCode(account)
        } else {
            activity.showToast(activity.getString(R.string.account_not_exist))
        }
    }
}
