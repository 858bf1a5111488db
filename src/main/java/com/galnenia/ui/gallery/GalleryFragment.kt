/*
 * Shows media stored on a connected BLE device in a three-column grid, filtered by an
 * all/photo/video tab. Once connected, it asks the SDK to start the device's Wi-Fi service. The
 * WIFI_SERVICE_START reply supplies the ip and port that form baseUrl, and only then does
 * loadMedia page through images and videos as two independent streams via viewMedia. Each
 * VIEW_MEDIA reply is appended to mediaItems, re-sorted newest first, and drives the next page
 * request for its own type; when both streams stop, the list is filtered for the current tab and
 * synced to the backend. SDK callbacks are moved to the UI thread and dropped once the view is
 * gone, and onDestroyView stops the service and unregisters the listener.
 */
package com.galnenia.ui.gallery

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.navigation.Navigation
import androidx.recyclerview.widget.GridLayoutManager
import com.calterio.ble.GDBleDevice
import com.calterio.ble.GDBleListener
import com.calterio.ble.GDBleSdk
import com.calterio.ble.protocol.Action
import com.calterio.ble.protocol.BleFile
import com.calterio.ble.protocol.BleMsg
import com.calterio.ble.protocol.GsonHolder
import com.calterio.ble.protocol.NetConfig
import com.galnenia.R
import com.galnenia.databinding.FragmentGalleryBinding
import com.galnenia.ui.base.BaseFragment
import com.galnenia.utils.BackendSyncManager
import com.galnenia.utils.MediaAdapter
import com.galnenia.utils.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * 画廊界面。
 * - 依赖已建立的蓝牙连接；
 * - 使用 SDK 控制 Wi-Fi 服务；
 * - 通过标签页切换展示类型，支持下拉刷新。
 */
