/*
 * Collects a phone number and an SMS code after a third-party sign-in, then links them to that
 * account on the backend. The launching Intent must carry a temporary token, a provider user id
 * and a provider name, and onCreate closes the screen if any of them is blank. The get-code button
 * checks the phone, starts a 60-second countdown and posts the number to send-bind-code. The bind
 * button checks phone and code, then posts them with the token to an endpoint chosen by provider.
 * Both requests run on the IO dispatcher in lifecycleScope and switch to the main thread to touch
 * views; a successful bind saves the returned token and opens MainActivity.
 */
package com.galnenia

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.galnenia.databinding.ActivityBindPhoneBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * 第三方登录后绑定手机号的 Activity
 * 用户输入手机号和验证码，与 Google / 微信 / Apple 账号绑定
 */
class BindPhoneActivity : AppCompatActivity() {

    lateinit var binding: ActivityBindPhoneBinding
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set before the send request starts and cleared in its finally block, so a second tap while a
     * request is in flight returns early from sendBindCode.
     */
    private var isSendingCode = false
    private var tempToken: String? = null
    private var providerUserId: String? = null
    /**
     * Expected to be "google", "wechat" or "apple"; it picks the titles in setupUI and both the
     * JSON keys and the endpoint in bindPhone.
     */
    private var provider: String? = null

