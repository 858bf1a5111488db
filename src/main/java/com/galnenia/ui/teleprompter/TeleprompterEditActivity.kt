/*
 * Edits or views a teleprompter entry, writes it as a text file named after its title, and sends
 * that file to the glasses through GDBleSdk. Starting extras choose new versus edit mode and
 * optional read-only mode. Save checks the title, then the content, then the glasses connection,
 * and only then uploads. After the upload call it returns the id, title and content to the caller
 * and finishes. UI text follows the language chosen through LocaleManager.
 */
package com.galnenia.ui.teleprompter

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.calterio.ble.GDBleSdk
import com.galnenia.R
import com.galnenia.databinding.ActivityTeleprompterEditBinding
import com.galnenia.utils.LocaleManager
import java.io.File

/**
 * 提词器编辑页面
 * <p>
 * regs:
 * 1. 支持新建或编辑模式并可仅读查看
 * 2. 在缓存目录生成同名 .txt 文件并上传至眼镜
 * 3. 表单校验 + 上传前设备连接校验
 * 4. 中英文双语界面切换
 * </p>
 */
class TeleprompterEditActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ITEM_ID = "item_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CONTENT = "content"
        const val EXTRA_READ_ONLY = "read_only"
    }

    private lateinit var binding: ActivityTeleprompterEditBinding
    private val TELEPROMPTER_PKG = "com.calterio.teleprompter"
    private val tag = "TeleprompterEdit"

    private var itemId: Long? = null
    private var isReadOnly = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // 应用语言设置
        applyLanguage()

        // applyLanguage has already run at this point, so the updated locale is in place before
        // the layout is inflated and strings are resolved.
        super.onCreate(savedInstanceState)
        binding = ActivityTeleprompterEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The -1 default is a sentinel: a missing id becomes null, which means new-item mode.
        itemId = intent.getLongExtra(EXTRA_ITEM_ID, -1).takeIf { it != -1L }
        isReadOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, false)
        binding.etTitle.setText(intent.getStringExtra(EXTRA_TITLE))
        binding.etContent.setText(intent.getStringExtra(EXTRA_CONTENT))

        // 设置界面文字
        binding.etTitle.hint = getString(R.string.teleprompter_title_hint)
        binding.etContent.hint = getString(R.string.teleprompter_content_hint)
        binding.btnSave.text = getString(R.string.teleprompter_save)
        binding.btnCancel.text = getString(R.string.cancel)

        // The header reads "edit" only when a real item id was passed in.
        binding.tvTitle.text = if (itemId != null) {
            getString(R.string.teleprompter_edit)
        } else {
            getString(R.string.teleprompter_new)
        }

        // 只读模式
        if (isReadOnly) {
            // In read-only mode the fields are disabled and Save and Cancel are hidden, so only
            // the back button leaves the screen.
            binding.etTitle.isEnabled = false
            binding.etContent.isEnabled = false
            binding.btnSave.visibility = View.GONE
            binding.btnCancel.visibility = View.GONE
        }

        binding.btnBack.setOnClickListener {
            finish()
        }

        // Each check that fails shows a toast and returns early. An empty title stops the save
        // before content or connection are checked.
        binding.btnSave.setOnClickListener {
            val title = binding.etTitle.text.toString().trim()
            val content = binding.etContent.text.toString().trim()

            // 验证输入
            if (title.isEmpty()) {
                Toast.makeText(this,
                    if (isEnglish()) "Title cannot be empty" else "标题不能为空",
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (content.isEmpty()) {
                Toast.makeText(this,
                    if (isEnglish()) "Content cannot be empty" else "内容不能为空",
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 检查连接状态
            if (!GDBleSdk.isConnected()) {
                Toast.makeText(this,
                    if (isEnglish()) "Please connect glasses first" else "请先连接眼镜",
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            performUpload(title, content)
        }

        binding.btnCancel.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * 生成同名文件并通过SDK发送
     * <p>
     * regs:
     * 1. 在禁用按钮与显示状态的前提下执行上传
     * 2. 创建 .txt 临时文件后调用 GDBleSdk.sendFile 发送
     * 3. 返回编辑后的数据
     * </p>
     */
    private fun performUpload(title: String, content: String) {
        // Disabling Save blocks repeat taps during the upload. The failure branch below turns it
        // back on and restores its label.
        binding.btnSave.isEnabled = false
        binding.btnSave.text = if (isEnglish()) "Uploading..." else "上传中..."

        val tempFile = createTempFile(title, content)
        if (tempFile == null) {
            Toast.makeText(this, "创建临时文件失败", Toast.LENGTH_SHORT).show()
            binding.btnSave.isEnabled = true
            binding.btnSave.text = if (isEnglish()) "Save" else "保存"
            return
        }

        // 发送文件
        GDBleSdk.sendFile(tempFile, TELEPROMPTER_PKG)

        Toast.makeText(this, if (isEnglish()) "Upload started" else "开始上传", Toast.LENGTH_SHORT).show()

        // 返回数据
        val resultIntent = Intent().apply {
            // A new item gets the current epoch milliseconds as its id, while an edited item keeps
            // its original id.
            putExtra(EXTRA_ITEM_ID, itemId ?: System.currentTimeMillis())
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_CONTENT, content)
        }
        // The result is set and the activity finishes right after the sendFile call; this code
        // waits for no completion callback.
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Writes the content to cacheDir/<package>/<title>.txt, replacing any earlier file with the
     * same title. Returns null on failure, which performUpload treats as an error.
     */
    private fun createTempFile(title: String, content: String): File? {
        return try {
            // 构建存放目录
            val baseDir = File(cacheDir, TELEPROMPTER_PKG)
            baseDir.mkdirs()

            // 生成同名txt文件（标题即为文件名），不能落到目录之外
            val fileName = "$title.txt"
            val file = File(baseDir, fileName)
            // The file must resolve directly inside baseDir. A title such as "a/b" resolves into a
            // subdirectory, so the method returns null and nothing is written.
            if (file.canonicalFile.parentFile != baseDir.canonicalFile) return null
            file.writeText(content)

            file
        } catch (e: Exception) {
            Log.e(tag, "创建临时文件失败", e)
            null
        }
    }

    /**
     * 应用语言设置
     */
    private fun applyLanguage() {
        // Failures are logged only, so the activity keeps the system language.
        try {
            val languageCode = LocaleManager.getCurrentLanguage(this)
            val locale = LocaleManager.getLocale(languageCode)
            val config = Configuration(resources.configuration)
            config.setLocale(locale)
            // updateConfiguration is deprecated but still changes this activity's resources in
            // place.
            @Suppress("DEPRECATION")
            resources.updateConfiguration(config, resources.displayMetrics)
        } catch (e: Exception) {
            Log.e(tag, "Error applying language", e)
        }
    }

    /**
     * 判断当前语言是否为英文
     */
    private fun isEnglish(): Boolean {
        // Only the primary locale is checked, and any English region (en-US, en-GB) counts as
        // English.
        val locale = resources.configuration.locales[0]
        return locale.language == "en"
    }
}
