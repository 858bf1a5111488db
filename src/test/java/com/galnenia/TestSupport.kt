package com.galnenia

import android.app.Activity
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until the condition holds (network replies arrive from other threads). */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

fun toastText(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Starts an intent's activity, as the system would. */
@Suppress("UNCHECKED_CAST")
fun launch(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

/** The activity that the given one started last, started in its turn. */
fun followStarted(from: Activity): Activity = launch(shadowOf(from).nextStartedActivity)

/** The app's start: the launcher activity, and the screen it hands over to. */
fun startApp(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val first = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    return if (first.isFinishing) followStarted(first) else first
}

fun logIn(nickname: String = "Ann", token: String = "t0") {
    RuntimeEnvironment.getApplication().getSharedPreferences("login_prefs", 0).edit()
        .putBoolean("is_logged_in", true).putString("nickname", nickname).putString("token", token).commit()
}