    /**
     * Extra keys a caller must use to start this activity; all three values must be non-blank or
     * onCreate finishes at once.
     */
    companion object {
        const val EXTRA_TEMP_TOKEN = "temp_token"
        const val EXTRA_PROVIDER_USER_ID = "provider_user_id"
        const val EXTRA_PROVIDER = "provider"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBindPhoneBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 获取传入参数
        tempToken = intent.getStringExtra(EXTRA_TEMP_TOKEN)
        providerUserId = intent.getStringExtra(EXTRA_PROVIDER_USER_ID)
        provider = intent.getStringExtra(EXTRA_PROVIDER)

        // Checking before setupUI keeps the provider-dependent code from running with missing
        // values, and the return stops listeners from being attached to a closing screen.
        if (tempToken.isNullOrBlank() || providerUserId.isNullOrBlank() || provider.isNullOrBlank()) {
            Toast.makeText(this, "参数错误，请重新登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setupUI()
        setupListeners()
    }

    private fun setupUI() {
        // 根据 provider 设置标题
        when (provider) {
            "google" -> {
                binding.tvTitle.text = getString(R.string.bind_phone_title_google)
                binding.tvSubtitle.text = getString(R.string.bind_phone_subtitle_google)
            }
            "wechat" -> {
                binding.tvTitle.text = getString(R.string.bind_phone_title_wechat)
                binding.tvSubtitle.text = getString(R.string.bind_phone_subtitle_wechat)
            }
            "apple" -> {
                binding.tvTitle.text = getString(R.string.bind_phone_title_apple)
                binding.tvSubtitle.text = getString(R.string.bind_phone_subtitle_apple)
            }
            else -> {
                // Any provider outside the three known names gets the generic title and subtitle.
                binding.tvTitle.text = getString(R.string.bind_phone_title)
                binding.tvSubtitle.text = getString(R.string.bind_phone_subtitle)
            }
        }

        // 设置输入框提示
        binding.etPhone.hint = getString(R.string.phone_hint)
        binding.etCode.hint = getString(R.string.code_hint)
        binding.btnGetCode.text = getString(R.string.get_code)
        binding.btnBind.text = getString(R.string.bind_button)

        // 返回按钮
        binding.btnBack.setOnClickListener {
            finish()
        }
    }

    private fun setupListeners() {
        binding.btnGetCode.setOnClickListener {
            val phone = binding.etPhone.text.toString().trim()
            if (phone.isEmpty()) {
                Toast.makeText(this, getString(R.string.phone_required), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The pattern accepts exactly 11 digits, a 1 followed by 3 to 9: "13812345678" passes,
            // while "12812345678" and the 10-digit "1381234567" fail.
            if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) {
                Toast.makeText(this, getString(R.string.invalid_phone), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            sendBindCode(phone)
        }

        binding.btnBind.setOnClickListener {
            val phone = binding.etPhone.text.toString().trim()
            val code = binding.etCode.text.toString().trim()
            if (phone.isEmpty() || code.isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) {
                Toast.makeText(this, getString(R.string.invalid_phone), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // "123456" passes; "12345" fails on length and "12a456" fails the digit check.
            if (code.length != 6 || !code.all { it.isDigit() }) {
                Toast.makeText(this, getString(R.string.code_6_digits), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            bindPhone(phone, code)
        }
    }

    /**
     * 发送绑定验证码
     */
    private fun sendBindCode(phone: String) {
        if (isSendingCode) return
        isSendingCode = true
        binding.btnGetCode.isEnabled = false
        // The countdown starts before any reply, so the button shows seconds at once; each failure
        // path below calls resetGetCodeButton to stop it and re-enable the button early.
        startCountDown()

        lifecycleScope.launch(Dispatchers.IO) {
            val client = OkHttpClient()
            val json = JSONObject()
            json.put("phone", phone)
            val jsonBody = json.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("https://backend.example/admin/auth/send-bind-code")
                .post(jsonBody)
                .build()

            try {
                val response = client.newCall(request).execute()
                // The body is read on the IO thread before switching to Main; a missing body
                // becomes an empty string, which then fails JSON parsing.
                val responseBody = response.body?.string() ?: ""
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        // A body that is not JSON counts as a failure, like a reply without code 200.
                        val jsonResp = try { JSONObject(responseBody) } catch (e: JSONException) { JSONObject() }
                        // optInt returns 0 when "code" is absent, so such a reply takes the error
                        // branch.
                        val code = jsonResp.optInt("code")
                        if (code == 200) {
                            Toast.makeText(this@BindPhoneActivity, getString(R.string.code_sent), Toast.LENGTH_SHORT).show()
                        } else {
                            // Shows the server's "message" when present, otherwise the local
                            // fallback text.
                            val errorMsg = jsonResp.optString("message", getString(R.string.code_send_failed))
                            Toast.makeText(this@BindPhoneActivity, errorMsg, Toast.LENGTH_SHORT).show()
                            resetGetCodeButton()
                        }
                    } else {
                        Toast.makeText(this@BindPhoneActivity, getString(R.string.code_send_failed), Toast.LENGTH_SHORT).show()
                        resetGetCodeButton()
                    }
                }
            } catch (e: IOException) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@BindPhoneActivity, getString(R.string.login_error_network), Toast.LENGTH_SHORT).show()
                    resetGetCodeButton()
                }
            } finally {
                // Runs after any outcome, so the guard is always cleared; the button's enabled
                // state is left to the countdown or resetGetCodeButton.
                isSendingCode = false
            }
        }
    }

    /**
     * 绑定手机号
     */
    private fun bindPhone(phone: String, code: String) {
        // Disabling the button blocks repeat submissions; each failure branch below re-enables it
        // and hides the progress bar.
        binding.btnBind.isEnabled = false
        binding.progressBar.visibility = android.view.View.VISIBLE

        lifecycleScope.launch(Dispatchers.IO) {
            val client = OkHttpClient()
            // The body holds two provider-specific keys plus phone and code; for "wechat" it is
            // wechatToken, wechatUserId, phone and code, posted to /admin/auth/bind-wechat-phone.
            val json = JSONObject()
            
            // 根据 provider 构建不同的请求体
            when (provider) {
                "google" -> {
                    json.put("googleToken", tempToken)
                    json.put("googleUserId", providerUserId)
                }
                "wechat" -> {
                    json.put("wechatToken", tempToken)
                    json.put("wechatUserId", providerUserId)
                }
                "apple" -> {
                    json.put("appleToken", tempToken)
                    json.put("appleUserId", providerUserId)
                }
                else -> return@launch
            }
            
            json.put("phone", phone)
            json.put("code", code)
            val jsonBody = json.toString().toRequestBody("application/json".toMediaType())
            
            // 根据 provider 构建不同的 API 地址
            val endpoint = when (provider) {
                "google" -> "/admin/auth/bind-google-phone"
                "wechat" -> "/admin/auth/bind-wechat-phone"
                "apple" -> "/admin/auth/bind-apple-phone"
                else -> return@launch
            }
            
            val request = Request.Builder()
                .url("https://backend.example$endpoint")
                .post(jsonBody)
                .build()

            try {
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        val jsonResp = try { JSONObject(responseBody) } catch (e: JSONException) { JSONObject() }
                        // Parsed as in sendBindCode: a non-JSON body or a code other than 200
                        // counts as failure.
                        val code = jsonResp.optInt("code")
                        if (code == 200) {
                            val data = jsonResp.optJSONObject("data")
                            // A missing token gives "" from optString, and a missing data object
                            // gives "" through the elvis; both lead to the bind_failed branch.
                            val token = data?.optString("token") ?: ""
                            val userInfo = data?.optJSONObject("userInfo")
                            val nickname = userInfo?.optString("name") ?: ""
                            if (token.isNotEmpty()) {
                                // 保存登录状态
                                getSharedPreferences("login_prefs", MODE_PRIVATE).edit().apply {
                                    putBoolean("is_logged_in", true)
                                    putString("username", userInfo?.optString("username") ?: "")
                                    putString("nickname", nickname)
                                    putString("token", token)
                                    apply()
                                }
                                Toast.makeText(this@BindPhoneActivity, getString(R.string.bind_success), Toast.LENGTH_SHORT).show()

                                // 跳转到主界面
                                val intent = Intent(this@BindPhoneActivity, MainActivity::class.java)
                                // NEW_TASK with CLEAR_TASK empties the task, so Back from
                                // MainActivity does not return to this screen or the screens
                                // beneath it.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                                finish()
                            } else {
                                Toast.makeText(this@BindPhoneActivity, getString(R.string.bind_failed), Toast.LENGTH_SHORT).show()
                                binding.btnBind.isEnabled = true
                            }
                        } else {
                            val errorMsg = jsonResp.optString("message", getString(R.string.bind_failed))
                            Toast.makeText(this@BindPhoneActivity, errorMsg, Toast.LENGTH_SHORT).show()
                            binding.btnBind.isEnabled = true
                        }
                    } else {
                        Toast.makeText(this@BindPhoneActivity, getString(R.string.bind_failed), Toast.LENGTH_SHORT).show()
                        binding.btnBind.isEnabled = true
                    }
                    // Hides the progress bar after every branch of this block, success included.
                    binding.progressBar.visibility = android.view.View.GONE
                }
            } catch (e: IOException) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@BindPhoneActivity, getString(R.string.login_error_network), Toast.LENGTH_SHORT).show()
                    binding.btnBind.isEnabled = true
                    binding.progressBar.visibility = android.view.View.GONE
                }
            }
        }
    }

    private fun startCountDown() {
        // Cancelling an earlier timer keeps two timers from writing the button text at once.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the fraction, so 42500 ms left shows "42s".
                binding.btnGetCode.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                resetGetCodeButton()
            }
        }.start()
    }

    private fun resetGetCodeButton() {
        // Cancelling here lets a failed send end the countdown early, so onFinish does not fire
        // later.
        countDownTimer?.cancel()
        binding.btnGetCode.isEnabled = true
        binding.btnGetCode.text = getString(R.string.get_code)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further ticks from writing to the binding after the activity is destroyed.
        countDownTimer?.cancel()
    }
}
