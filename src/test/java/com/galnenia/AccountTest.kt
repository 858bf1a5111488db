/*
 * Drives the login screen, the registration dialog and the phone-binding screen through real view
 * clicks. A backend is started and seeded before every test and stopped after it. Most checks go
 * through toastAfter, which ties one action to the toast it raises. Tests end by reading what
 * landed in login_prefs or in the backend's accounts, codes and tokens. Steps inside a test build
 * on each other, so each verification code is read from the backend only after the click that
 * asked for it.
 */
package com.galnenia

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.BackendStandIn

/**
 * Robolectric runs the Android framework on the JVM, so activities, dialogs and toasts here are
 * shadowed, not shown on a device.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * A fresh instance is created by startBackend before each test.
     */
    private lateinit var backend: BackendStandIn
    /**
     * A getter, so each read opens login_prefs again and sees what the app wrote since the last
     * read; mode 0 is MODE_PRIVATE.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("login_prefs", 0)

    @Before
    fun startBackend() {
        backend = BackendStandIn().start()
        // Seeds the one registered account; the already-registered and wrong-password checks use
        // this number and password.
        backend.accounts["13900000000"] = BackendStandIn.Account("13900000000", "Bob", "secret1")
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * The cast fails the test at once if startApp does not return a LoginActivity.
     */
    private fun login() = startApp() as LoginActivity

    /**
     * The non-null assertion turns a missing view id into an immediate failure instead of a null
     * later.
     */
    private fun <T : android.view.View> AlertDialog.view(id: Int): T = findViewById(id)!!

    /**
     * Returns toastText() once it is non-null after action has run.
     */
    private fun toastAfter(action: () -> Unit): String {
        // Clears earlier toasts, so a message left from a previous step cannot end the wait at
        // once and be returned.
        org.robolectric.shadows.ShadowToast.reset()
        action()
        // The wait covers replies that reach the UI later through a coroutine's Main callback.
        waitUntil { toastText() != null }
        return toastText()!!
    }

    @Test
    fun registerChecksItsRulesThenCreatesTheAccount() {
        val activity = login()
        activity.binding.tvRegister.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val agree = dialog.view<CheckBox>(R.id.cbAgree)
        val confirm = dialog.view<Button>(R.id.btnConfirmRegister)
        dialog.view<EditText>(R.id.etAccount).setText("13800000001")
        dialog.view<EditText>(R.id.etName).setText("Cat")
        dialog.view<EditText>(R.id.etPassword).setText("12345")
        dialog.view<EditText>(R.id.etCode).setText("123456")

        // The box is unchecked and the password is too short, yet the agreement message is the one
        // shown, so that check comes first.
        assertEquals("请先阅读并同意用户协议和隐私政策", toastAfter { confirm.performClick() })
        agree.isChecked = true
        // With the box checked, the five-character password now gets the minimum-length message.
        assertEquals("密码至少6位", toastAfter { confirm.performClick() })

        dialog.view<EditText>(R.id.etAccount).setText("13900000000")
        // Get code on the seeded number is refused with the already-registered message.
        assertEquals("该账号已注册", toastAfter { dialog.view<Button>(R.id.btnGetCode).performClick() })

        dialog.view<EditText>(R.id.etAccount).setText("13800000001")
        // A new number passes, and the backend keeps a register-type code for it.
        assertEquals("验证码已发送", toastAfter { dialog.view<Button>(R.id.btnGetCode).performClick() })
        dialog.view<EditText>(R.id.etCode).setText(backend.lastCode("register", "13800000001"))
        dialog.view<EditText>(R.id.etPassword).setText("123456")
        // The issued code plus a six-character password completes registration.
        assertEquals("注册成功，请登录", toastAfter { confirm.performClick() })
        // showRegisterResult copies the dialog's account into the login field.
        assertEquals("13800000001", activity.binding.etAccount.text.toString())
        // The backend stored the password typed in the dialog.
        assertEquals("123456", backend.accounts["13800000001"]!!.password)
    }

    @Test
    fun bothAgreementLinksOpenTheirTexts() {
        val activity = login()
        activity.binding.tvRegister.performClick()
        val text = (ShadowDialog.getLatestDialog() as AlertDialog).view<TextView>(R.id.tvAgreementText)
        // Collects every ClickableSpan over the whole agreement text.
        val spans = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        // Each click opens a new dialog, and its title is read right after that span's click.
        val titles = spans.map { span ->
            span.onClick(text)
            (ShadowDialog.getLatestDialog() as AlertDialog).view<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()
        }
        // Two spans, in the order getSpans returns them: user agreement first, privacy policy
        // second.
        assertEquals(listOf("用户协议", "隐私政策"), titles)
    }

    @Test
    fun passwordLoginShowsTheLocalisedServerMessageThenLogsIn() {
        val activity = login()
        activity.binding.etAccount.setText("13900000000")
        activity.binding.etPassword.setText("wrong")
        // A wrong password ends in the password-error toast.
        assertEquals("密码错误", toastAfter { activity.binding.btnLogin.performClick() })
        // The button must be usable again after a failed attempt.
        assertTrue(activity.binding.btnLogin.isEnabled)

        activity.binding.etPassword.setText("secret1")
        activity.binding.btnLogin.performClick()
        // The activity finishes once login succeeds; waiting on isFinishing keeps the checks below
        // from running before the reply.
        waitUntil { activity.isFinishing }
        // nextStartedActivity is the Intent the login screen started.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The stored nickname is the seeded account's name.
        assertEquals("Bob", prefs.getString("nickname", null))
        // The saved token must be one the backend issued.
        assertTrue(backend.tokens.containsKey(prefs.getString("token", null)))
    }

    @Test
    fun codeLoginNeedsAnAccountAndSixDigitsThenLogsIn() {
        val activity = login()
        // Switches to code login, where btnGetCode and etCode are used.
        activity.binding.tabCode.performClick()
        activity.binding.etAccount.setText("13700000000")
        // A number the backend does not know is refused with the not-registered message.
        assertEquals("该账号未注册", toastAfter { activity.binding.btnGetCode.performClick() })

        activity.binding.etAccount.setText("13900000000")
        assertEquals("验证码已发送", toastAfter { activity.binding.btnGetCode.performClick() })
        // After a send, the button shows a countdown: digits followed by s.
        assertTrue(Regex("\\d+s").matches(activity.binding.btnGetCode.text))

        activity.binding.etCode.setText("12345")
        // Five digits fail the six-digit check.
        assertEquals("请输入6位数字验证码", toastAfter { activity.binding.btnLogin.performClick() })
        // lastCode with "login" reads the code issued for this account.
        activity.binding.etCode.setText(backend.lastCode("login", "13900000000"))
        activity.binding.btnLogin.performClick()
        waitUntil { activity.isFinishing }
        // The successful code login sets is_logged_in in login_prefs.
        assertTrue(prefs.getBoolean("is_logged_in", false))
    }

    @Test
    fun accountRulesPickTheirMessages() {
        val activity = login()
        // Each input gets its own toast, kept in input order.
        val messages = listOf("12812345678", "abc", "").map {
            activity.binding.etAccount.setText(it)
            toastAfter { activity.binding.btnGetCode.performClick() }
        }
        // An 11-digit number gets the phone-format message, letters the phone-or-email message,
        // and an empty field the enter-account message.
        assertEquals(listOf("手机号格式不正确", "请输入正确的手机号或邮箱", "请输入账号"), messages)
        // A well-formed email passes the format checks and gets the not-registered answer, as the
        // backend was seeded with one phone account only.
        activity.binding.etAccount.setText("ann@example.org")
        assertEquals("该账号未注册", toastAfter { activity.binding.btnGetCode.performClick() })
    }

    /**
     * Runs the bind flow for one provider and returns the finished BindPhoneActivity, so callers
     * can read the Intent it started.
     */
    private fun bindPhone(provider: String, tempToken: String, userId: String): Activity {
        // Each caller copies temp_token from the Intent the login screen started.
        val intent = Intent(RuntimeEnvironment.getApplication(), BindPhoneActivity::class.java)
            .putExtra("temp_token", tempToken).putExtra("provider_user_id", userId).putExtra("provider", provider)
        val bind = launch(intent) as BindPhoneActivity
        // binding is read through reflection with isAccessible set.
        val binding = bind.javaClass.getDeclaredField("binding").apply { isAccessible = true }.get(bind)
                as com.galnenia.databinding.ActivityBindPhoneBinding
        binding.etPhone.setText("12345")
        // A five-digit phone gets the format message before any code is asked for.
        assertEquals("手机号格式不正确", toastAfter { binding.btnGetCode.performClick() })
        binding.etPhone.setText("13600000000")
        assertEquals("验证码已发送", toastAfter { binding.btnGetCode.performClick() })
        // lastCode with "bind" gives the code sent to this phone.
        binding.etCode.setText(backend.lastCode("bind", "13600000000"))
        binding.btnBind.performClick()
        // Binding is taken as done once the screen finishes.
        waitUntil { bind.isFinishing }
        return bind
    }

    @Test
    fun weChatNewUserBindsAPhoneAndABoundUserLogsIn() {
        val activity = login()
        // The button itself stops at the WeChat-not-installed toast, so the backend half is driven
        // by calling performWeChatLoginRequest directly.
        assertEquals("未安装微信", toastAfter { activity.binding.btnWechatLogin.performClick() })

        // The blocking request runs on IO; its handler call switches to Main.
        CoroutineScope(Dispatchers.IO).launch { performWeChatLoginRequest("wxcode", activity) }
        waitUntil { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(BindPhoneActivity::class.java.name, next.component!!.className)
        // The code "wxcode" is expected to come back as provider user id wx_wxcode.
        assertEquals("wx_wxcode", next.getStringExtra("provider_user_id"))

        val bind = bindPhone("wechat", next.getStringExtra("temp_token")!!, "wx_wxcode")
        assertEquals(MainActivity::class.java.name, shadowOf(bind).nextStartedActivity.component!!.className)
        // After binding, login_prefs marks the user as logged in.
        assertTrue(prefs.getBoolean("is_logged_in", false))

        // commit() clears synchronously, so the second login starts logged out.
        prefs.edit().clear().commit()
        val again = login()
        CoroutineScope(Dispatchers.IO).launch { performWeChatLoginRequest("wxcode", again) }
        waitUntil { again.isFinishing }
        // The same code, now bound, goes straight to MainActivity with no bind step.
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun googleButtonAsksPlayServicesAndTheBackendHalfBindsThenLogsIn() {
        val activity = login()
        // Reports Wi-Fi transport through the shadow ConnectivityManager before the click.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java))
            .setNetworkCapabilities(null, android.net.NetworkCapabilities.Builder()
                .addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI).build())
        // Play services answer SERVICE_INVALID under Robolectric, which the app reports this way
        assertEquals("此设备不支持 Google 登录", toastAfter { activity.binding.btnGoogleLogin.performClick() })

        // As with WeChat, the backend half is called directly, here with ID token "idtok".
        CoroutineScope(Dispatchers.IO).launch { performGoogleLoginRequest("idtok", activity) }
        waitUntil { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("google", next.getStringExtra("provider"))
        // The derived user id g_idtok is passed into the bind flow with provider google.
        val bind = bindPhone("google", next.getStringExtra("temp_token")!!, "g_idtok")
        assertEquals(MainActivity::class.java.name, shadowOf(bind).nextStartedActivity.component!!.className)
    }

    @Test
    fun languageButtonSwitchesTheLoginScreenToEnglishAndBack() {
        // buildActivity(...).setup() returns a controller, which recreate() needs.
        val controller = org.robolectric.Robolectric.buildActivity(LoginActivity::class.java).setup()
        controller.get().binding.btnLanguage.performClick()
        // Item 1 of the language list picks English.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        // recreate() returns a new activity instance, and the new labels are read from it.
        val english = controller.recreate().get()
        assertEquals("Log in", english.binding.btnLogin.text.toString())
        // The language button names the current language.
        assertEquals("English", english.binding.btnLanguage.text.toString())

        english.binding.btnLanguage.performClick()
        // Item 0 switches back, checked by the Chinese login label.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        assertEquals("登录", controller.recreate().get().binding.btnLogin.text.toString())
    }

    @Test
    fun bindPhoneTakesAnEmptyReplyAsAFailure() {
        val intent = Intent(RuntimeEnvironment.getApplication(), BindPhoneActivity::class.java)
            .putExtra("temp_token", "tmp").putExtra("provider_user_id", "wx_1").putExtra("provider", "wechat")
        val bind = launch(intent) as BindPhoneActivity
        // Set after launch, so only the get-code and bind replies come back empty.
        backend.emptyReplies = true
        bind.binding.etPhone.setText("13600000000")
        // An empty reply counts as a failed send.
        assertEquals("验证码发送失败", toastAfter { bind.binding.btnGetCode.performClick() })
        // The button is enabled again for a retry.
        assertTrue(bind.binding.btnGetCode.isEnabled)
        bind.binding.etCode.setText("123456")
        // Bind also fails on an empty reply and re-enables its button.
        assertEquals("绑定失败", toastAfter { bind.binding.btnBind.performClick() })
        assertTrue(bind.binding.btnBind.isEnabled)
    }

    @Test
    fun networkDownShowsTheNetworkErrorAndEnablesLoginAgain() {
        // Stopped before the app starts, so the password request gets no answer.
        backend.stop()
        val activity = login()
        activity.binding.etAccount.setText("13900000000")
        activity.binding.etPassword.setText("secret1")
        assertEquals("网络错误，请稍后重试", toastAfter { activity.binding.btnLogin.performClick() })
        // The login button is usable again after the network error.
        assertTrue(activity.binding.btnLogin.isEnabled)
    }
}
