/*
 * Shows whether the glasses are connected, with their name and battery, and walks the user through
 * connecting or disconnecting. A click on the connect button checks, in order, that Bluetooth is
 * on, location services are on and the runtime permissions are granted, and only then opens
 * ConnectDeviceDialog. Each failed step prompts the user and stops the chain. The permission
 * result and the Bluetooth settings result re-enter that chain. An SDK listener lives from
 * onViewCreated to onDestroyView; it refreshes the views on connection changes and copies
 * DEVICE_INFO battery data into DeviceManager before the battery views read it back.
 */
package com.galnenia.ui.device

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.gson.JsonParser
import com.calterio.ble.GDBleDevice
import com.calterio.ble.GDBleListener
import com.calterio.ble.GDBleSdk
import com.calterio.ble.protocol.Action
import com.calterio.ble.protocol.BleMsg
import com.galnenia.R
import com.galnenia.databinding.FragmentDeviceBinding
import com.galnenia.ui.base.BaseFragment
import com.galnenia.ui.widget.ConnectDeviceDialog
import com.galnenia.utils.DeviceManager

/**
 * navigateToDeviceFragment does nothing here, so when the inherited onResume check finds no
 * connection, this screen simply stays in place.
 */
class DeviceFragment : BaseFragment() {

    private var _binding: FragmentDeviceBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws, so
     * any callback that can arrive late checks _binding first.
     */
    private val binding get() = _binding!!
    /**
     * Bound to the main looper; onDestroyView clears every pending message on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as a field so onDestroyView can dismiss a dialog that is still showing.
     */
    private var connectDialog: ConnectDeviceDialog? = null

