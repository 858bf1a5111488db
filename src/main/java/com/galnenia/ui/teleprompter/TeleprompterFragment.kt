/*
 * Shows the teleprompter scripts kept in TeleprompterStorage and keeps them in step with the
 * connected glasses through GDBleSdk. A sync starts in syncFromGlasses, which asks the glasses for
 * their file list and arms a 10-second timeout. The VIEW_FILE reply goes through the listener into
 * handleBleMessage and syncLocalWithRemote, which deletes local items the glasses no longer have
 * and requests downloads; each download then arrives in onFileReceived, where it is stored and the
 * list reloaded. New scripts come back from TeleprompterEditActivity and are uploaded as a temp
 * file, and the ADD_FILE acknowledgement starts another sync. The items list, the isSyncInProgress
 * flag and the isFragmentDestroyed guard are shared by the UI callbacks and the BLE callbacks.
 */
package com.galnenia.ui.teleprompter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.core.os.HandlerCompat
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.calterio.ble.GDBleDevice
import com.calterio.ble.GDBleListener
import com.calterio.ble.GDBleSdk
import com.calterio.ble.protocol.Action
import com.calterio.ble.protocol.BleFile
import com.calterio.ble.protocol.BleMsg
import com.galnenia.MainActivity
import com.galnenia.R
import com.galnenia.databinding.FragmentTeleprompterBinding
import com.galnenia.ui.base.BaseFragment
import com.galnenia.utils.BackendSyncManager
import com.galnenia.utils.TeleprompterItem
import com.galnenia.utils.TeleprompterStorage
import java.io.File

/**
 * 提词器页面，提供提词器文件的管理功能
 */
