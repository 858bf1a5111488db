/*
 * Shows an available update's details in a dialog 90% of the screen wide and lets the caller drive
 * it through a download. onCreate sets the layout, binds the views, fills them from VersionInfo
 * and then wires the listeners, in that order, because the later steps read the lateinit views.
 * The caller then reports progress through setDownloadingState, updateProgress, onDownloadComplete
 * or onDownloadFailed. These show or hide the progress area and change the update button's text
 * and enabled state. A forced update hides the cancel button and turns off back-press and
 * outside-tap cancelling.
 */
package com.galnenia.ui.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.galnenia.R
import com.galnenia.utils.VersionInfo

/**
 * 更新对话框
 */
class UpdateDialog(
    context: Context,
    private val versionInfo: VersionInfo,
    private val onUpdate: () -> Unit,
    private val onCancel: () -> Unit
) : Dialog(context, R.style.UpdateDialogTheme) {

    private lateinit var tvTitle: TextView
    private lateinit var tvVersion: TextView
    private lateinit var tvReleaseDate: TextView
    private lateinit var tvReleaseNotes: TextView
    private lateinit var tvFileSize: TextView
    private lateinit var btnUpdate: MaterialButton
    private lateinit var btnCancel: MaterialButton
    private lateinit var progressContainer: View
    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgress: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_update)

        // 设置对话框宽度
        window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.9).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Clears the window's default background so only the layout's own drawing is visible.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        initViews()
        initData()
        initListeners()
    }

    /**
     * Must run before initData and initListeners. Any public progress method called before
     * onCreate would hit an uninitialized lateinit view.
     */
    private fun initViews() {
        tvTitle = findViewById(R.id.tvTitle)
        tvVersion = findViewById(R.id.tvVersion)
        tvReleaseDate = findViewById(R.id.tvReleaseDate)
        tvReleaseNotes = findViewById(R.id.tvReleaseNotes)
        tvFileSize = findViewById(R.id.tvFileSize)
        btnUpdate = findViewById(R.id.btnUpdate)
        btnCancel = findViewById(R.id.btnCancel)
        progressContainer = findViewById(R.id.progressContainer)
        progressBar = findViewById(R.id.progressBar)
        tvProgress = findViewById(R.id.tvProgress)
    }

    private fun initData() {
        // 设置标题
        tvTitle.text = if (versionInfo.isForceUpdate) {
            context.getString(R.string.update_title_force)
        } else {
            context.getString(R.string.update_title)
        }

        // 设置版本信息
        tvVersion.text = context.getString(R.string.update_version, versionInfo.versionName)

        // 设置发布日期
        tvReleaseDate.text = context.getString(R.string.update_release_date, versionInfo.releaseDate)

        // 设置更新日志
        tvReleaseNotes.text = versionInfo.releaseNotes

        // 设置文件大小
        val fileSizeStr = when {
            // Integer division truncates, so 1,572,864 bytes shows as 1MB and anything under 1024
            // bytes shows as 0KB.
            versionInfo.fileSize < 1024 * 1024 -> "${versionInfo.fileSize / 1024}KB"
            versionInfo.fileSize < 1024 * 1024 * 1024 -> "${versionInfo.fileSize / (1024 * 1024)}MB"
            else -> "${versionInfo.fileSize / (1024 * 1024 * 1024)}GB"
        }
        tvFileSize.text = context.getString(R.string.update_file_size, fileSizeStr)

        // 根据是否强制更新设置取消按钮可见性
        btnCancel.visibility = if (versionInfo.isForceUpdate) View.GONE else View.VISIBLE
    }

    private fun initListeners() {
        // The dialog is not dismissed here, so it stays open to receive progress updates.
        btnUpdate.setOnClickListener {
            onUpdate()
        }

        // dismiss() does not fire the cancel listener, so onCancel runs once per button press.
        btnCancel.setOnClickListener {
            onCancel()
            dismiss()
        }

        // 如果是强制更新，禁止取消
        setCancelable(!versionInfo.isForceUpdate)
        // A back press or outside tap declines the update like the cancel button.
        setCanceledOnTouchOutside(!versionInfo.isForceUpdate)
        // Fires only for back-press or outside-tap cancels, which are disabled when the update is
        // forced.
        setOnCancelListener { onCancel() }
    }

    /**
     * 显示下载进度
     */
    fun setDownloadingState(isDownloading: Boolean) {
        // Passing false changes nothing; the views keep their current state.
        if (isDownloading) {
            progressContainer.visibility = View.VISIBLE
            btnUpdate.isEnabled = false
            btnUpdate.text = context.getString(R.string.update_downloading, 0)
            tvTitle.text = context.getString(R.string.update_downloading_title)
        }
    }

    /**
     * 更新下载进度
     */
    fun updateProgress(progress: Int) {
        // Also shows the progress area and disables the button, so this works even if
        // setDownloadingState was never called. The value goes to the ProgressBar unchanged.
        progressContainer.visibility = View.VISIBLE
        btnUpdate.isEnabled = false
        progressBar.progress = progress
        tvProgress.text = context.getString(R.string.update_downloading, progress)
        btnUpdate.text = context.getString(R.string.update_downloading, progress)
    }

    /**
     * 下载完成
     */
    fun onDownloadComplete() {
        // Re-enabling the button means a click calls onUpdate again, so the same callback serves
        // install here and retry after onDownloadFailed.
        progressContainer.visibility = View.GONE
        btnUpdate.isEnabled = true
        btnUpdate.text = context.getString(R.string.update_install)
        tvTitle.text = context.getString(R.string.update_download_complete)
    }

    /**
     * 下载失败
     */
    fun onDownloadFailed() {
        progressContainer.visibility = View.GONE
        btnUpdate.isEnabled = true
        btnUpdate.text = context.getString(R.string.update_retry)
        tvTitle.text = context.getString(R.string.update_download_failed)
    }

    companion object {
        /**
         * 显示更新对话框的便捷方法
         */
        fun show(
            context: Context,
            versionInfo: VersionInfo,
            onUpdate: () -> Unit,
            onCancel: () -> Unit
        ): UpdateDialog {
            // show() runs onCreate, so the returned dialog's views are already bound and its
            // progress methods can be called right away.
            val dialog = UpdateDialog(context, versionInfo, onUpdate, onCancel)
            dialog.show()
            return dialog
        }
    }
}