    // 定义所需权限列表
    private val requiredPermissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 (S) and later need the dedicated Bluetooth scan and connect runtime
            // permissions, plus fine location.
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 and 11 use the legacy Bluetooth permissions but require fine location for
            // scanning.
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            // Below Android 10, coarse location is enough alongside the legacy Bluetooth
            // permissions.
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }

    /**
     * The result code is ignored; Bluetooth state is read again after the user returns, and the
     * isAdded guard skips the chain if the fragment has been detached.
     */
    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (isAdded && GDBleSdk.isBluetoothEnabled()) {
            checkPermissionsAndShowDialog()
        } else {
            Toast.makeText(requireContext(), getString(R.string.enable_bluetooth_retry), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * SDK callbacks are not assumed to run on the main thread, so all UI work is posted through
     * runOnUiThread, and it is skipped when the fragment has no activity.
     */
    private val sdkListener = object : GDBleListener {
        override fun onDeviceFound(device: GDBleDevice) {
            // DeviceFragment 不需要处理设备发现事件
        }
        
        override fun onConnectionStateChanged(connected: Boolean) {
            activity?.runOnUiThread {
                updateUI()
                if (connected) {
                    Toast.makeText(requireContext(), getString(R.string.connected_success), Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Only DEVICE_INFO messages are read. For example, {"battery":80,"isCharging":true}
        // updates the display to 80% with the charging icon. A message without "battery" becomes
        // -1 and is dropped, and malformed JSON is caught and logged.
        override fun onMessageReceived(message: BleMsg) {
            // 处理电量信息
            if (message.action == Action.DEVICE_INFO) {
                try {
                    val data = message.data?.data ?: return
                    
                    // 解析 JSON 数据
                    val jsonObject = JsonParser.parseString(data).asJsonObject
                    val battery = jsonObject.get("battery")?.asInt ?: -1
                    val isCharging = jsonObject.get("isCharging")?.asBoolean ?: false

                    // 过滤无效数据：只处理有效的电量值（>= 0）
                    if (battery < 0) return

                    activity?.runOnUiThread {
                        // Stores the values first, because updateBatteryUI reads them back from
                        // DeviceManager rather than taking them as arguments.
                        DeviceManager.updateBattery(battery, isCharging)
                        updateBatteryUI()
                    }
                } catch (e: Exception) {
                    Log.e("DeviceFragment", getString(R.string.parse_battery_failed, e.message))
                }
            }
        }

        override fun onRawMessageReceived(json: String) {
            // DeviceFragment 不需要处理原始 JSON 消息
        }
        
        override fun onError(error: Throwable) {
            activity?.runOnUiThread {
                Toast.makeText(requireContext(), getString(R.string.error_prefix, error.message), Toast.LENGTH_LONG).show()
            }
        }
        
        override fun onFileReceived(absolutePath: String) {
            // DeviceFragment 不需要处理文件接收
        }
        
        override fun onScanStateChanged(scanning: Boolean) {
            // DeviceFragment 不需要处理扫描状态变化
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentDeviceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 连接按钮
        binding.btnConnect.setOnClickListener {
            if (GDBleSdk.isConnected()) {
                showDisconnectConfirmDialog()
            } else {
                checkPermissionsAndShowDialog()
            }
        }
        // 设置初始状态
        updateUI()
        
        // 注册设备 SDK 监听器
        GDBleSdk.addListener(sdkListener)
    }

    /**
     * Undoes everything onViewCreated set up, so that no SDK callback, dialog or handler message
     * reaches views that are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // 清理 SDK 监听器,防止内存泄漏
        connectDialog?.dismiss()
        connectDialog = null
        GDBleSdk.removeListener(sdkListener)
        handler.removeCallbacksAndMessages(null)
        // Cleared last; updateUI and updateBatteryUI return early from now on.
        _binding = null
    }

    private fun isLocationEnabled(): Boolean {
        val locationManager = requireContext()
            .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isLocationEnabled
    }

    /**
     * 显示位置服务关闭提示对话框
     * 引导用户开启 GPS 定位服务
     */
    private fun showLocationDisabledDialog() {
        // Not cancelable, so the user has to choose either settings or cancel; neither choice
        // re-runs the connect chain.
        AlertDialog.Builder(requireContext())
            .setTitle("位置服务未开启")
            .setMessage("蓝牙扫描需要位置服务，请开启位置服务后重试")
            .setPositiveButton("去设置") { _, _ ->
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton("取消", null)
            .setCancelable(false)
            .show()
    }

    /**
     * 显示权限被永久拒绝的提示对话框
     * 引导用户到系统设置手动开启权限
     */
    private fun showPermissionDeniedDialog(deniedPermissions: List<String>) {
        // Turns each denied permission into a readable label, one per line; any permission not
        // listed is shown by its raw name.
        val permissionNames = deniedPermissions.joinToString("\n") { permission ->
            when (permission) {
                Manifest.permission.BLUETOOTH_SCAN -> "蓝牙扫描"
                Manifest.permission.BLUETOOTH_CONNECT -> "蓝牙连接"
                Manifest.permission.ACCESS_FINE_LOCATION -> "精确位置"
                Manifest.permission.ACCESS_COARSE_LOCATION -> "大致位置"
                Manifest.permission.BLUETOOTH -> "蓝牙"
                Manifest.permission.BLUETOOTH_ADMIN -> "蓝牙管理"
                else -> permission
            }
        }

        AlertDialog.Builder(requireContext())
            .setTitle("权限不足")
            .setMessage("连接眼镜需要以下权限，请前往设置中手动开启：\n\n$permissionNames")
            .setPositiveButton("去设置") { _, _ ->
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // The package URI makes the settings screen open on this app's own details
                    // page, where permissions can be toggled.
                    data = Uri.parse("package:${requireContext().packageName}")
                })
            }
            .setNegativeButton("取消", null)
            .setCancelable(false)
            .show()
    }

    /**
     * Each failing check returns, so the user gets at most one prompt per click; later checks
     * assume the earlier ones passed.
     */
    private fun checkPermissionsAndShowDialog() {
        // 1. 检查蓝牙是否开启
        if (!GDBleSdk.isBluetoothEnabled()) {
            Toast.makeText(requireContext(), getString(R.string.bluetooth_not_enabled), Toast.LENGTH_SHORT).show()
            // Opens the Bluetooth settings page rather than an enable request; the launcher
            // callback restarts this chain when the user comes back.
            enableBluetoothLauncher.launch(android.content.Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            return
        }

        // 2. 检查位置服务是否开启
        if (!isLocationEnabled()) {
            showLocationDisabledDialog()
            return
        }

        // 3. 一次性检查所有权限
        val missingPermissions = requiredPermissions.filter { permission ->
            ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED
        }

        if (missingPermissions.isNotEmpty()) {
            // 4. 请求权限；被永久拒绝时由 onRequestPermissionsResult 引导用户到系统设置
            requestPermissions(missingPermissions.toTypedArray(), 100)
            return
        }

        // 6. 权限齐全，显示连接对话框
        showConnectDialog()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == 100) {
            // permissions and grantResults are parallel arrays. For example, with [SCAN, CONNECT]
            // and [GRANTED, DENIED], only CONNECT is denied.
            val deniedPermissions = permissions.filterIndexed { index, _ ->
                grantResults[index] != PackageManager.PERMISSION_GRANTED
            }

            if (deniedPermissions.isEmpty()) {
                // 权限授予成功，显示连接对话框
                if (isLocationEnabled()) {
                    showConnectDialog()
                } else {
                    showLocationDisabledDialog()
                }
            } else {
                // After a denial, a false rationale flag is taken to mean "don't ask again", and
                // the system will no longer show the prompt. One such permission is enough to send
                // the user to settings.
                val permanentlyDenied = deniedPermissions.any { permission ->
                    !shouldShowRequestPermissionRationale(permission)
                }

                if (permanentlyDenied) {
                    // 权限被永久拒绝，引导用户到系统设置
                    showPermissionDeniedDialog(deniedPermissions)
                } else {
                    // 权限被拒绝但可以再次请求
                    Toast.makeText(requireContext(), getString(R.string.bluetooth_permission_needed), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Repeats the Bluetooth and location checks because it is also reached from the permission
     * result, after time has passed since the first checks.
     */
    private fun showConnectDialog() {
        // 再次确保蓝牙已开启
        if (!GDBleSdk.isBluetoothEnabled()) {
            Toast.makeText(requireContext(), getString(R.string.bluetooth_not_enabled), Toast.LENGTH_SHORT).show()
            return
        }

        // 检查位置服务是否开启
        if (!isLocationEnabled()) {
            showLocationDisabledDialog()
            return
        }

        // 显示连接对话框，并传入回调函数
        connectDialog = ConnectDeviceDialog(requireContext()) { device ->
            DeviceManager.currentDevice = device
            // Refreshes the views as soon as a device is chosen, without waiting for the
            // listener's connection callback.
            updateUI()
        }
        connectDialog?.show()
    }

    private fun showDisconnectConfirmDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.disconnect_title))
            .setMessage(getString(R.string.disconnect_confirm_message))
            .setPositiveButton(getString(R.string.confirm)) { _, _ ->
                disconnectDevice()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun disconnectDevice() {
        // The UI is refreshed here directly, and again if the SDK later reports the state change
        // through the listener.
        GDBleSdk.disconnect("user disconnect")
        DeviceManager.clear()
        Toast.makeText(requireContext(), getString(R.string.disconnected), Toast.LENGTH_SHORT).show()
        updateUI()
    }

    /**
     * Builds both states entirely from GDBleSdk.isConnected() and DeviceManager, so it is safe to
     * call repeatedly from any UI-thread path.
     */
    private fun updateUI() {
        // 检查 binding 是否已销毁
        if (_binding == null) return
        
        if (GDBleSdk.isConnected()) {
            // ===== 已连接状态 =====
            binding.tvConnectionStatus.text = getString(R.string.connected)
            binding.btnConnect.text = getString(R.string.disconnect)
            // Shows the name that the connect dialog callback stored in DeviceManager.
            binding.arGlassesTitle.text = DeviceManager.getDeviceName()
            binding.arDescription.text = getString(R.string.ar_description)
            binding.connectionIndicator.setBackgroundResource(R.drawable.connected_indicator)
            
            updateBatteryUI()
        } else {
            // ===== 未连接状态 =====
            binding.tvConnectionStatus.text = getString(R.string.not_connected)
            binding.btnConnect.text = getString(R.string.connect)
            binding.arGlassesTitle.text = getString(R.string.ar_glasses)
            binding.arDescription.text = getString(R.string.ar_description)
            binding.connectionIndicator.setBackgroundResource(R.drawable.disconnected_indicator)
            
            // Hides the battery views on disconnect; any stored level stays in DeviceManager until
            // clear() is called.
            binding.batteryContainer.visibility = View.GONE
        }
    }
    
    private fun updateBatteryUI() {
        // A battery message posted just before the view went away finds no binding.
        if (_binding == null) return
        val batteryLevel = DeviceManager.batteryLevel
        val isCharging = DeviceManager.isCharging
        
        // A stored level of 0 hides the container too, even though the listener accepts 0 as
        // valid.
        if (batteryLevel > 0) {
            binding.batteryContainer.visibility = View.VISIBLE
            updateBatteryIcon(batteryLevel, isCharging)
        } else {
            binding.batteryContainer.visibility = View.GONE
        }
    }
    
    /**
     * 更新电池图标
     * @param batteryLevel 电池电量百分比 (0-100)
     * @param isCharging 是否充电中
     */
    private fun updateBatteryIcon(batteryLevel: Int, isCharging: Boolean) {
        // 根据电池电量选择对应的图标资源
        val iconResource = when {
            // Each band rounds to the nearest ten. For example, 94 falls to the 90 icon and 95 to
            // the 100 icon, 84 shows 80 and 85 shows 90, and anything below 5 shows the empty
            // icon.
            batteryLevel >= 95 -> R.drawable.ic_battery_100
            batteryLevel >= 85 -> R.drawable.ic_battery_90
            batteryLevel >= 75 -> R.drawable.ic_battery_80
            batteryLevel >= 65 -> R.drawable.ic_battery_70
            batteryLevel >= 55 -> R.drawable.ic_battery_60
            batteryLevel >= 45 -> R.drawable.ic_battery_50
            batteryLevel >= 35 -> R.drawable.ic_battery_40
            batteryLevel >= 25 -> R.drawable.ic_battery_30
            batteryLevel >= 15 -> R.drawable.ic_battery_20
            batteryLevel >= 5 -> R.drawable.ic_battery_10
            else -> R.drawable.ic_battery_0
        }
        
        // 设置电池图标
        binding.ivBatteryIcon.setImageResource(iconResource)
        
        // 显示/隐藏闪电图标（充电时显示）
        binding.ivFlashIcon.visibility = if (isCharging) View.VISIBLE else View.GONE
        
        // 显示电量数字
        binding.tvBatteryLevel.text = "${batteryLevel}%"
    }
    
    /**
     * 实现导航到设备连接界面的方法
     * 由于 DeviceFragment 本身就是设备连接界面，这里不需要实现导航逻辑
     */
    override fun navigateToDeviceFragment() {
        // DeviceFragment 本身就是设备连接界面，无需导航
    }
}