class TeleprompterFragment : BaseFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. The binding getter throws while this is
     * null, so code reachable from BLE callbacks checks _binding first.
     */
    private var _binding: FragmentTeleprompterBinding? = null
    private lateinit var adapter: TeleprompterAdapter

    /**
     * In-memory copy of storage, cleared and refilled by loadItems and handed to the adapter. When
     * it is empty, onViewCreated and onStart start an automatic sync.
     */
    private val items = mutableListOf<TeleprompterItem>()
    
    /**
     * Set in onDestroyView and reset in onCreateView. BLE callbacks, toasts and result handling
     * all return early while it is true.
     */
    private var isFragmentDestroyed = false
    /**
     * Runs queued toasts and the sync timeout on the main thread; onDestroyView clears everything
     * queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so each new toast cancels the one before it, leaving at most one on screen.
     */
    private var currentToast: Toast? = null
    /**
     * True from the file-list request until the reply, timeout, disconnect, SDK error or view
     * teardown. While it is set, a second sync and the new button are refused.
     */
    private var isSyncInProgress = false
    /** Marks the sync timeout on the handler, so a reply cancels it and nothing else. */
    private val syncTimeoutToken = Any()

    private val tag = "TeleprompterFragment"

    /**
     * Passed to every GDBleSdk file call, compared with incoming message packages, and used as the
     * temp folder name under the cache dir.
     */
    private val TELEPROMPTER_PKG: String = "com.calterio.teleprompter" // 提词器功能包名
    
    // BLE 消息监听器
    private val sdkListener = object : GDBleListener {
        override fun onDeviceFound(device: GDBleDevice) {
        }

        override fun onScanStateChanged(scanning: Boolean) {
        }

        // Only a disconnect is handled. It stops the spinner and clears the sync flag; the pending
        // timeout stays posted but then finds the flag false and does nothing.
        override fun onConnectionStateChanged(connected: Boolean) {
            if (isFragmentDestroyed) return
            activity?.runOnUiThread {
                if (!connected && !isFragmentDestroyed) {
                    showToastIfAlive(getString(R.string.device_disconnected))
                    if (_binding != null) {
                        binding.swipeRefreshLayout.isRefreshing = false
                    }
                    isSyncInProgress = false
                }
            }
        }

        // Moves to the UI thread before handleBleMessage, which touches the view and the fields
        // the UI code uses.
        override fun onMessageReceived(message: BleMsg) {
            if (isFragmentDestroyed) return
            activity?.runOnUiThread {
                handleBleMessage(message)
            }
        }
        
        override fun onRawMessageReceived(json: String) {
        }
        
        // A downloaded file "Intro.txt" becomes title "Intro". A stored item with that title gets
        // the new content and the file's mtime. Otherwise a new item is added whose id and
        // lastModified both come from that mtime. Files not ending in .txt are not stored, but the
        // temp file is deleted either way.
        override fun onFileReceived(absolutePath: String) {
            if (isFragmentDestroyed) return
            activity?.runOnUiThread {
                val file = File(absolutePath)
                if (file.exists() && file.name.endsWith(".txt")) {
                    val title = file.nameWithoutExtension
                    val content = file.readText()
                    // Matching is by title because remote files carry only a name; with duplicate
                    // titles, find returns the first.
                    val existingItem = items.find { it.title == title }
                    if (existingItem != null) {
                        TeleprompterStorage.updateItem(
                            requireContext(),
                            existingItem.copy(content = content, lastModified = file.lastModified())
                        )
                    } else {
                        val newItem = TeleprompterItem(
                            id = file.lastModified(),
                            title = title,
                            content = content,
                            lastModified = file.lastModified()
                        )
                        TeleprompterStorage.addItem(requireContext(), newItem)
                    }
                    loadItems()
                }
                // 删除临时文件
                file.delete()
            }
        }

        // Logs and toasts the error, then ends any running sync so a new one can start; the queued
        // timeout becomes a no-op.
        override fun onError(error: Throwable) {
            if (isFragmentDestroyed) return
            activity?.runOnUiThread {
                Log.e(tag, "SDK错误", error)
                showToastIfAlive(getString(R.string.error_prefix, error.message))
                if (isSyncInProgress) {
                    isSyncInProgress = false
                    if (_binding != null) {
                        binding.swipeRefreshLayout.isRefreshing = false
                    }
                }
            }
        }
    }
    
    companion object {
        /**
         * Request code that onActivityResult matches for the create-new flow.
         */
        private const val REQUEST_NEW = 1001
    }
    
    /**
     * The page opens without a connection; each action that needs the glasses checks
     * GDBleSdk.isConnected itself.
     */
    override val checkConnectionOnResume = false  // 提词器页面允许直接访问

    // ViewBinding 访问器
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTeleprompterBinding.inflate(inflater, container, false)
        // The same instance gets a new view when the user comes back to it.
        isFragmentDestroyed = false
        return binding.root
    }

    /**
     * setupRecyclerView must run before loadItems so the adapter exists. The listener added at the
     * end of this method is removed in onDestroyView, so each view registers it once.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        setupRecyclerView()
        loadItems()

        // 设置返回按钮点击监听
        binding.btnBack.setOnClickListener {
            navigateBack()
        }
        
        // 设置返回键按下监听（初始为禁用状态）
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, false) {
            // Runs only when this callback is enabled. It is registered with enabled set to false,
            // so the system back press keeps its default handling.
            navigateBack()
        }
        
        binding.btnNew.setOnClickListener {
            // 检查连接状态
            if (!GDBleSdk.isConnected()) {
                showToastIfAlive(getString(R.string.teleprompter_need_connection))
                return@setOnClickListener
            }
            
            if (isSyncInProgress) {
                showToastIfAlive(getString(R.string.syncing))
                return@setOnClickListener
            }

            // 打开编辑界面创建新提词
            val intent = Intent(requireContext(), TeleprompterEditActivity::class.java)
            // The result comes back to onActivityResult under REQUEST_NEW, where a valid title and
            // content are uploaded.
            startActivityForResult(intent, REQUEST_NEW)
        }
        
        binding.swipeRefreshLayout.setOnRefreshListener {
            syncFromGlasses()
        }
        
        // 初始加载时自动同步
        if (items.isEmpty() && GDBleSdk.isConnected()) {
            // onStart runs after this. It sees isSyncInProgress already true and does not start a
            // second request.
            syncFromGlasses()
        }
        
        // 注册监听器
        GDBleSdk.addListener(sdkListener)
    }
    
    override fun onStart() {
        super.onStart()
        
        // 如果没有数据，自动同步（onViewCreated 已开始的同步不再重复）
        if (GDBleSdk.isConnected() && items.isEmpty() && !isSyncInProgress) {
            // Covers returns to the page while the view still exists, where onViewCreated does not
            // run again.
            syncFromGlasses()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Set first, so any callback already queued on the UI thread returns before it touches the
        // binding.
        isFragmentDestroyed = true
        
        // 清理 Toast
        currentToast?.cancel()
        currentToast = null
        
        // 移除监听器
        GDBleSdk.removeListener(sdkListener)
        
        // 清空所有待处理的 Handler 消息；同步的超时随之取消，回来时可以重新同步
        handler.removeCallbacksAndMessages(null)
        // Cleared because the timeout that would reset it was just removed; otherwise the next
        // view could never sync.
        isSyncInProgress = false
        
        _binding = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.teleprompter_menu, menu)
        // 设置同步菜单项的标题
        menu.findItem(R.id.action_sync)?.title = getString(R.string.teleprompter_sync)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_sync -> {
                syncFromGlasses()
                true
            }
            android.R.id.home -> {
                navigateBack()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // The result may arrive after the view is gone; the upload is skipped in that case.
        if (isFragmentDestroyed) return
        
        // If the title or content extra is missing, nothing is uploaded and no message is shown.
        if (requestCode == REQUEST_NEW && resultCode == Activity.RESULT_OK && data != null) {
            val title = data.getStringExtra(TeleprompterEditActivity.EXTRA_TITLE) ?: return
            val content = data.getStringExtra(TeleprompterEditActivity.EXTRA_CONTENT) ?: return
            uploadTeleprompterToGlasses(title, content)
        }
    }

    /**
     * Each refusal also turns off the spinner, because a swipe has already turned it on. The
     * checks run in order: destroyed, not connected, already syncing.
     */
    private fun syncFromGlasses() {
        if (isFragmentDestroyed) return

        if (!GDBleSdk.isConnected()) {
            showToastIfAlive(getString(R.string.device_not_connected))
            if (_binding != null) {
                binding.swipeRefreshLayout.isRefreshing = false
            }
            return
        }

        if (isSyncInProgress) {
            showToastIfAlive(getString(R.string.syncing))
            if (_binding != null) {
                binding.swipeRefreshLayout.isRefreshing = false
            }
            return
        }

        // Set before the request so that a second trigger, such as a swipe during the ADD_FILE
        // re-sync, is refused.
        isSyncInProgress = true
        if (_binding != null) {
            binding.swipeRefreshLayout.isRefreshing = true
        }

        // 请求文件列表
        Log.d(tag, "请求眼镜提词器文件列表")
        // The answer arrives as an Action.VIEW_FILE message through onMessageReceived.
        GDBleSdk.viewFile(TELEPROMPTER_PKG)

        // 设置超时
        HandlerCompat.postDelayed(handler, {
            if (isSyncInProgress) {
                isSyncInProgress = false
                if (_binding != null) {
                    binding.swipeRefreshLayout.isRefreshing = false
                }
                showToastIfAlive(getString(R.string.sync_timeout_toast))
            }
        }, syncTimeoutToken, 10000)
    }

    /**
     * Only starts the transfer. Completion is reported later by an ADD_FILE message, which also
     * refreshes the list.
     */
    private fun uploadTeleprompterToGlasses(title: String, content: String) {
        if (!GDBleSdk.isConnected()) {
            showToastIfAlive(getString(R.string.device_not_connected))
            return
        }

        // 创建临时文件
        val tempFile = createTempTeleprompterFile(title, content)
        if (tempFile == null) {
            showToastIfAlive(getString(R.string.create_temp_file_failed))
            return
        }

        Log.d(tag, "上传提词器文件: ${tempFile.name}")
        GDBleSdk.sendFile(tempFile, TELEPROMPTER_PKG)
        // This toast only says the upload began; the success toast comes with the ADD_FILE
        // acknowledgement.
        showToastIfAlive(getString(R.string.upload_started, title))
    }
    
    /**
     * Requests one file by id. The content arrives later through onFileReceived, and the
     * DOWNLOAD_FILE acknowledgement is only logged.
     */
    private fun downloadTeleprompter(file: BleFile) {
        if (!GDBleSdk.isConnected()) {
            showToastIfAlive(getString(R.string.device_not_connected))
            return
        }
        
        Log.d(tag, "下载提词器文件: ${file.name}, id=${file.id}")
        GDBleSdk.downloadFile(TELEPROMPTER_PKG, file.id)
    }

    private fun createTempTeleprompterFile(title: String, content: String): File? {
        return try {
            val tempDir = File(requireContext().cacheDir, TELEPROMPTER_PKG)
            tempDir.mkdirs()
            // The title becomes the file name, so a second upload with the same title overwrites
            // the earlier temp file. A title that would leave the folder gets no file.
            val file = File(tempDir, "$title.txt")
            // A title of "../x" resolves to the cache dir and "a/b" to tempDir/a; neither parent
            // equals tempDir, so both return null. A failed mkdirs shows up as an exception from
            // writeText, which also returns null.
            if (file.canonicalFile.parentFile != tempDir.canonicalFile) return null
            file.writeText(content)
            file
        } catch (e: Exception) {
            Log.e(tag, "创建临时文件失败", e)
            null
        }
    }

    /**
     * Sends every stored item as filename title + ".txt", with its content and lastModified. It is
     * called only after a sync that needed no downloads, and does nothing when the list is empty.
     */
    private fun syncFilesToBackend() {
        if (items.isEmpty()) return
        
        val files = items.map {
            mapOf(
                "filename" to "${it.title}.txt",
                "content" to it.content,
                "lastModified" to it.lastModified
            )
        }
        
        BackendSyncManager.syncFilesToBackend(requireContext(), files)
    }
    
    /**
     * A null pkg is accepted; a message for any other package is dropped before the action is
     * read.
     */
    private fun handleBleMessage(message: BleMsg) {
        // 检查 pkg 是否为提词器，为 null 时也接受
        if (message.pkg != null && message.pkg != TELEPROMPTER_PKG) {
            return
        }

        when (message.action) {
            Action.VIEW_FILE -> {
                // With no data the list is empty, so syncLocalWithRemote deletes every local item.
                val remoteFiles = message.data?.fileList ?: emptyList()
                Log.d(tag, "获取到 ${remoteFiles.size} 个提词器文件")
                syncLocalWithRemote(remoteFiles)
                // Cleared after the downloads were requested, so those downloads run outside the
                // sync flag.
                isSyncInProgress = false
                if (_binding != null) {
                    binding.swipeRefreshLayout.isRefreshing = false
                }
                // Cancels the 10 s sync timeout; toasts queued by showToastIfAlive still show.
                handler.removeCallbacksAndMessages(syncTimeoutToken)
            }
            Action.ADD_FILE -> {
                showToastIfAlive(getString(R.string.teleprompter_upload_success))
                // If another sync is already running, syncFromGlasses refuses it with the
                // "syncing" toast.
                syncFromGlasses() // 重新同步列表
            }
            Action.DOWNLOAD_FILE -> {
                Log.d(tag, "眼镜确认下载请求")
            }
            else -> {
                // 忽略其他消息
            }
        }
    }

    /**
     * Keys are file names cut at the last dot: "Intro.txt" becomes "Intro", and "notes" stays
     * "notes". A remote file is downloaded when no local title matches or its time is greater;
     * with local 100 and remote 150 it downloads, with both 100 it does not. Local titles missing
     * remotely are deleted at once. When downloads are needed, the list is not reloaded here; each
     * arriving file reloads it, and the backend push is skipped.
     */
    private fun syncLocalWithRemote(remoteFiles: List<BleFile>) {
        val localItems = TeleprompterStorage.loadItems(requireContext())
        
        val localItemsMap = localItems.associateBy { it.title }
        val remoteFileNames = remoteFiles.associateBy { it.name.substringBeforeLast(".") }
        
        val remoteFilesToDownload = remoteFiles.filter { f ->
            val itemName = f.name.substringBeforeLast(".")
            val localItem = localItemsMap[itemName]
            localItem == null || f.time > localItem.lastModified
        }
        
        val localToDelete = localItems.filter { !remoteFileNames.containsKey(it.title) }
        
        localToDelete.forEach { item ->
            TeleprompterStorage.deleteItem(requireContext(), item.id)
            Log.d(tag, "同步删除: ${item.title}")
        }
        
        // No downloads needed: refresh the list, report any deletions and push the result to the
        // backend.
        if (remoteFilesToDownload.isEmpty()) {
            loadItems()
            if (localToDelete.isNotEmpty()) {
                showToastIfAlive(getString(R.string.sync_complete_with_delete, localToDelete.size))
            } else {
                Log.d(tag, "同步完成，无变化")
            }
            syncFilesToBackend()
            return
        }
        
        showToastIfAlive(getString(R.string.downloading_format, remoteFilesToDownload.size))
        remoteFilesToDownload.forEach { f -> downloadTeleprompter(f) }
    }

    /**
     * The adapter receives the fragment's items list; a long press returns false and is not
     * consumed.
     */
    private fun setupRecyclerView() {
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = TeleprompterAdapter(
            items,
            onItemClick = { item -> viewItem(item) },
            onItemLongClick = { false } // 长按不处理
        )
        binding.recyclerView.adapter = adapter
    }

    /**
     * Also stops the refresh spinner, so each download that finishes clears it again. The
     * isInitialized check covers calls made before setupRecyclerView has run.
     */
    private fun loadItems() {
        if (isFragmentDestroyed) return
        items.clear()
        items.addAll(TeleprompterStorage.loadItems(requireContext()))
        // 只有在adapter已初始化时才调用updateItems
        if (::adapter.isInitialized) {
            adapter.updateItems(items)
        }
        updateEmptyState(items.isEmpty())

        if (_binding != null) {
            binding.swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Opens the editor read-only with startActivity, so no result comes back and viewing never
     * starts an upload.
     */
    private fun viewItem(item: TeleprompterItem) {
        val intent = Intent(requireContext(), TeleprompterEditActivity::class.java).apply {
            putExtra(TeleprompterEditActivity.EXTRA_ITEM_ID, item.id)
            putExtra(TeleprompterEditActivity.EXTRA_TITLE, item.title)
            putExtra(TeleprompterEditActivity.EXTRA_CONTENT, item.content)
            putExtra(TeleprompterEditActivity.EXTRA_READ_ONLY, true) // 提词器编辑页面设置只读状态
        }
        startActivity(intent)
    }

    /**
     * If popBackStack throws, for example because no NavController can be found, the app falls
     * back to relaunching MainActivity.
     */
    private fun navigateBack() {
        if (isFragmentDestroyed) return
        try {
            findNavController().popBackStack()
        } catch (e: Exception) {
            restartActivity()
        }
    }
    
    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
     * one, then the current activity finishes. Failures are only logged.
     */
    private fun restartActivity() {
        try {
            val intent = Intent(requireContext(), MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            startActivity(intent)
            requireActivity().finish()
        } catch (ex: Exception) {
            Log.e(tag, "重启失败", ex)
        }
    }
    
    /**
     * The base-class hook is routed to the same back navigation as the back button.
     */
    override fun navigateToDeviceFragment() {
        navigateBack()
    }
    
    /**
     * Checked both before posting and when the post runs, because the view can be destroyed in
     * between. Each toast replaces the one before it.
     */
    private fun showToastIfAlive(message: String) {
        if (!isFragmentDestroyed && isAdded && context != null) {
            handler.post {
                if (!isFragmentDestroyed && isAdded && context != null) {
                    try {
                        currentToast?.cancel()
                        currentToast = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT)
                        currentToast?.show()
                    } catch (e: Exception) {
                        // context 已无效
                    }
                }
            }
        }
    }

    /**
     * The message defaults to the no_content string. The text view is looked up inside the
     * emptyState layout and is skipped if it is missing.
     */
    private fun updateEmptyState(isEmpty: Boolean, message: String = getString(R.string.no_content)) {
        if (isFragmentDestroyed || _binding == null) return
        
        if (isEmpty) {
            val emptyStateText = binding.emptyState.findViewById<TextView>(R.id.emptyStateText)
            emptyStateText?.text = message
            binding.emptyState.visibility = View.VISIBLE
        } else {
            binding.emptyState.visibility = View.GONE
        }
    }
    
}
