/*
 * Shows the settings screen: the current language and app version, navigation to other screens,
 * and the in-app update flow. Tapping the update row does one of two things. If UpdateManager
 * reports a download in progress, it reopens the progress dialog. Otherwise it checks for a newer
 * version code, and a positive result opens an UpdateDialog whose update action starts the
 * download. Download callbacks are posted to a main-thread handler, which updates that dialog and
 * then offers an install prompt. The binding, the single updateDialog reference and the handler
 * are shared by these steps and cleared in onDestroyView.
 */
package com.galnenia.ui.settings

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.galnenia.MainActivity
import com.galnenia.R
import com.galnenia.databinding.FragmentSettingsBinding
import com.galnenia.ui.widget.UpdateDialog
import com.galnenia.utils.LocaleManager
import com.galnenia.utils.UpdateManager
import com.galnenia.utils.VersionInfo
import java.io.File

class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if read while _binding is null, so it is valid only between onCreateView and
     * onDestroyView.
     */
    private val binding get() = _binding!!

    /**
     * At most one update dialog is tracked at a time; every close path sets this back to null so a
     * later check can open a new one.
     */
    private var updateDialog: UpdateDialog? = null
    /**
     * Bound to the main looper so download callbacks, whatever thread they arrive on, update the
     * dialog on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private fun getCurrentVersionName(): String {
        return try {
            val packageInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
            // Falls back to "1.0.0" both when the name is null and when the package lookup throws.
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    private fun getCurrentVersionCode(): Int {
        return try {
            val packageInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
            // toInt keeps only the low 32 bits of the long version code; on failure 1 is reported,
            // which makes almost any server version look newer.
            packageInfo.longVersionCode.toInt()
        } catch (e: Exception) {
            1
        }
    }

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

        // Both labels are filled before any listener can fire, so the rows never show stale layout
        // defaults.
        updateLanguageDisplay()
        updateAppVersion()

        binding.btnBack.setOnClickListener {
            findNavController().navigateUp()
        }

        binding.layoutLanguage.setOnClickListener {
            showLanguageDialog()
        }

        binding.layoutPrivacy.setOnClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_privacyPolicyFragment)
        }

        binding.layoutTutorial.setOnClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_tutorialFragment)
        }

        binding.layoutSoftwareUpdate.setOnClickListener {
            checkForUpdates()
        }

        binding.layoutGlassesName.setOnClickListener {
            Toast.makeText(requireContext(), getString(R.string.glasses_name) + ": ${binding.tvGlassesNameValue.text}", Toast.LENGTH_SHORT).show()
        }

        binding.layoutSerialNumber.setOnClickListener {
            Toast.makeText(requireContext(), getString(R.string.serial_number) + ": ${binding.tvSerialNumberValue.text}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reading the installed version on resume also overwrites a leftover "checking" label
        // from an unfinished check.
        updateAppVersion()
    }

    private fun checkForUpdates() {
        if (UpdateManager.isDownloading()) {
            val currentInfo = UpdateManager.getCurrentVersionInfo()
            // If a dialog is already showing, nothing new is opened and the method still returns
            // without starting a second check.
            if (currentInfo != null && updateDialog == null) {
                updateDialog = UpdateDialog.show(
                    requireContext(),
                    versionInfo = currentInfo,
                    onUpdate = {
                        Toast.makeText(requireContext(), "正在下载中...", Toast.LENGTH_SHORT).show()
                    },
                    onCancel = {
                        UpdateManager.cancelDownload(requireContext())
                        updateDialog?.dismiss()
                        updateDialog = null
                    }
                )
                // The reopened dialog is put straight into its downloading state, since the
                // download is already running.
                updateDialog?.setDownloadingState(true)
            }
            return
        }

        // This placeholder stays until the callback below replaces it with either the new or the
        // installed version name.
        binding.tvSoftwareVersion.text = getString(R.string.update_checking)

        UpdateManager.checkUpdate(
            context = requireContext(),
            currentVersionCode = getCurrentVersionCode()
        ) { hasUpdate, versionInfo ->
            // The result may arrive after the user has left the screen.
            if (_binding == null) return@checkUpdate
            if (hasUpdate && versionInfo != null) {
                showUpdateDialog(versionInfo)
                // While an update is offered, the row shows the available version rather than the
                // installed one.
                binding.tvSoftwareVersion.text = "V${versionInfo.versionName}"
            } else {
                binding.tvSoftwareVersion.text = "V${getCurrentVersionName()}"
                Toast.makeText(requireContext(), getString(R.string.latest_version), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showUpdateDialog(versionInfo: VersionInfo) {
        updateDialog = UpdateDialog.show(
            context = requireContext(),
            versionInfo = versionInfo,
            onUpdate = {
                startDownload(versionInfo)
            },
            onCancel = {
                UpdateManager.cancelDownload(requireContext())
                updateDialog = null
            }
        )
    }

    private fun startDownload(versionInfo: VersionInfo) {
        // The returned flag only controls the start toast; progress, completion and failure arrive
        // later through the three callbacks.
        val started = UpdateManager.startDownload(
            context = requireContext(),
            versionInfo = versionInfo,
            onProgress = { progress ->
                handler.post {
                    // Safe-call because the dialog may have been cancelled or destroyed before
                    // this posted block runs.
                    updateDialog?.updateProgress(progress)
                }
            },
            onComplete = { apkFile ->
                handler.post {
                    updateDialog?.onDownloadComplete()
                    // The progress dialog is left open underneath the install prompt; it is
                    // dismissed by the prompt's "later" button or by a successful install.
                    showInstallDialog(versionInfo, apkFile)
                }
            },
            onFailed = { error ->
                handler.post {
                    Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
                    updateDialog?.onDownloadFailed()
                    // Dropping the reference lets the next tap on the update row start a fresh
                    // check.
                    updateDialog = null
                }
            }
        )

        if (started) {
            Toast.makeText(requireContext(), getString(R.string.update_start_download, versionInfo.versionName), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showInstallDialog(versionInfo: VersionInfo, apkFile: File) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.update_download_complete))
            .setMessage(getString(R.string.update_install_prompt, versionInfo.versionName))
            .setPositiveButton(getString(R.string.install_now)) { _, _ ->
                installApk(apkFile)
            }
            .setNegativeButton(getString(R.string.later)) { dialog, _ ->
                dialog.dismiss()
                updateDialog?.dismiss()
                updateDialog = null
            }
            .setCancelable(false)
            .show()
    }

    private fun installApk(apkFile: File) {
        // On failure the update dialog is kept and only a toast is shown.
        if (UpdateManager.installApk(requireContext(), apkFile)) {
            updateDialog?.dismiss()
            updateDialog = null
        } else {
            Toast.makeText(requireContext(), getString(R.string.update_install_failed), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showLanguageDialog() {
        val supportedLanguages = LocaleManager.getSupportedLanguages()
        // A map's keys and values iterate in matching order, so index i in both arrays refers to
        // the same language.
        val languageCodes = supportedLanguages.keys.toTypedArray()
        val languageNames = supportedLanguages.values.toTypedArray()

        val currentLanguage = LocaleManager.getCurrentLanguage(requireContext())
        // indexOf gives -1 for a stored code the list does not contain; for example, codes [en,
        // zh] with current "fr" give -1, and the first entry is preselected instead.
        var checkedItem = languageCodes.indexOf(currentLanguage)
        if (checkedItem < 0) {
            checkedItem = 0
        }

        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.language))
            .setSingleChoiceItems(languageNames, checkedItem) { dialog, which ->
                switchLanguage(languageCodes[which], languageNames[which])
                // Choosing an item applies the language at once and closes the dialog; no confirm
                // button is needed.
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.retry)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    private fun switchLanguage(languageCode: String, languageName: String) {
        val success = LocaleManager.setLanguage(requireContext(), languageCode)
        if (success) {
            // The label is updated before the activity restart so the new name is shown even
            // before the restart takes effect.
            binding.tvLanguageValue.text = languageName
            Toast.makeText(requireContext(), getString(R.string.switch_language) + ": $languageName", Toast.LENGTH_SHORT).show()

            (requireActivity() as MainActivity).restart()
        } else {
            // Reached when LocaleManager.setLanguage returns false; the label keeps its previous
            // value.
            Toast.makeText(requireContext(), getString(R.string.current_language), Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateLanguageDisplay() {
        val currentLanguage = LocaleManager.getCurrentLanguage(requireContext())
        val displayName = LocaleManager.getLanguageDisplayName(currentLanguage)
        binding.tvLanguageValue.text = displayName
    }

    private fun updateAppVersion() {
        binding.tvSoftwareVersion.text = "V${getCurrentVersionName()}"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A null token removes every pending post, so queued progress or completion blocks cannot
        // touch the dialog or views after this point.
        handler.removeCallbacksAndMessages(null)
        updateDialog?.dismiss()
        updateDialog = null
        // Cleared last, after the dialog is dismissed, so any view access from here on fails fast
        // through the binding getter.
        _binding = null
    }
}
