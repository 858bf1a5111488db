/*
 * Runs a modal Bluetooth device picker. It checks that Bluetooth is on and that scan permissions
 * are granted, scans through GDBleSdk, and lists the devices found. After the user confirms in a
 * second dialog, it connects to the chosen device and passes it to the caller. Each SDK callback
 * posts its work to a main-looper handler before it touches views or the shared flags isScanning
 * and isConnecting. Those flags decide which events may change the screen: scan results count only
 * while scanning, and connection results only while connecting.
 */
package com.galnenia.ui.widget

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.calterio.ble.GDBleDevice
import com.calterio.ble.GDBleListener
import com.calterio.ble.GDBleSdk
import com.calterio.ble.protocol.BleMsg
import com.galnenia.R

/**
 * onDeviceConnected is invoked from a handler post only after the SDK reports a connection during
 * a connect attempt, and only after this dialog has dismissed itself.
 */
class ConnectDeviceDialog(
    context: Context,
    private val onDeviceConnected: (GDBleDevice) -> Unit
) : Dialog(context, R.style.UpdateDialogTheme) {

    // UI控件
    private lateinit var tvDialogTitle: TextView
    private lateinit var layoutSearching: View
    private lateinit var progressSearching: ProgressBar
    private lateinit var tvSearchStatus: TextView
    private lateinit var layoutFound: View
    private lateinit var tvDeviceName: TextView
    private lateinit var btnCancelSearch: MaterialButton
    private lateinit var btnConnectDevice: MaterialButton
    private lateinit var tvErrorMsg: TextView
    private lateinit var btnCloseDialog: TextView
    private lateinit var deviceListContainer: LinearLayout

    // 状态
    private var isScanning = false
    private var isConnecting = false
    /**
     * Holds only devices from the current scan: startScan clears it, and onDeviceFound skips any
     * address already present.
     */
    private val foundDevices = mutableListOf<GDBleDevice>()
    /**
     * Set just before GDBleSdk.connect and read when the connection succeeds; nothing clears it.
     */
    private var connectingDevice: GDBleDevice? = null // 正在连接的设备
    /**
     * Main-looper handler shared by the SDK posts and the scan timeout; startScan wipes every
     * pending callback on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    // BLE回调
    private val sdkListener = object : GDBleListener {
        override fun onDeviceFound(device: GDBleDevice) {
            handler.post {
                // Drops devices reported after the scan has stopped, whether by timeout, error or
                // connect, and repeated addresses.
                if (isScanning && !foundDevices.any { it.address == device.address }) {
                    foundDevices.add(device)
                    if (foundDevices.isNotEmpty()) {
                        // The list is redrawn on each new device, so it grows while scanning
                        // continues; isScanning stays true, so the timeout can still fire and
                        // redraw it again.
                        showDeviceList()
                    }
                }
            }
        }

        // Acts only when the SDK reports a stop while this dialog still thinks it is scanning. The
        // flag is checked again inside the post because the timeout may have stopped the scan
        // first; a restart drops the post.
        override fun onScanStateChanged(scanning: Boolean) {
            if (!scanning && isScanning) {
                handler.post {
                    if (isScanning) {
                        stopScan()
                        if (foundDevices.isEmpty()) {
                            showError(context.getString(R.string.no_device_found))
                        } else {
                            showDeviceList()
                        }
                    }
                }
            }
        }

        override fun onConnectionStateChanged(connected: Boolean) {
            // The flag is read before posting, so connection changes that arrive when no connect
            // was started are ignored.
            if (connected && isConnecting) {
                handler.post {
                    // dismiss runs first, so the scan is stopped and the listener removed before
                    // the caller receives the device.
                    dismiss()
                    connectingDevice?.let { onDeviceConnected(it) }
                }
            } else if (!connected && isConnecting) {
                handler.post {
                    // Resetting the flag makes later disconnect events do nothing, and showError
                    // brings back the close button.
                    isConnecting = false
                    showError(context.getString(R.string.connection_failed))
                }
            }
        }

        override fun onMessageReceived(message: BleMsg) {}
        override fun onRawMessageReceived(json: String) {}
        override fun onFileReceived(absolutePath: String) {}
        // A connect in progress takes priority, so an error during connection is reported as a
        // connection failure, not a scan failure. An error in neither state is only dropped.
        override fun onError(error: Throwable) {
            handler.post {
                if (isConnecting) {
                    isConnecting = false
                    showError("${context.getString(R.string.connection_failed)}: ${error.message}")
                } else if (isScanning) {
                    showError("${context.getString(R.string.scan_failed)}: ${error.message}")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_connect_device)
        // The dialog takes 90% of the screen width; for example, 1080 px gives 972 px.
        window?.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        initViews()
        initListeners()
        // Must run after initViews, because startScan and showError write to the bound views.
        checkPermissionsAndStartScan()
    }

    private fun initViews() {
        tvDialogTitle = findViewById(R.id.tvDialogTitle)
        layoutSearching = findViewById(R.id.layoutSearching)
        progressSearching = findViewById(R.id.progressSearching)
        tvSearchStatus = findViewById(R.id.tvSearchStatus)
        layoutFound = findViewById(R.id.layoutFound)
        tvDeviceName = findViewById(R.id.tvDeviceName)
        btnCancelSearch = findViewById(R.id.btnCancelSearch)
        btnConnectDevice = findViewById(R.id.btnConnectDevice)
        tvErrorMsg = findViewById(R.id.tvErrorMsg)
        btnCloseDialog = findViewById(R.id.btnCloseDialog)
        deviceListContainer = findViewById(R.id.deviceListContainer)
    }

    private fun initListeners() {
        // Restarts from scratch rather than only stopping: the old scan ends, and startScan resets
        // the list and the timeout.
        btnCancelSearch.setOnClickListener {
            stopScan()
            startScan()
        }

        btnCloseDialog.setOnClickListener {
            stopScan()
            dismiss()
        }

        // The back key and outside taps cannot close the dialog, so closing happens through the
        // close button or a successful connection.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    private fun checkPermissionsAndStartScan() {
        // With Bluetooth off, the error and close button are shown and no scan is started.
        if (!GDBleSdk.isBluetoothEnabled()) {
            showError(context.getString(R.string.bluetooth_not_enabled))
            return
        }
        val missing = mutableListOf<String>()
        // API 31 and later checks the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions;
        // older versions check the legacy BLUETOOTH and BLUETOOTH_ADMIN. The list is only tested
        // for emptiness, and no request is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH_SCAN)
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH)
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH_ADMIN)
        }
        if (missing.isNotEmpty()) {
            showError(context.getString(R.string.bluetooth_permission_required))
            return
        }
        startScan()
    }

    private fun startScan() {
        // Clearing the list, flags and pending callbacks means a restart shows only devices from
        // the new scan, and the previous scan's stop event and timeout cannot end this one early.
        handler.removeCallbacksAndMessages(null)
        foundDevices.clear()
        isScanning = true
        isConnecting = false
        layoutSearching.visibility = View.VISIBLE
        layoutFound.visibility = View.GONE
        tvErrorMsg.visibility = View.GONE
        btnCloseDialog.visibility = View.GONE
        tvDialogTitle.text = context.getString(R.string.connect_device)
        tvSearchStatus.text = context.getString(R.string.searching_device)
        progressSearching.visibility = View.VISIBLE
        btnConnectDevice.visibility = View.GONE

        // Removing before adding keeps a restart from registering the same listener twice.
        GDBleSdk.removeListener(sdkListener)
        GDBleSdk.addListener(sdkListener)
        GDBleSdk.startScan(10000)

        // Local timeout 11000 ms after start, one more than the value passed to the SDK. It ends
        // the scan itself if the SDK stop event has not already done so.
        handler.postDelayed({
            if (isScanning) {
                stopScan()
                if (foundDevices.isEmpty()) {
                    showError(context.getString(R.string.no_device_found))
                } else {
                    showDeviceList()
                }
            }
        }, 11000)
    }

    private fun stopScan() {
        // The guard makes repeat calls harmless: the SDK stop is issued only while this dialog
        // believes a scan is running.
        if (isScanning) {
            GDBleSdk.stopScan()
            isScanning = false
        }
    }

    private fun getDeviceDisplayName(device: GDBleDevice): String {
        // A null or blank name falls back to the default string built from the last four address
        // characters; for example, "AA:BB:CC:DD:EE:FF" gives "E:FF".
        return device.name?.takeIf { it.isNotBlank() } ?: context.getString(R.string.default_device_name, device.address.takeLast(4))
    }

    private fun showDeviceList() {
        layoutSearching.visibility = View.GONE
        layoutFound.visibility = View.VISIBLE
        tvDialogTitle.text = context.getString(R.string.device_found_title)
        btnCloseDialog.visibility = View.VISIBLE
        // Reached when the list is empty: the message is shown inside the found layout with the
        // close button.
        if (foundDevices.isEmpty()) {
            tvErrorMsg.visibility = View.VISIBLE
            tvErrorMsg.text = context.getString(R.string.no_device_found)
            return
        }
        tvErrorMsg.visibility = View.GONE
        // One device gets the name field and a connect button; two or more get a tappable row
        // each.
        if (foundDevices.size == 1) {
            val device = foundDevices[0]
            tvDeviceName.visibility = View.VISIBLE
            deviceListContainer.visibility = View.GONE
            tvDeviceName.text = getDeviceDisplayName(device)
            btnConnectDevice.visibility = View.VISIBLE
            btnConnectDevice.setOnClickListener { showPairingDialog(device) }
        } else {
            tvDeviceName.visibility = View.GONE
            btnConnectDevice.visibility = View.GONE
            deviceListContainer.visibility = View.VISIBLE
            // Clearing first keeps repeated redraws during a scan from duplicating rows.
            deviceListContainer.removeAllViews()
            foundDevices.forEach { device ->
                val itemView = layoutInflater.inflate(R.layout.item_device_name, null)
                val tvName = itemView.findViewById<TextView>(R.id.tvDeviceNameItem)
                tvName.text = getDeviceDisplayName(device)
                itemView.setOnClickListener { showPairingDialog(device) }
                deviceListContainer.addView(itemView)
            }
        }
    }

    /**
     * Confirmation step: Confirm closes this dialog and connects, while Cancel only closes it and
     * leaves the list and scan state as they were.
     */
    private fun showPairingDialog(device: GDBleDevice) {
        val pairDialog = Dialog(context, R.style.UpdateDialogTheme)
        pairDialog.setContentView(R.layout.dialog_bluetooth_pair)
        pairDialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        val tvName = pairDialog.findViewById<TextView>(R.id.tvPairDeviceName)
        val btnConfirm = pairDialog.findViewById<MaterialButton>(R.id.btnConfirmPair)
        val btnCancel = pairDialog.findViewById<MaterialButton>(R.id.btnCancelPair)
        tvName.text = getDeviceDisplayName(device)
        btnConfirm.text = context.getString(R.string.confirm)
        btnCancel.text = context.getString(R.string.cancel)
        btnConfirm.setOnClickListener {
            pairDialog.dismiss()
            connectDevice(device)
        }
        btnCancel.setOnClickListener { pairDialog.dismiss() }
        pairDialog.show()
    }

    private fun connectDevice(device: GDBleDevice) {
        connectingDevice = device
        // The scan ends here, so its results and timeout cannot replace the connecting screen.
        stopScan()
        // Set after stopScan so that the scan-state and error callbacks now take the connection
        // branch.
        isConnecting = true
        tvDialogTitle.text = context.getString(R.string.connecting_device)
        layoutFound.visibility = View.GONE
        layoutSearching.visibility = View.VISIBLE
        tvSearchStatus.text = context.getString(R.string.connecting)
        progressSearching.visibility = View.VISIBLE
        btnCloseDialog.visibility = View.GONE
        // The outcome arrives through onConnectionStateChanged or onError.
        GDBleSdk.connect(device)
    }

    /**
     * Shared by scan and connection failures; the status text is always set to the scan-failed
     * string. It clears isScanning so later scan events are ignored, but it does not call the SDK
     * stop.
     */
    private fun showError(msg: String) {
        Log.e("ConnectDialog", msg)
        tvErrorMsg.text = msg
        tvErrorMsg.visibility = View.VISIBLE
        tvSearchStatus.text = context.getString(R.string.scan_failed)
        progressSearching.visibility = View.GONE
        btnCloseDialog.visibility = View.VISIBLE
        isScanning = false
    }

    /**
     * Every close path, button or successful connection, comes through here, so the scan stops and
     * the SDK listener is unregistered before the window goes.
     */
    override fun dismiss() {
        stopScan()
        GDBleSdk.removeListener(sdkListener)
        super.dismiss()
    }
}
