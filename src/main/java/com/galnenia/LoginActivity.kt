/*
 * Runs the sign-in screen. If the login_prefs store already holds the logged-in flag, it opens
 * MainActivity at once; otherwise it offers password or verification-code login, registration in a
 * dialog, and WeChat and Google sign-in. Each network action first locks or marks the UI, then
 * launches a Dispatchers.IO coroutine that calls a request function with this activity. The public
 * handle...Response methods take an HTTP status and body and require a JSON "code" of 200. On
 * success they store the flag, username, nickname and token, then clear the task into
 * MainActivity. The prefs field is set before the logged-in check, and binding exists only when
 * that check does not redirect.
 */
package com.galnenia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.galnenia.databinding.ActivityLoginBinding
import com.galnenia.utils.LocaleManager
import com.galnenia.utils.WeChatCallback
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned only in onCreate after the logged-in check. When that check redirects to
     * MainActivity, this stays uninitialized, and any read would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityLoginBinding
    private lateinit var prefs: SharedPreferences
    /**
     * Stays null until onCreate builds it. startWeChatLogin treats null the same as WeChat not
     * being installed.
     */
    private var wxApi: IWXAPI? = null

    companion object {
        /**
         * Keys of the private preferences store. onCreate reads KEY_IS_LOGGED_IN, and every
         * successful login handler writes all four keys together.
         */
        private const val PREF_NAME = "login_prefs"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_USERNAME = "username"
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_TOKEN = "token"

        /**
         * Relative server paths for sending codes, checking account existence, logging in by code
         * or password, and registering by code.
         */
        private const val SEND_CODE_PATH = "/admin/acl/index/send-code"
        private const val CHECK_ACCOUNT_EXISTS_PATH = "/admin/acl/index/check-account-exists"
        private const val LOGIN_CODE_PATH = "/admin/acl/index/login-by-code"
        private const val LOGIN_PASSWORD_PATH = "/admin/acl/index/login-by-password"
        private const val REGISTER_PATH = "/admin/acl/index/register-by-code"
        private const val TAG = "LoginActivity"
    }

    /**
     * The same id goes to both createWXAPI and registerApp in onCreate.
     */
    private val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * True selects the password tab. The tab listeners change it only on a real switch, and
     * btnLogin reads it to choose between the code field and the password field.
     */
    private var isPasswordLogin = true
    /**
     * Countdown for the main screen's Get Code button only. The register dialog keeps its own
     * timer in a local variable.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Kept so that showToast can cancel the previous toast, which makes a new message replace the
     * old one instead of queueing behind it.
     */
    private var currentToast: Toast? = null
    /**
     * Set true by performRegister before the register request starts. While it is true, the
     * dialog's confirm button only shows the in-progress toast.
     */
    var isRegistering = false

    /**
     * Registered in a property initializer, so it exists before the activity starts, as
     * registerForActivityResult requires. The callback first removes the pending 15 s timeout and
     * drops the progress dialog, so a late timeout cannot show a timeout toast after a result has
     * arrived.
     */
    private val googleSignInLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        googleLoginTimeoutHandler.removeCallbacksAndMessages(null)
        googleLoginProgressDialog?.dismiss()
        googleLoginProgressDialog = null

        // Only RESULT_OK goes on to read the account. Every other result code, including a back
        // press in the sign-in screen, is reported as a cancellation.
        if (result.resultCode == Activity.RESULT_OK) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            handleGoogleSignInResult(task)
        } else {
            showToast(getString(R.string.google_login_cancelled))
        }
    }

    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Bound to the main looper, so the timeout runnable can touch the dialog.
     * removeCallbacksAndMessages(null) drops every runnable posted to it.
     */
    private val googleLoginTimeoutHandler = Handler(Looper.getMainLooper())
    private var googleLoginProgressDialog: AlertDialog? = null

    /**
     * The base context is wrapped with the saved language before anything else runs. This is why
     * recreate() after LocaleManager.setLanguage shows the new language.
     */
    override fun attachBaseContext(newBase: Context) {
        val context = LocaleManager.applyLanguage(newBase)
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The store must be opened before this check. A stored flag skips inflation, WeChat setup
        // and Google setup entirely and leaves this screen.
        prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_IS_LOGGED_IN, false)) {
            navigateToMain()
            return
        }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The third argument turns on signature checking. The instance is also published through
        // WeChatCallback.api.
        wxApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true)
        wxApi?.registerApp(WECHAT_APP_ID)

        WeChatCallback.api = wxApi
        Log.d(TAG, "微信 SDK 初始化完成")

        // requestIdToken makes the returned account carry an idToken, and handleGoogleSignInResult
        // refuses to continue without one. requestEmail adds the email scope.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        setupListeners()
        // Draws the password tab to match isPasswordLogin's initial value of true.
        updateTabUI(true)

        binding.btnWechatLogin.visibility = View.VISIBLE
        binding.btnGoogleLogin.visibility = View.VISIBLE

        binding.btnLanguage.setOnClickListener {
            Log.d(TAG, "语言按钮被点击")
            showLanguageDialog()
        }
        updateLanguageButtonText()
    }

    private fun updateLanguageButtonText() {
        val currentLang = LocaleManager.getCurrentLanguage(this)
        // Any stored language other than "zh" labels the button English.
        val text = if (currentLang == "zh") getString(R.string.chinese) else getString(R.string.english)
        binding.btnLanguage.text = text
    }

    fun showToast(message: String) {
        currentToast?.cancel()
        currentToast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        currentToast?.show()
    }

    private fun setupListeners() {
        binding.tabCode.setOnClickListener {
            // The guard skips redrawing when the already-active tab is tapped.
            if (isPasswordLogin) {
                isPasswordLogin = false
                updateTabUI(false)
            }
        }
        binding.tabPassword.setOnClickListener {
            if (!isPasswordLogin) {
                isPasswordLogin = true
                updateTabUI(true)
            }
        }

        // Code login is only for existing accounts. The order is: empty check, then format via
        // validateAccount, then the server existence check. sendVerificationCode runs only when
        // the server reports the account exists.
        binding.btnGetCode.setOnClickListener {
            val account = binding.etAccount.text.toString().trim()
            if (account.isEmpty()) {
                showToast(getString(R.string.login_error_empty_account))
                return@setOnClickListener
            }
            val validationError = validateAccount(account)
            if (validationError != null) {
                showToast(validationError)
                return@setOnClickListener
            }
            checkAccountExists(account) { exists ->
                if (!exists) {
                    showToast(getString(R.string.account_not_registered))
                    return@checkAccountExists
                }
                sendVerificationCode(account)
            }
        }

        binding.btnLogin.setOnClickListener {
            val account = binding.etAccount.text.toString().trim()
            // Code mode needs exactly six digit characters. For example, "012345" passes, while
            // "12345" or "12a456" gets the invalid-code toast.
            if (!isPasswordLogin) {
                val code = binding.etCode.text.toString().trim()
                if (account.isEmpty() || code.isEmpty()) {
                    showToast(getString(R.string.login_error_fill_all_fields))
                    return@setOnClickListener
                }
                if (code.length != 6 || !code.all { it.isDigit() }) {
                    showToast(getString(R.string.login_error_invalid_code))
                    return@setOnClickListener
                }
                performLoginByCode(account, code)
            } else {
                // The password is trimmed before the empty check, so a password of only spaces
                // counts as empty.
                val password = binding.etPassword.text.toString().trim()
                if (account.isEmpty() || password.isEmpty()) {
                    showToast(getString(R.string.login_error_fill_all_fields))
                    return@setOnClickListener
                }
                performLoginByPassword(account, password)
            }
        }

        binding.tvRegister.setOnClickListener {
            showRegisterDialog()
        }

        binding.btnWechatLogin.setOnClickListener {
            Log.d(TAG, "点击微信登录按钮")
            startWeChatLogin()
        }

        binding.btnGoogleLogin.setOnClickListener {
            Log.d(TAG, "点击 Google 登录按钮")
            performGoogleLoginFlow()
        }
    }

    private fun startWeChatLogin() {
        Log.d(TAG, "开始微信登录流程")
        // A missing SDK instance and an uninstalled WeChat app both end here with the same toast.
        if (wxApi == null || !wxApi!!.isWXAppInstalled) {
            Log.e(TAG, "微信未安装")
            showToast(getString(R.string.wechat_not_installed))
            return
        }
        Log.d(TAG, "微信已安装，发送授权请求")
        val req = SendAuth.Req()
        // Asks for the snsapi_userinfo scope. The fixed state string is sent with the request.
        req.scope = "snsapi_userinfo"
        req.state = "galnenia_login"
        // A null wxApi also counts as failure, through the elvis operator.
        val success = wxApi?.sendReq(req) ?: false
        if (!success) {
            Log.e(TAG, "发送微信授权请求失败")
            showToast("无法调起微信，请稍后重试")
            return
        }
        Log.d(TAG, "微信授权请求已发送，等待回调")
        // The code callback is set only after sendReq reports success, so a failed launch sets no
        // handler in this call.
        WeChatCallback.setCallback { code ->
            Log.d(TAG, "微信回调收到授权码")
            // An empty authorization code is treated as a failed login rather than being sent on.
            if (code.isNotEmpty()) {
                performWeChatLogin(code)
            } else {
                Log.e(TAG, "授权码为空")
                showToast(getString(R.string.wechat_login_failed))
            }
        }
    }

    private fun performWeChatLogin(code: String) {
        Log.d(TAG, "开始执行微信登录")
        // The network call runs on an IO-dispatcher coroutine with this activity passed along.
        CoroutineScope(Dispatchers.IO).launch {
            performWeChatLoginRequest(code, this@LoginActivity)
        }
    }

    /**
     * Needs HTTP 2xx and then a JSON "code" of 200. If the data object or one of its keys is
     * missing, needBindPhone becomes false and the strings become "". For example,
     * {"code":200,"data":{"token":"t","userInfo":{"username":"u","name":"N"}}} stores u, N and t,
     * then opens MainActivity.
     */
    fun handleWeChatLoginResponse(responseCode: Int, response: String) {
        Log.d(TAG, "处理微信登录响应，code=$responseCode")
        if (responseCode in 200..299) {
            val json = JSONObject(response)
            val code = json.optInt("code")
            Log.d(TAG, "后端返回code=$code")
            if (code == 200) {
                val data = json.optJSONObject("data")
                val needBindPhone = data?.optBoolean("needBindPhone") ?: false
                val token = data?.optString("token") ?: ""
                val wechatUserId = data?.optString("wechatUserId") ?: ""
                Log.d(TAG, "needBindPhone=$needBindPhone, token长度=${token.length}, wechatUserId=$wechatUserId")
                // An account that still needs a phone goes to BindPhoneActivity with the temporary
                // token, the WeChat user id and provider "wechat". This activity then finishes
                // without storing a login.
                if (needBindPhone) {
                    Log.d(TAG, "需要绑定手机号，跳转到绑定页面")
                    val intent = Intent(this, BindPhoneActivity::class.java)
                    intent.putExtra(BindPhoneActivity.EXTRA_TEMP_TOKEN, token)
                    intent.putExtra(BindPhoneActivity.EXTRA_PROVIDER_USER_ID, wechatUserId)
                    intent.putExtra(BindPhoneActivity.EXTRA_PROVIDER, "wechat")
                    startActivity(intent)
                    finish()
                } else {
                    val userInfo = data?.optJSONObject("userInfo")
                    val username = userInfo?.optString("username") ?: ""
                    val nickname = userInfo?.optString("name") ?: ""
                    Log.d(TAG, "登录成功，username=$username, nickname=$nickname")
                    // apply() writes to disk in the background, but the in-memory prefs already
                    // hold the values when navigateToMain runs.
                    prefs.edit().apply {
                        putBoolean(KEY_IS_LOGGED_IN, true)
                        putString(KEY_USERNAME, username)
                        putString(KEY_NICKNAME, nickname)
                        putString(KEY_TOKEN, token)
                        apply()
                    }
                    showToast(getString(R.string.login_success))
                    navigateToMain()
                }
            } else {
                // The server's message is shown as is. The generic WeChat failure text is used
                // only when "message" is absent.
                val msg = json.optString("message", getString(R.string.wechat_login_failed))
                Log.e(TAG, "后端返回错误: $msg")
                showToast(msg)
            }
        } else {
            Log.e(TAG, "HTTP错误: $responseCode")
            showToast(getString(R.string.wechat_login_failed))
        }
    }

    // ========== Google 登录流程（带超时保护） ==========
    private fun performGoogleLoginFlow() {
        // The network check runs first, so an offline device never reaches the Play services check
        // or the progress dialog.
        if (!isNetworkAvailable()) {
            showToast(getString(R.string.network_unavailable))
            return
        }
        checkGooglePlayServicesAndLogin()
    }

    private fun checkGooglePlayServicesAndLogin() {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(this)
        // SUCCESS starts sign-in. The three statuses a user can act on get a dialog with a
        // download link, and every other status gets the device-not-supported toast.
        when (status) {
            ConnectionResult.SUCCESS -> performGoogleLoginWithTimeout()
            ConnectionResult.SERVICE_MISSING,
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
            ConnectionResult.SERVICE_DISABLED -> showGooglePlayServicesErrorDialog(status)
            else -> showToast(getString(R.string.google_login_device_not_supported))
        }
    }

    private fun showGooglePlayServicesErrorDialog(status: Int) {
        val errorMsg = when (status) {
            ConnectionResult.SERVICE_MISSING -> getString(R.string.google_play_services_missing)
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> getString(R.string.google_play_services_update_required)
            ConnectionResult.SERVICE_DISABLED -> getString(R.string.google_play_services_disabled)
            else -> getString(R.string.google_play_services_unavailable)
        }
        // On a device whose manufacturer or brand is Xiaomi or Redmi, an extra hint is added after
        // a blank line.
        val extraMsg = if (isXiaomiDevice()) {
            "\n\n" + getString(R.string.xiaomi_google_service_hint)
        } else ""
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.google_play_services_required_title))
            .setMessage(errorMsg + extraMsg)
            .setPositiveButton(getString(R.string.download)) { _, _ ->
                val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"))
                // Prefers the store app through the market: scheme, and opens the web page when no
                // activity resolves that intent.
                if (marketIntent.resolveActivity(packageManager) != null) {
                    startActivity(marketIntent)
                } else {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")))
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun performGoogleLoginWithTimeout() {
        // Not cancelable, so the user cannot close it. Only the launcher callback, the timeout or
        // onDestroy dismiss it.
        googleLoginProgressDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.google_login))
            .setMessage(getString(R.string.connecting_please_wait))
            .setCancelable(false)
            .create()
        googleLoginProgressDialog?.show()

        // Give up waiting for the sign-in result after 15 seconds
        googleLoginTimeoutHandler.postDelayed({
            // The isShowing check makes the runnable do nothing once the result callback has
            // already closed the dialog. The timeout only closes the dialog; a result that arrives
            // later is still handled by the launcher callback.
            if (googleLoginProgressDialog?.isShowing == true) {
                googleLoginProgressDialog?.dismiss()
                googleLoginProgressDialog = null
                showToast(getString(R.string.connection_timeout))
            }
        }, 15000)

        val signInIntent = googleSignInClient.signInIntent
        // The timeout is posted before launching, so it covers the whole time spent in the sign-in
        // activity.
        googleSignInLauncher.launch(signInIntent)
    }

    private fun handleGoogleSignInResult(task: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when the task failed. idToken can still be null on a
            // successful account.
            val account = task.getResult(ApiException::class.java)
            val idToken = account.idToken
            Log.d(TAG, "Google 登录成功，idToken=${idToken?.take(50)}...")
            if (idToken != null) {
                performGoogleLogin(idToken)
            } else {
                showToast(getString(R.string.google_login_no_token))
            }
        } catch (e: ApiException) {
            Log.e(TAG, "Google 登录失败", e)
            // Known status codes map to fixed messages; SIGN_IN_CURRENTLY_IN_PROGRESS also shows
            // the device-not-supported text. Any other code is formatted into
            // google_login_error_code, e.g. 10 fills that string's placeholder with 10.
            when (e.statusCode) {
                GoogleSignInStatusCodes.SIGN_IN_FAILED ->
                    showToast(getString(R.string.google_login_failed_retry))
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED ->
                    showToast(getString(R.string.google_login_cancelled_by_user))
                GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS ->
                    showToast(getString(R.string.google_login_device_not_supported))
                else ->
                    showToast(getString(R.string.google_login_error_code, e.statusCode))
            }
        }
    }

    private fun performGoogleLogin(idToken: String) {
        // Sends the idToken to the server on an IO-dispatcher coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            performGoogleLoginRequest(idToken, this@LoginActivity)
        }
    }

    /**
     * Follows the same steps as the WeChat handler, but with googleUserId and provider "google".
     * Parsing sits inside a try, so a body that is not JSON gives the generic Google failure
     * toast.
     */
    fun handleGoogleLoginResponse(responseCode: Int, response: String) {
        if (responseCode in 200..299) {
            try {
                val json = JSONObject(response)
                val code = json.optInt("code")
                if (code == 200) {
                    val data = json.optJSONObject("data")
                    val needBindPhone = data?.optBoolean("needBindPhone") ?: false
                    val token = data?.optString("token") ?: ""
                    val googleUserId = data?.optString("googleUserId") ?: ""
                    if (needBindPhone) {
                        Log.d(TAG, "Google 登录需要绑定手机号")
                        val intent = Intent(this, BindPhoneActivity::class.java)
                        intent.putExtra(BindPhoneActivity.EXTRA_TEMP_TOKEN, token)
                        intent.putExtra(BindPhoneActivity.EXTRA_PROVIDER_USER_ID, googleUserId)
                        intent.putExtra(BindPhoneActivity.EXTRA_PROVIDER, "google")
                        startActivity(intent)
                        finish()
                    } else {
                        val userInfo = data?.optJSONObject("userInfo")
                        val username = userInfo?.optString("username") ?: ""
                        val nickname = userInfo?.optString("name") ?: ""
                        prefs.edit().apply {
                            putBoolean(KEY_IS_LOGGED_IN, true)
                            putString(KEY_USERNAME, username)
                            putString(KEY_NICKNAME, nickname)
                            putString(KEY_TOKEN, token)
                            apply()
                        }
                        showToast(getString(R.string.login_success))
                        navigateToMain()
                    }
                } else {
                    val msg = json.optString("message", getString(R.string.google_login_failed))
                    Log.e(TAG, "Google 登录后端错误: $msg")
                    showToast(msg)
                }
            } catch (e: Exception) {
                Log.e(TAG, "解析 Google 登录响应失败", e)
                showToast(getString(R.string.google_login_failed))
            }
        } else {
            Log.e(TAG, "Google 登录HTTP错误: $responseCode")
            showToast(getString(R.string.google_login_failed))
        }
    }

    /**
     * Only Wi-Fi or cellular transports count. A network with only an Ethernet transport gives
     * false, and so do null capabilities.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
    }

    private fun isXiaomiDevice(): Boolean {
        // Compares both Build fields with both names, ignoring case. Either field matching is
        // enough.
        return Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) ||
                Build.BRAND.equals("Xiaomi", ignoreCase = true) ||
                Build.MANUFACTURER.equals("Redmi", ignoreCase = true) ||
                Build.BRAND.equals("Redmi", ignoreCase = true)
    }

    /**
     * Colours are ARGB. 0x80FFFFFF is half-transparent white for the inactive tab. The literal
     * is Long, so toInt() is required.
     */
    private fun updateTabUI(isPassword: Boolean) {
        // The active tab gets 18 sp bold white text and a visible indicator, and the other tab
        // gets 16 sp normal text. The password field and the code layout swap visibility with the
        // tab.
        if (isPassword) {
            binding.tvTabCode.textSize = 16f
            binding.tvTabCode.setTextColor(0x80FFFFFF.toInt())
            binding.tvTabCode.setTypeface(null, android.graphics.Typeface.NORMAL)
            binding.indicatorCode.visibility = View.GONE
            binding.tvTabPassword.textSize = 18f
            binding.tvTabPassword.setTextColor(android.graphics.Color.WHITE)
            binding.tvTabPassword.setTypeface(null, android.graphics.Typeface.BOLD)
            binding.indicatorPassword.visibility = View.VISIBLE
            binding.tilPassword.visibility = View.VISIBLE
            binding.layoutCode.visibility = View.GONE
        } else {
            binding.tvTabCode.textSize = 18f
            binding.tvTabCode.setTextColor(android.graphics.Color.WHITE)
            binding.tvTabCode.setTypeface(null, android.graphics.Typeface.BOLD)
            binding.indicatorCode.visibility = View.VISIBLE
            binding.tvTabPassword.textSize = 16f
            binding.tvTabPassword.setTextColor(0x80FFFFFF.toInt())
            binding.tvTabPassword.setTypeface(null, android.graphics.Typeface.NORMAL)
            binding.indicatorPassword.visibility = View.GONE
            binding.tilPassword.visibility = View.GONE
            binding.layoutCode.visibility = View.VISIBLE
        }
    }

    /**
     * Returns null for a valid account and a message otherwise. Email is tested first, then 11
     * digits starting with 1 and a second digit of 3-9. For example, "13812345678" is valid.
     * "12812345678" fails the pattern and, being all digits, gets invalid_phone. "abc" gets
     * invalid_account.
     */
    private fun validateAccount(account: String): String? {
        return when {
            account.isEmpty() -> getString(R.string.login_error_empty_account)
            Patterns.EMAIL_ADDRESS.matcher(account).matches() -> null
            account.matches(Regex("^1[3-9]\\d{9}$")) -> null
            account.all { it.isDigit() } -> getString(R.string.login_error_invalid_phone)
            else -> getString(R.string.login_error_invalid_account)
        }
    }

    private fun checkAccountExists(account: String, callback: (Boolean) -> Unit) {
        // The callback receives the server's answer through checkAccountExistsRequest; this method
        // only starts the coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            checkAccountExistsRequest(account, callback, this@LoginActivity)
        }
    }

    /**
     * The button is locked and the countdown started before the request goes out. The public
     * resetGetCodeButton is what unlocks it early.
     */
    fun sendVerificationCode(account: String) {
        binding.btnGetCode.isEnabled = false
        startCountDown()
        CoroutineScope(Dispatchers.IO).launch {
            sendVerificationCodeRequest(account, this@LoginActivity)
        }
    }

    private fun startCountDown() {
        countDownTimer?.cancel()
        // Runs for 60 000 ms in 1 000 ms ticks. Integer division truncates the label, so 59 980 ms
        // left shows "59s". Any earlier timer is cancelled first, so only one drives the button.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                binding.btnGetCode.text = "${seconds}s"
            }
            override fun onFinish() { resetGetCodeButton() }
        }.start()
    }

    /**
     * Cancelling first stops a running timer from overwriting the restored label on its next tick
     * or finish.
     */
    fun resetGetCodeButton() {
        countDownTimer?.cancel()
        binding.btnGetCode.isEnabled = true
        binding.btnGetCode.text = getString(R.string.get_verification_code)
    }

    private fun performLoginByCode(account: String, code: String) {
        // The progress bar and the locked login button stay this way until handleLoginResponse
        // resets them.
        binding.progressBar.visibility = View.VISIBLE
        binding.btnLogin.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            performLoginByCodeRequest(account, code, this@LoginActivity)
        }
    }

    private fun performLoginByPassword(account: String, password: String) {
        binding.progressBar.visibility = View.VISIBLE
        binding.btnLogin.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            loginByPasswordRequest(account, password)
        }
    }

    /**
     * The UI is reset before any branch, so every outcome unlocks login. "data" can be an object
     * holding token and nickname, or a plain token string. {"data":"abc"} stores token abc with
     * the account as nickname. A data object without a nickname stores "", because optString never
     * returns null.
     */
    fun handleLoginResponse(responseCode: Int, response: String, account: String) {
        binding.progressBar.visibility = View.GONE
        binding.btnLogin.isEnabled = true
        if (responseCode in 200..299) {
            val json = JSONObject(response)
            val code = json.optInt("code")
            if (code == 200) {
                val dataObj = json.optJSONObject("data")
                var token: String? = null
                var nickname: String? = null
                if (dataObj != null) {
                    token = dataObj.optString("token")
                    nickname = dataObj.optString("nickname")
                } else {
                    token = json.optString("data")
                }
                // An empty token means a 200 reply without a usable token, so the token error is
                // shown and nothing is stored.
                if (token != null && token.isNotEmpty()) {
                    prefs.edit().apply {
                        putBoolean(KEY_IS_LOGGED_IN, true)
                        putString(KEY_USERNAME, account)
                        putString(KEY_NICKNAME, nickname ?: account)
                        putString(KEY_TOKEN, token)
                        apply()
                    }
                    showToast(getString(R.string.login_success))
                    navigateToMain()
                } else {
                    showToast(getString(R.string.login_error_token))
                }
            } else {
                val serverMessage = json.optString("message", getString(R.string.login_error_auth))
                // Known server phrases are swapped for localized strings before display.
                val localizedMessage = localizeErrorMessage(serverMessage)
                showToast(localizedMessage)
            }
        } else {
            showToast(getString(R.string.login_error_auth))
        }
    }

    /**
     * Matching is by substring on four fixed server phrases, checked in order. Any other message
     * is returned unchanged.
     */
    private fun localizeErrorMessage(serverMessage: String): String {
        return when {
            serverMessage.contains("账号不存在") -> getString(R.string.account_not_exist)
            serverMessage.contains("密码错误") -> getString(R.string.password_error)
            serverMessage.contains("验证码错误") -> getString(R.string.code_error)
            serverMessage.contains("验证码已过期") -> getString(R.string.code_expired)
            else -> serverMessage
        }
    }

    private fun showLanguageDialog() {
        val languages = arrayOf(getString(R.string.chinese), getString(R.string.english))
        val currentLang = LocaleManager.getCurrentLanguage(this)
        // Index 0 is Chinese and 1 is English, matching the order of the languages array.
        val checkedItem = if (currentLang == "zh") 0 else 1

        AlertDialog.Builder(this)
            .setTitle(R.string.select_language)
            .setSingleChoiceItems(languages, checkedItem) { _, which ->
                val newLang = if (which == 0) "zh" else "en"
                // Picking the current language does nothing and leaves the dialog open. A
                // different choice saves it and recreates the activity, which applies it through
                // attachBaseContext.
                if (newLang != currentLang) {
                    LocaleManager.setLanguage(this, newLang)
                    recreate()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showRegisterDialog() {
        // Inflated with no parent. All of the dialog's controls come from this view, not from
        // binding.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_register, null)
        val etAccount = dialogView.findViewById<EditText>(R.id.etAccount)
        val etName = dialogView.findViewById<EditText>(R.id.etName)
        val etPassword = dialogView.findViewById<EditText>(R.id.etPassword)
        val etCode = dialogView.findViewById<EditText>(R.id.etCode)
        val btnGetCode = dialogView.findViewById<Button>(R.id.btnGetCode)
        val btnConfirmRegister = dialogView.findViewById<Button>(R.id.btnConfirmRegister)
        val btnCancelRegister = dialogView.findViewById<Button>(R.id.btnCancelRegister)
        val cbAgree = dialogView.findViewById<CheckBox>(R.id.cbAgree)
        val tvAgreementText = dialogView.findViewById<TextView>(R.id.tvAgreementText)

        val agreePrefix = getString(R.string.agree_prefix)
        val userAgreement = getString(R.string.user_agreement)
        val and = getString(R.string.and)
        val privacyPolicy = getString(R.string.privacy_policy)

        // The span ranges come from indexOf on the assembled sentence, which joins the four parts
        // with single spaces.
        val fullText = "$agreePrefix $userAgreement $and $privacyPolicy"
        val spannable = SpannableStringBuilder(fullText)
        val userStart = fullText.indexOf(userAgreement)
        val userEnd = userStart + userAgreement.length
        val privacyStart = fullText.indexOf(privacyPolicy)
        val privacyEnd = privacyStart + privacyPolicy.length

        // Each span opens its own title and content, drawn in the primary colour without
        // underline.
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val title = getString(R.string.user_agreement_title)
                val content = getString(R.string.user_agreement_content)
                showAgreementDialog(title, content)
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@LoginActivity, R.color.primary)
                ds.isUnderlineText = false
            }
        }, userStart, userEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val title = getString(R.string.privacy_policy_title)
                val content = getString(R.string.privacy_policy_content)
                showAgreementDialog(title, content)
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@LoginActivity, R.color.primary)
                ds.isUnderlineText = false
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        tvAgreementText.text = spannable
        // LinkMovementMethod is what makes the ClickableSpans react to taps.
        tvAgreementText.movementMethod = LinkMovementMethod.getInstance()

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.register_title))
            .setView(dialogView)
            .create()

        // The dialog ignores outside taps and back presses, so it closes only through its buttons
        // or code that dismisses it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        // Captured by the listeners below. Each code send replaces it with the newly started
        // timer.
        var timer: CountDownTimer? = null

        btnGetCode.setOnClickListener {
            val account = etAccount.text.toString().trim()
            if (account.isEmpty()) {
                showToast(getString(R.string.login_error_empty_account))
                return@setOnClickListener
            }
            val validationError = validateAccount(account)
            if (validationError != null) {
                showToast(validationError)
                return@setOnClickListener
            }
            // The reverse of the login check: a code is sent only when the account is not yet
            // registered.
            checkAccountExists(account) { exists ->
                if (exists) {
                    showToast(getString(R.string.account_already_registered))
                    return@checkAccountExists
                }
                // Keeping the returned timer lets the cancel button and the dismiss listener stop
                // the latest countdown.
                timer = sendRegisterVerificationCode(account, btnGetCode, timer)
            }
        }

        // Checks run in order: request in progress, agreement ticked, all four fields filled,
        // account format, password of at least 6 characters, and a six-digit code. The first
        // failure shows its toast and stops.
        btnConfirmRegister.setOnClickListener {
            if (isRegistering) {
                showToast(getString(R.string.operation_in_progress))
                return@setOnClickListener
            }
            val account = etAccount.text.toString().trim()
            val name = etName.text.toString().trim()
            val password = etPassword.text.toString().trim()
            val code = etCode.text.toString().trim()
            if (!cbAgree.isChecked) {
                showToast(getString(R.string.agree_required))
                return@setOnClickListener
            }
            if (account.isEmpty() || name.isEmpty() || password.isEmpty() || code.isEmpty()) {
                showToast(getString(R.string.register_fill_all_fields))
                return@setOnClickListener
            }
            val validationError = validateAccount(account)
            if (validationError != null) {
                showToast(validationError)
                return@setOnClickListener
            }
            if (password.length < 6) {
                showToast(getString(R.string.register_password_short))
                return@setOnClickListener
            }
            if (code.length != 6 || !code.all { it.isDigit() }) {
                showToast(getString(R.string.login_error_invalid_code))
                return@setOnClickListener
            }
            performRegister(account, name, password, code, dialog, etAccount)
        }

        btnCancelRegister.setOnClickListener {
            // The timer is cancelled before dismissing. The dismiss listener cancels it again,
            // which has no further effect.
            timer?.cancel()
            dialog.dismiss()
        }

        // Stops the countdown on any dismissal, including ones that do not go through the cancel
        // button.
        dialog.setOnDismissListener {
            timer?.cancel()
        }

        dialog.show()
    }

    private fun showAgreementDialog(title: String, content: String) {
        // The ScrollView lets long agreement text scroll inside the dialog.
        val scrollView = ScrollView(this)
        val textView = TextView(this)
        textView.text = content
        textView.setTextColor(textView.resources.getColor(android.R.color.black))
        textView.textSize = 14f
        // Padding is in raw pixels, not dp.
        textView.setPadding(40, 40, 40, 40)
        scrollView.addView(textView)

        val agreementDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(scrollView)
            .setPositiveButton(R.string.close, null)
            .create()
        agreementDialog.show()

        // setLayout runs after show(). The height is 80% of the screen, so a 2400 px tall display
        // gives a 1920 px dialog.
        val height = (resources.displayMetrics.heightPixels * 0.8).toInt()
        agreementDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }

    /**
     * The button is locked and a 60 s countdown started before the request. The running timer goes
     * to the request together with the button, and back to the dialog, which cancels it on closing.
     */
    fun sendRegisterVerificationCode(account: String, btnGetCode: Button, timer: CountDownTimer?): CountDownTimer {
        // This countdown updates the dialog's own button, independent of the main screen's
        // countdownTimer.
        btnGetCode.isEnabled = false
        val newTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                btnGetCode.text = "${millisUntilFinished / 1000}s"
            }
            override fun onFinish() {
                btnGetCode.isEnabled = true
                btnGetCode.text = getString(R.string.get_verification_code)
            }
        }.start()
        CoroutineScope(Dispatchers.IO).launch {
            // The request receives the button and the running timer, so it can act on both.
            sendRegisterVerificationCodeRequest(account, this@LoginActivity, btnGetCode, newTimer)
        }
        return newTimer
    }

    private fun performRegister(
        account: String,
        name: String,
        password: String,
        code: String,
        dialog: AlertDialog,
        etAccount: EditText
    ) {
        // The flag and the disabled confirm button block a second submit. The main screen's
        // progress bar is shown as well.
        isRegistering = true
        dialog.findViewById<Button>(R.id.btnConfirmRegister)?.isEnabled = false
        binding.progressBar.visibility = View.VISIBLE
        CoroutineScope(Dispatchers.IO).launch {
            // The dialog and the account field go to the request along with the form values.
            performRegisterRequest(account, code, name, password, this@LoginActivity, dialog, etAccount)
        }
    }

    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the back stack, so pressing Back in MainActivity does
        // not return here. finish() also ends this activity directly.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Stops the main countdown, the current toast, any pending Google timeout and the progress
     * dialog. After the early redirect in onCreate these are all null or empty, so the calls have
     * no effect.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
        currentToast?.cancel()
        googleLoginTimeoutHandler.removeCallbacksAndMessages(null)
        googleLoginProgressDialog?.dismiss()
    }
}
