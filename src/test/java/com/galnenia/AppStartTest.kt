/*
 * Starts MainActivity from the package's launcher intent under Robolectric and checks where it
 * leads. With no saved login it hands off to LoginActivity, whose two buttons must carry the
 * expected labels. With is_logged_in stored in login_prefs it stays on the main screen, with the
 * bottom bar shown and navigation_device as the current destination.
 */
package com.galnenia

import android.content.Context
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so the intent is looked up again on every read; the !! fails the test
     * outright if no activity in the package answers the launcher query.
     */
    private val launcher get() = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

    @Test
    fun launcherWithoutSavedLoginShowsTheLoginScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // MainActivity has already started LoginActivity during setup; the shadow hands back that
        // intent, and the login screen is then built from the same intent.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals("登录", login.binding.btnLogin.text.toString())
        assertEquals("获取验证码", login.binding.btnGetCode.text.toString())
    }

    @Test
    fun launcherWithSavedLoginShowsTheMainScreenWithTheBottomBar() {
        // commit() writes synchronously, so the flag is stored before MainActivity reads it during
        // setup.
        context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true).putString("nickname", "Ann").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // This runs the tasks still queued on the main looper, so the checks below see the screen
        // after they have run.
        ShadowLooper.idleMainLooper()

        val bar = main.findViewById<View>(R.id.bottomNavigation)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(R.id.navigation_device, main.findNavControllerId())
    }

    /**
     * This reads the NavController bound to nav_host_fragment; the !! fails the test when no
     * destination is current yet.
     */
    private fun MainActivity.findNavControllerId() =
        androidx.navigation.Navigation.findNavController(this, R.id.nav_host_fragment).currentDestination!!.id
}