class GalleryFragment : BaseFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window, so callbacks check _binding first.
     */
    private var _binding: FragmentGalleryBinding? = null
    private val binding get() = _binding!!

    private lateinit var mediaAdapter: MediaAdapter
    /**
     * Master list of every item received for both types, kept newest first; the adapter gets
     * either this list or a filtered copy of it.
     */
    private val mediaItems = ArrayList<MediaItem>()

    /**
     * Only "all", "photo" and "video" are passed here; any other value would make filterMediaItems
     * show the full list.
     */
    private var currentTab = "all" // all / photo / video
    private var isLoading = false
    /**
     * Both counters are 0 when idle, set to 1 when a reset load starts, then advanced by one per
     * reply that reports hasNext.
     */
    private var currentPage = 0   // 图片的页码
    private var videoPage = 0     // 视频的页码，与图片分开翻页
    private val pageSize = 50

    private val tag = "GalleryFragment"

    // SDK: Wi-Fi 服务
    private var netConfig: NetConfig? = null
    private var baseUrl: String? = null
    private var serviceRunning = false
    /**
     * Set while a start request is in flight and cleared by any WIFI_SERVICE_START reply or by
     * resetState.
     */
    private var checkingService = false

    // 分页/读取状态
    private var loadingImages = false
    /**
     * In-flight flags per type; loadMedia refuses to start while either is true, and a load counts
     * as finished only when both are false.
     */
    private var loadingVideos = false

    /**
     * Main-thread handler used for the load timeout; clearing it drops every pending timeout at
     * once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    /**
     * Opts out of the base class check on resume; connection changes are followed through
     * sdkListener instead.
     */
    override val checkConnectionOnResume: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGalleryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 设置标题栏和标签文本
        binding.titleText.text = getString(R.string.gallery_title)
        binding.tabAll.text = getString(R.string.all)
        binding.tabPhotos.text = getString(R.string.photos)
        binding.tabVideos.text = getString(R.string.videos)

        initRecyclerView()
        setupTabs()
        setupSwipeRefresh()

        // 使用 SDK 监听器
        GDBleSdk.addListener(sdkListener)

        // Starts the service only if a connection already exists; otherwise
        // onConnectionStateChanged(true) starts it later.
        if (GDBleSdk.isConnected()) {
            startWifiService()
        } else {
            updateEmptyState(true, getString(R.string.please_connect_first))
        }
    }

    override fun onResume() {
        super.onResume()

        if (GDBleSdk.isConnected()) {
            // Reloads on return only when the service is up but nothing has been received yet, so
            // an existing list is kept.
            if (serviceRunning && mediaItems.isEmpty()) {
                loadMedia(true)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        scope.cancel()
        // 清除超时回调，避免视图销毁后访问 binding
        handler.removeCallbacksAndMessages(null)

        // Stops the device service only when a WIFI_SERVICE_START reply was parsed during this
        // view's life.
        if (serviceRunning) {
            GDBleSdk.stopWifiService()
        }

        GDBleSdk.removeListener(sdkListener)

        _binding = null
    }

    override fun navigateToDeviceFragment() {
        try {
            // findNavController throws when the view has no NavController; the catch only prints
            // the stack trace.
            val navController = Navigation.findNavController(requireView())
            navController.navigate(R.id.navigation_device)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // -------- SDK 监听 --------
    private val sdkListener = object : GDBleListener {
        override fun onConnectionStateChanged(connected: Boolean) {
            // Callbacks arrive off the UI thread; once the fragment has no activity, or its view is
            // gone by the time they run, they are dropped.
            activity?.runOnUiThread {
                // The binding is checked inside the posted block because the view may be destroyed
                // between posting and running.
                if (_binding == null) return@runOnUiThread
                if (connected) {
                    startWifiService()
                } else {
                    // On disconnect all service and paging state is dropped, so a reconnection
                    // starts from a fresh WIFI_SERVICE_START.
                    resetState()
                    binding.swipeRefreshLayout.isRefreshing = false
                    updateEmptyState(true, getString(R.string.device_disconnected))
                }
            }
        }

        override fun onMessageReceived(message: BleMsg) {
            activity?.runOnUiThread { if (_binding != null) handleBleMessage(message) }
        }

        override fun onError(error: Throwable) {
            activity?.runOnUiThread {
                Log.e(tag, "SDK error", error)
                // Runs even without a view, since showToastIfAlive checks only that the fragment
                // is attached.
                showToastIfAlive(getString(R.string.ble_error, error.message))
            }
        }

        // These events are not used by the gallery.
        override fun onDeviceFound(device: GDBleDevice) {}
        override fun onScanStateChanged(scanning: Boolean) {}
        override fun onRawMessageReceived(json: String) {}
        override fun onFileReceived(absolutePath: String) {}
    }
    // ==============================
    // SDK: Wi-Fi 服务启动和管理
    // ==============================

    /** 通过 SDK 启动 Wi-Fi 服务 */
    private fun startWifiService() {
        if (!GDBleSdk.isConnected()) {
            updateEmptyState(true, getString(R.string.device_not_connected))
            return
        }

        // Clears any previous address, pages and list before asking again, so the new session
        // starts from an empty grid.
        resetState()
        checkingService = true
        updateEmptyState(true, getString(R.string.starting_wifi_service))
        showToastIfAlive(getString(R.string.starting_wifi_service_toast))

        // The result arrives later as a WIFI_SERVICE_START message handled in handleBleMessage.
        GDBleSdk.startWifiService()
    }

    /**
     * Returns the fragment to its pre-service state; it touches binding and mediaAdapter, so it
     * needs a live view and a prior initRecyclerView.
     */
    private fun resetState() {
        netConfig = null
        baseUrl = null
        serviceRunning = false
        checkingService = false
        loadingImages = false
        loadingVideos = false
        currentPage = 0
        videoPage = 0
        mediaItems.clear()
        mediaAdapter.updateItems(emptyList())
        binding.swipeRefreshLayout.isRefreshing = false
    }

    // ==============================
    // 初始化 UI
    // ==============================
    private fun initRecyclerView() {
        binding.recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
        // The click handler looks the item up in the full mediaItems list, so the viewer gets its
        // position there, not in the filtered grid.
        mediaAdapter = MediaAdapter(emptyList()) { item ->
            // 打开查看界面
            MediaViewActivity.start(requireContext(), mediaItems, mediaItems.indexOf(item))
        }
        binding.recyclerView.adapter = mediaAdapter
    }

    private fun setupTabs() {
        binding.tabAll.setOnClickListener { switchTab("all") }
        binding.tabPhotos.setOnClickListener { switchTab("photo") }
        binding.tabVideos.setOnClickListener { switchTab("video") }
        // Marks "all" as the initial tab; with mediaItems still empty, filterMediaItems shows the
        // waiting message.
        switchTab("all")
    }

    private fun setupSwipeRefresh() {
        binding.swipeRefreshLayout.setOnRefreshListener {
            // A pull either reloads from page 1 or, when the service is not up, stops the spinner
            // at once and tries to start the service if connected.
            if (serviceRunning) {
                loadMedia(true)
            } else {
                binding.swipeRefreshLayout.isRefreshing = false
                if (GDBleSdk.isConnected()) {
                    showToastIfAlive(getString(R.string.wifi_service_not_ready))
                    startWifiService()
                } else {
                    updateEmptyState(true, getString(R.string.device_not_connected))
                }
            }
        }
        binding.swipeRefreshLayout.setColorSchemeResources(R.color.primary)
    }

    // ==============================
    // 加载媒体列表（从设备通过 SDK 获取）
    // ==============================
    private fun loadMedia(reset: Boolean) {
        // Ignores the call while any page request is outstanding, so a second pull cannot
        // interleave pages.
        if (loadingImages || loadingVideos) return
        // Without an address no media URL can be formed, so nothing is requested.
        if (netConfig == null || baseUrl == null) {
            if (reset) updateEmptyState(true, getString(R.string.waiting_for_wifi_service))
            return
        }

        if (reset) {
            // Requested pages are 1-based; resetState leaves the counters at 0 until here.
            currentPage = 1
            videoPage = 1
            mediaItems.clear()
            mediaAdapter.updateItems(emptyList())
            loadingImages = true
            loadingVideos = true
            updateEmptyState(false)
            binding.swipeRefreshLayout.isRefreshing = true

            // 先请求图片，再请求视频（分别发起）
            requestMediaPage("image")
            requestMediaPage("video")
        } else {
            // Reached only when both flags are clear, so both types are requested again at their
            // current page numbers and the grid is kept.
            if (!loadingImages) requestMediaPage("image")
            if (!loadingVideos) requestMediaPage("video")
        }

        // 防止卡住：超时后解除加载
        handler.postDelayed({
            // Fires 30000 ms after this call; if any type is still loading, both flags are cleared
            // and the spinner stopped so later pulls can proceed, while late replies are still
            // appended by handleViewMedia.
            if (loadingImages || loadingVideos) {
                loadingImages = false
                loadingVideos = false
                binding.swipeRefreshLayout.isRefreshing = false
                updateEmptyState(mediaItems.isEmpty(), getString(R.string.load_timeout))
                showToastIfAlive(getString(R.string.load_timeout))
            }
        }, 30000)
    }
    
    /**
     * 按类型请求分页数据
     */
    private fun requestMediaPage(type: String) {
        // Any type other than "video" uses the image counter. For example, after a reset and two
        // image replies with hasNext true, currentPage is 3.
        val page = if (type == "video") videoPage else currentPage
        Log.d(tag, "请求 ${type} 第 $page 页")
        GDBleSdk.viewMedia(type, page, pageSize)
    }

    /**
     * 同步数据到后端
     */
    private fun syncToBackend() {
        // Runs after every completed load and sends the whole current list each time; the filename
        // is the title plus a fixed .jpg or .mp4, whatever the file was called on the device.
        if (mediaItems.isEmpty()) return
        
        // 按类型分组
        val images = mediaItems.filter { it.type == "image" }.map { mediaItem ->
            mapOf(
                "filename" to "${mediaItem.title}.jpg",
                "url" to mediaItem.uri.toString(),
                "fileSize" to mediaItem.size,
                "lastModified" to mediaItem.date
            )
        }
        // Items whose type is neither "image" nor "video" fall into neither group and are not
        // synced.
        val videos = mediaItems.filter { it.type == "video" }.map { mediaItem ->
            mapOf(
                "filename" to "${mediaItem.title}.mp4",
                "url" to mediaItem.uri.toString(),
                "fileSize" to mediaItem.size,
                "lastModified" to mediaItem.date
            )
        }
        
        // 分别同步图片和视频
        if (images.isNotEmpty()) {
            // Each group is sent only when non-empty, so a device with only videos triggers just
            // the video call.
            BackendSyncManager.syncImagesToBackend(requireContext(), images)
        }
        if (videos.isNotEmpty()) {
            BackendSyncManager.syncVideosToBackend(requireContext(), videos)
        }
    }

    // ==============================
    // SDK 消息处理
    // ==============================
    private fun handleBleMessage(message: BleMsg) {
        when (message.action) {
            Action.WIFI_SERVICE_START -> {
                // 设备回复 JSON 数据：包含 IP / 端口等信息
                val raw = message.data?.data
                // A reply without data counts as a failed start: checking ends but serviceRunning
                // stays false, so a pull will retry the start.
                if (raw.isNullOrBlank()) {
                    checkingService = false
                    showToastIfAlive(getString(R.string.wifi_service_start_failed_no_address))
                    updateEmptyState(true, getString(R.string.wifi_service_failed))
                    return
                }
                try {
                    val cfg = GsonHolder.gson.fromJson(raw, NetConfig::class.java)
                    netConfig = cfg
                    baseUrl = "http://${cfg.ip}:${cfg.port}"
                    checkingService = false
                    serviceRunning = true
                    Log.d(tag, "Wi-Fi服务已启动，地址：$baseUrl")
                    showToastIfAlive(getString(R.string.wifi_service_started))
                    // 有了 Wi-Fi 图片服务后，开始加载媒体
                    loadMedia(true)
                } catch (e: Exception) {
                    checkingService = false
                    showToastIfAlive(getString(R.string.wifi_service_parse_failed))
                    updateEmptyState(true, getString(R.string.wifi_service_failed))
                }
            }

            // Only the service flag and address are cleared; listed items keep their URIs and the
            // paging flags are untouched.
            Action.WIFI_SERVICE_STOP -> {
                serviceRunning = false
                netConfig = null
                baseUrl = null
                showToastIfAlive(getString(R.string.wifi_service_stopped))
            }

            Action.VIEW_MEDIA -> {
                // 设备回传相册分页：data.data 为 JSON 分页信息；data.fileList 为文件清单
                handleViewMedia(message)
            }

            else -> Unit
        }
    }

    /**
     * Shape of the JSON page info in a VIEW_MEDIA reply as read by Gson; handleViewMedia uses only
     * hasNext and mediaType.
     */
    private data class MediaPageInfo(
        // 当前页码
        val page: Int,
        // 每页数量
        val pageSize: Int,
        // 总数
        val total: Int,
        // 总页数
        val totalPages: Int,
        // 是否还有下一页
        val hasNext: Boolean,
        // 当前回复对应的媒体类型 image/video
        val mediaType: String? = null
    )

    /**
     * Turns one page reply into MediaItems, then decides for that reply's type whether to ask for
     * the next page, and finishes the load once neither type is pending.
     */
    private fun handleViewMedia(message: BleMsg) {
        // 解析分页 JSON
        val pageInfo: MediaPageInfo? = try {
            // Missing or malformed JSON yields a null pageInfo, which is handled as an image reply
            // with no next page.
            val json = message.data?.data
            if (json != null) GsonHolder.gson.fromJson(json, MediaPageInfo::class.java) else null
        } catch (e: Exception) { null }

        val replyType = pageInfo?.mediaType ?: "image"
        /**
         * A reply with no fileList adds nothing but still clears its type's flag below.
         */
        val files: List<BleFile> = message.data?.fileList ?: emptyList()
        
        // 如果有新数据，更新列表和UI
        if (files.isNotEmpty()) {
            val newItems = files.map { f ->
                val type = f.type.ifBlank { replyType }
                // Each file is addressed on the device's HTTP service by type and id, e.g. a video
                // with id 7 becomes "$baseUrl/raw/video/7"; a blank file type falls back to the
                // reply's type.
                val urlPath = if (type == "video") "$baseUrl/raw/video/${f.id}" else "$baseUrl/raw/image/${f.id}"
                MediaItem(
                    id = f.id,
                    uri = Uri.parse(urlPath),
                    title = f.name.substringBeforeLast("."),
                    type = type,
                    date = f.time,
                    size = f.size64,
                )
            }
            // 追加到当前列表并更新UI
            mediaItems.addAll(newItems)
            // Re-sorting the whole list after each page keeps it newest first across both streams,
            // so image and video pages interleave by date.
            mediaItems.sortByDescending { it.date }
            // Shows the unfiltered list while pages arrive; the tab filter is applied only once
            // both types finish.
            mediaAdapter.updateItems(mediaItems)
        }
        // 控制加载节奏：若有下一页，仅请求该 replyType 的下一页
        if (replyType == "image") {
            // Clearing the flag first lets the hasNext branch below request the next page of the
            // same type.
            loadingImages = false
        } else if (replyType == "video") {
            loadingVideos = false
        }
        /**
         * Example: during a reset load, an image reply with hasNext true moves currentPage from 1
         * to 2 and requests image page 2, while videos may still be loading.
         */
        if (pageInfo?.hasNext == true) {
            // Each type pages on its own, so a next page for one type leaves the other's page alone.
            if (replyType == "video") videoPage++ else currentPage++
            if (replyType == "image" && !loadingImages) {
                loadingImages = true
                requestMediaPage("image")
            } else if (replyType == "video" && !loadingVideos) {
                loadingVideos = true
                requestMediaPage("video")
            }
        } else {
            // 当前类型加载完后确保标志位清理
            if (replyType == "image") {
                loadingImages = false
            } else {
                loadingVideos = false
            }
        }

        // 只有在所有类型均无更多时，才整体完成并更新刷新状态
        if (!loadingImages && !loadingVideos) {
            // The load ended on its own, so the spinner stops and the pending timeout is removed.
            binding.swipeRefreshLayout.isRefreshing = false
            handler.removeCallbacksAndMessages(null) // 清除超时回调
            
            if (mediaItems.isEmpty()) {
                updateEmptyState(true, getString(R.string.no_content))
            } else {
                updateEmptyState(false)
                // 有数据时同步到后端
                syncToBackend()
            }

            // 根据当前标签筛选
            filterMediaItems()
        }
    }

    /**
     * 根据当前标签筛选并显示媒体项
     */
    private fun filterMediaItems() {
        // "all" and any unknown tab show mediaItems itself; the other tabs get filtered copies.
        val filtered = when (currentTab) {
            "photo" -> mediaItems.filter { it.type == "image" }
            "video" -> mediaItems.filter { it.type == "video" }
            else -> mediaItems
        }
        
        mediaAdapter.updateItems(filtered)
        
        // An empty result while pages are still pending leaves the empty state as it is, so the
        // loading view is not overwritten early.
        if (filtered.isEmpty() && !(loadingImages || loadingVideos)) {
            // Distinguishes a device with nothing to show from one whose Wi-Fi service has not
            // started yet.
            val message = if (serviceRunning) getString(R.string.no_content) else getString(R.string.waiting_for_wifi_service)
            updateEmptyState(true, message)
        } else if (filtered.isNotEmpty()) {
            updateEmptyState(false)
        }
    }

    // ==============================
    // UI 辅助方法
    // ==============================
    private fun switchTab(tabType: String) {
        // Restyles all three tabs so only the chosen one looks selected, then re-filters the
        // current list without a new request.
        currentTab = tabType
        
        // 更新标签样式
        binding.tabAll.setBackgroundResource(
            if (tabType == "all") R.drawable.tab_selected else R.drawable.tab_unselected
        )
        binding.tabPhotos.setBackgroundResource(
            if (tabType == "photo") R.drawable.tab_selected else R.drawable.tab_unselected
        )
        binding.tabVideos.setBackgroundResource(
            if (tabType == "video") R.drawable.tab_selected else R.drawable.tab_unselected
        )
        
        // 更新文本颜色
        binding.tabAll.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (tabType == "all") android.R.color.white else R.color.text_secondary
            )
        )
        binding.tabPhotos.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (tabType == "photo") android.R.color.white else R.color.text_secondary
            )
        )
        binding.tabVideos.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (tabType == "video") android.R.color.white else R.color.text_secondary
            )
        )
        
        // 筛选媒体项
        filterMediaItems()
    }

    private fun updateEmptyState(show: Boolean, message: String = getString(R.string.no_content)) {
        // Returns without effect once the view is destroyed, so late callbacks and timeouts can
        // call it.
        if (_binding == null) return
        if (show) {
            // The text goes into the emptyStateText view inside the empty layout; if that view is
            // not found, only the visibility changes.
            binding.emptyState.findViewById<TextView>(R.id.emptyStateText)?.text = message
            binding.emptyState.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
        } else {
            binding.emptyState.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        }
    }

    private fun showToastIfAlive(message: String) {
        // Checks attachment rather than the view, so toasts can still show after onDestroyView
        // while the fragment is attached.
        if (isAdded && context != null) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }
    }

}
