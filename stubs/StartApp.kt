/*
 * The app's start under Robolectric, for the README's start command: starts the backend stand-in,
 * launches the manifest's launcher activity (and the screen it hands over to) and prints what the
 * first screen shows. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galnenia.startApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = BackendStandIn().start()
        try {
            val activity: Activity = startApp()
            ShadowLooper.idleMainLooper()
            println("== ${activity.javaClass.simpleName}")
            printTexts(activity.window.decorView)
        } finally {
            backend.stop()
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotBlank() || !view.hint.isNullOrBlank())) {
            println(if (view.text.isNotBlank()) view.text else "[${view.hint}]")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
