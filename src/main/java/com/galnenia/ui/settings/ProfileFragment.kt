/*
 * Drives the settings and profile screen. When the view is created it fills in the nickname,
 * language, app version and glasses name, and wires each row to a dialog or a navigation action.
 * The update flow runs in order through checkForUpdate, showUpdateDialog, startDownload and
 * showInstallConfirmDialog. These steps share the updateDialog field, which is cleared when the
 * dialog is cancelled or the view is destroyed. Logout wipes the stored login data, disconnects
 * the glasses, clears the device data and restarts at the login screen in a fresh task.
 */
package com.galnenia.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.calterio.ble.GDBleSdk
import com.galnenia.LoginActivity
import com.galnenia.R
import com.galnenia.databinding.FragmentSettingsBinding
import com.galnenia.ui.widget.UpdateDialog
import com.galnenia.utils.DeviceManager
import com.galnenia.utils.LocaleManager
import com.galnenia.utils.UpdateManager
import com.galnenia.utils.VersionInfo
import java.io.File

class ProfileFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * This accessor asserts non-null, so it is usable only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    private val tag = "ProfileFragment"
    /**
     * Holds the open update dialog so that download callbacks can reach it. It is null when no
     * dialog is shown, after onCancel, or after onDestroyView.
     */
    private var updateDialog: UpdateDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始化显示
        updateLanguageDisplay()
        updateVersionDisplay()
        setUserTitle()
        updateGlassesName()

        // 语言选择
        binding.layoutLanguage.setOnClickListener {
            showLanguageDialog()
        }

        // 隐私政策 - 跳转到Fragment
        binding.layoutPrivacy.setOnClickListener {
            navigateToPrivacyPolicy()
        }

        // 用户协议
        binding.layoutUserAgreement.setOnClickListener {
            navigateToUserAgreement()
        }

        // 产品使用教程 - 跳转到Fragment
        binding.layoutTutorial.setOnClickListener {
            navigateToTutorial()
        }

        // 软件升级/检测更新
        binding.layoutSoftwareUpdate.setOnClickListener {
            checkForUpdate()
        }

        // 退出登录
        binding.btnLogout.setOnClickListener {
            logout()
        }
    }

    /**
     * On first display this runs after onViewCreated, so the name and version are set twice.
     * Language needs no refresh here because changing it recreates the activity, which rebuilds
     * the view.
     */
    override fun onResume() {
        super.onResume()
        // 每次回到页面时更新眼镜名称和版本
        updateGlassesName()
        updateVersionDisplay()
    }

    /**
     * 更新应用版本显示（从PackageInfo读取真实版本号）
     */
    private fun updateVersionDisplay() {
        // A failed package lookup and a null versionName both fall back to 1.0.0, so the labels
        // are never empty.
        val versionName = try {
            val packageInfo = requireContext().packageManager.getPackageInfo(
                requireContext().packageName, 0
            )
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            Log.e(tag, "获取版本号失败", e)
            "1.0.0"
        }

        // For example, versionName 2.3.1 becomes V2.3.1 in both labels below.
        val versionDisplay = "V$versionName"
        Log.d(tag, "当前应用版本: $versionDisplay")

        // 软件升级处显示当前版本号
        binding.tvSoftwareVersion.text = versionDisplay

        // App标题下方的版本号
        binding.tvAppVersion.text = versionDisplay
    }

    /**
     * 设置用户标题（从登录数据读取昵称）
     */
    private fun setUserTitle() {
        // This is the same store that logout() clears. A missing, null or empty nickname shows the
        // default settings title instead.
        val prefs = requireContext().getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        val nickname = prefs.getString("nickname", "")
        if (!nickname.isNullOrEmpty()) {
            binding.tvTitle.text = nickname
        } else {
            binding.tvTitle.text = getString(R.string.settings_title)
        }
    }

    /**
     * 更新眼镜名称显示
     */
    private fun updateGlassesName() {
        // The DeviceManager name is used only while the BLE SDK reports a connection. Otherwise
        // the not-connected label is shown, whatever DeviceManager holds.
        val glassesName = if (GDBleSdk.isConnected()) {
            DeviceManager.getDeviceName()
        } else {
            getString(R.string.not_connected)
        }
        binding.tvGlassesNameValue.text = glassesName
    }

    /**
     * 更新语言显示
     */
    private fun updateLanguageDisplay() {
        val currentLang = LocaleManager.getCurrentLanguage(requireContext())
        // Only zh and en have their own labels, and any other code, such as fr, is shown as the
        // Chinese label.
        val langName = when (currentLang) {
            "zh" -> "中文"
            "en" -> "English"
            else -> "中文"
        }
        binding.tvLanguageValue.text = langName
    }

    /**
     * 显示语言选择对话框
     */
    private fun showLanguageDialog() {
        val languages = arrayOf("中文", "English")
        val currentLang = LocaleManager.getCurrentLanguage(requireContext())
        // Index 0 is Chinese and index 1 is English, matching the languages array, so any current
        // code other than zh preselects English.
        val checkedItem = if (currentLang == "zh") 0 else 1

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_language)
            .setSingleChoiceItems(languages, checkedItem) { dialog, which ->
                val newLang = if (which == 0) "zh" else "en"
                // Picking the language already in use does nothing and leaves the dialog open. A
                // different choice is saved before recreate(), so the new setting is in place when
                // the activity is rebuilt.
                if (newLang != currentLang) {
                    LocaleManager.setLanguage(requireContext(), newLang)
                    // 重启Activity应用新语言
                    requireActivity().recreate()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * 跳转到隐私政策Fragment
     */
    private fun navigateToPrivacyPolicy() {
        // This navigates by destination id, while the user agreement below uses a named action.
        // Both ids must exist in the navigation graph.
        findNavController().navigate(R.id.privacyPolicyFragment)
    }

    /**
     * 跳转到用户协议Fragment
     */
    private fun navigateToUserAgreement() {
        findNavController().navigate(R.id.action_settingsFragment_to_userAgreementFragment)
    }

    /**
     * 跳转到教程Fragment
     */
    private fun navigateToTutorial() {
        findNavController().navigate(R.id.tutorialFragment)
    }

    /**
     * 检测更新
     */
    private fun checkForUpdate() {
        // 获取当前版本号
        val currentVersionCode = try {
            // The integer versionCode, not versionName, is passed to the update check. If the
            // lookup fails, 1 is used instead.
            val packageInfo = requireContext().packageManager.getPackageInfo(
                requireContext().packageName,
                0
            )
            packageInfo.versionCode
        } catch (e: Exception) {
            1
        }

        // The callback calls requireContext(), so a result that arrives after the fragment has
        // been detached is dropped.
        UpdateManager.checkUpdate(requireContext(), currentVersionCode) { hasUpdate, versionInfo ->
            if (!isAdded) return@checkUpdate
            // The dialog opens only when the flag is true and the info is non-null. Any other
            // combination shows the no-update toast.
            if (hasUpdate && versionInfo != null) {
                showUpdateDialog(versionInfo)
            } else {
                Toast.makeText(requireContext(), R.string.no_update_available, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * 显示更新对话框
     */
    private fun showUpdateDialog(versionInfo: VersionInfo) {
        // 如果已有对话框在显示，先关闭
        updateDialog?.dismiss()

        // The dismiss just above keeps at most one update dialog referenced. onCancel nulls the
        // field, so later download callbacks skip their dialog calls through the safe-call
        // operator.
        updateDialog = UpdateDialog.show(
            context = requireContext(),
            versionInfo = versionInfo,
            onUpdate = {
                // 点击立即下载
                startDownload(versionInfo)
            },
            onCancel = {
                // 对话框关闭时清理引用
                updateDialog = null
            }
        )
    }

    /**
     * 开始下载APK
     */
    private fun startDownload(versionInfo: VersionInfo) {
        // 检查下载管理器中是否正在下载
        if (UpdateManager.isDownloading()) {
            // The method returns before touching the dialog, so a download that is already running
            // is not started again and the dialog state is left unchanged.
            Toast.makeText(requireContext(), R.string.downloading_in_progress, Toast.LENGTH_SHORT).show()
            return
        }

        // The dialog is put into its downloading state before the download starts, so both failure
        // paths below reset it with onDownloadFailed.
        updateDialog?.setDownloadingState(true)

        // The dialog calls in these callbacks are safe calls, so if the dialog has closed only
        // those calls are skipped. onComplete still opens the install prompt, and onFailed still
        // shows its toast.
        val started = UpdateManager.startDownload(
            context = requireContext(),
            versionInfo = versionInfo,
            onProgress = { progress ->
                updateDialog?.updateProgress(progress)
            },
            onComplete = { file ->
                updateDialog?.onDownloadComplete()
                showInstallConfirmDialog(file)
            },
            onFailed = { error ->
                updateDialog?.onDownloadFailed()
                Toast.makeText(requireContext(), getString(R.string.download_failed_message, error), Toast.LENGTH_LONG).show()
            }
        )

        // A false return would otherwise leave the dialog stuck in its downloading state, so it is
        // marked as failed here.
        if (!started) {
            updateDialog?.onDownloadFailed()
        }
    }

    /**
     * 显示安装确认对话框
     */
    private fun showInstallConfirmDialog(file: File) {
        // Installation happens only on explicit confirmation. Choosing later just closes this
        // prompt.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.download_complete)
            .setMessage(R.string.install_prompt)
            .setPositiveButton(R.string.install) { _, _ ->
                val installed = UpdateManager.installApk(requireContext(), file)
                // A false result from installApk only produces a toast, and the downloaded file is
                // kept.
                if (!installed) {
                    Toast.makeText(requireContext(), R.string.install_failed, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    /**
     * 退出登录
     * 同时清除设备数据并断开眼镜连接
     */
    private fun logout() {
        // Confirming clears every key in login_prefs, not just the nickname. It then disconnects
        // the glasses and clears the device data before starting LoginActivity.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.logout_title)
            .setMessage(R.string.logout_confirm)
            .setPositiveButton(R.string.confirm) { _, _ ->
                // 清除登录状态
                val prefs = requireContext().getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                prefs.edit().clear().apply()

                // 断开眼镜连接并清除设备数据
                GDBleSdk.disconnect("user logout")
                DeviceManager.clear()

                // 跳转到登录页面
                val intent = Intent(requireContext(), LoginActivity::class.java)
                // NEW_TASK together with CLEAR_TASK removes every existing activity in the task,
                // so pressing back on the login screen cannot return here.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                requireActivity().finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 关闭并清理对话框引用
        updateDialog?.dismiss()
        // The dialog is dismissed and released before the binding is cleared, so it cannot outlive
        // the view, and later download callbacks find updateDialog null.
        updateDialog = null
        _binding = null
    }
}
