/*
 * Hosts the main navigation screen, gated on a saved login flag: without that flag the activity
 * hands off to LoginActivity and finishes. Otherwise it may adjust window flags when isMiui is
 * set, then inflates the layout and binds the bottom navigation to the NavController. It then
 * registers a listener that shows that bar only on the three MAIN_PAGES destinations. Runtime
 * permissions missing for the running SDK level are requested last, and the result decides between
 * a toast and a dialog that links to app settings. Because navController is lateinit,
 * initializeNavigation has to run before setupNavigationListener or onSupportNavigateUp touch it.
 */
package com.galnenia

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.galnenia.databinding.ActivityMainBinding
import com.galnenia.utils.LocaleManager

class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Request code that onRequestPermissionsResult matches to pick out the results of
         * checkAndRequestPermissions.
         */
        private const val REQUEST_PERMISSIONS = 1001
        
        // 使用常量避免每次创建 Set
        private val MAIN_PAGES = setOf(
            R.id.navigation_device,
            R.id.navigation_settings,
            R.id.navigation_gallery
        )
        
        /**
         * Preferences file and key read in onCreate. The flag defaults to false, so a missing or
         * cleared entry sends the user to LoginActivity.
         */
        private const val PREF_NAME = "login_prefs"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * Set once in onCreate from checkIsMiui; it later decides whether a failed setup is retried
     * through applyMiuiFallback.
     */
    private var isMiui: Boolean = false
    private var miuiWithGesture: Boolean = false
    
    // 缓存 NavController
    private lateinit var navController: androidx.navigation.NavController
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 检查登录状态
        val prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val isLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        
        // The return after finish stops the rest of onCreate, so binding and navController are
        // never initialized for an activity that is closing.
        if (!isLoggedIn) {
            // 如果未登录，跳转到登录页面
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        
        // 检测MIUI系统
        isMiui = checkIsMiui()
        // Runs before inflation, so the window flags from applyMiuiCompatibility are already in
        // place when the content view is set.
        if (isMiui) {
            Log.d(TAG, "检测到MIUI系统，应用兼容性处理")
            miuiWithGesture = checkMiuiGestureNavigation()
            applyMiuiCompatibility()
        }
        
        // An exception anywhere in this block is logged. Only when isMiui is set is a second
        // attempt made; otherwise the activity keeps whatever setup finished before the throw.
        try {
            // 初始化视图绑定
            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)
            
            // 隐藏 ActionBar
            supportActionBar?.hide()
            
            // 初始化导航（先初始化）
            initializeNavigation()
            
            // 然后设置导航监听器
            setupNavigationListener()
            
            // 检查并请求权限
            checkAndRequestPermissions()
            
        } catch (e: Exception) {
            Log.e(TAG, "Activity 创建失败", e)
            if (isMiui) {
                applyMiuiFallback()
            }
        }
    }
    
    /**
     * 检查并请求权限
     */
    private fun checkAndRequestPermissions() {
        // 检查是否有必要的权限
        val needPermissions = getRequiredPermissions().filter {
            // Keeps only the permissions not yet granted, so a device that already has them all
            // makes no request at all.
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        
        if (needPermissions.isNotEmpty()) {
            // 请求权限；被永久拒绝时由 onRequestPermissionsResult 引导用户去设置
            ActivityCompat.requestPermissions(
                this,
                needPermissions.toTypedArray(),
                REQUEST_PERMISSIONS
            )
        } else {
            Log.d(TAG, "所有必要权限已授予")
        }
    }
    
    /**
     * 获取APP运行需要的权限列表
     */
    private fun getRequiredPermissions(): List<String> {
        // Branches are tested from the newest level down. For example, API 31 takes the first
        // branch and API 29 or 30 the second, while anything below 29 asks for coarse location
        // instead of fine.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                // Android 12+ 需要新的蓝牙权限
                listOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                // Android 10-11 需要精确位置
                listOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }
            else -> {
                // Android 9 及以下
                listOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }
        }
    }
    
    /**
     * 显示权限被永久拒绝的对话框
     */
    private fun showPermissionDeniedDialog(deniedPermissions: List<String>) {
        // Maps each denied permission to a display label, one per line. A permission outside these
        // six is shown by its raw name.
        val permissionNames = deniedPermissions.joinToString("\n") { permission ->
            when (permission) {
                Manifest.permission.BLUETOOTH_SCAN -> "蓝牙扫描"
                Manifest.permission.BLUETOOTH_CONNECT -> "蓝牙连接"
                Manifest.permission.BLUETOOTH -> "蓝牙"
                Manifest.permission.BLUETOOTH_ADMIN -> "蓝牙管理"
                Manifest.permission.ACCESS_FINE_LOCATION -> "精确位置"
                Manifest.permission.ACCESS_COARSE_LOCATION -> "大致位置"
                else -> permission
            }
        }
        
        // The dialog is not cancelable, so the user has to pick one of the two buttons to close
        // it.
        AlertDialog.Builder(this)
            .setTitle("权限不足")
            .setMessage("连接眼镜需要以下权限，请前往设置中手动开启：\n\n$permissionNames")
            .setPositiveButton("去设置") { _, _ ->
                // 跳转到应用设置页面
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // The package: URI points the settings screen at this app's own details page.
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
            .setNegativeButton("取消", null)
            .setCancelable(false)
            .show()
    }
    
    /**
     * 处理权限请求结果
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        when (requestCode) {
            REQUEST_PERMISSIONS -> {
                // 检查结果
                val deniedPermissions = permissions.filterIndexed { index, _ ->
                    grantResults[index] != PackageManager.PERMISSION_GRANTED
                }
                
                if (deniedPermissions.isEmpty()) {
                    // 所有权限都授予了
                    Toast.makeText(this, "权限已授予，可以连接眼镜了", Toast.LENGTH_SHORT).show()
                } else {
                    // 检查是否有权限被永久拒绝
                    val permanentlyDenied = deniedPermissions.any { permission ->
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                    }
                    
                    if (permanentlyDenied) {
                        showPermissionDeniedDialog(deniedPermissions)
                    } else {
                        // 权限被拒绝，但可以再次请求
                        Toast.makeText(this, "需要授予必要权限才能连接眼镜", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
    
    /**
     * 重写 attachBaseContext 来应用保存的语言设置
     */
    override fun attachBaseContext(newBase: Context) {
        // Wraps the context before it is attached, because a ContextWrapper accepts its base
        // context only once.
        val context = LocaleManager.applyLanguage(newBase)
        super.attachBaseContext(context)
    }
    
    /**
     * 检测是否为MIUI系统
     */
    private fun checkIsMiui(): Boolean {
        return try {
            // Both strings are lowercased first, so a mixed-case value still matches; any one of
            // the four substring checks is enough.
            val manufacturer = Build.MANUFACTURER.lowercase()
            val brand = Build.BRAND.lowercase()
            manufacturer.contains("xiaomi") || 
            manufacturer.contains("redmi") ||
            brand.contains("xiaomi") ||
            brand.contains("redmi")
        } catch (e: Exception) {
            // Any failure while reading the build fields counts as no match.
            false
        }
    }
    
    /**
     * 检查MIUI手势导航状态
     */
    private fun checkMiuiGestureNavigation(): Boolean {
        return try {
            // Reads a global setting with a default of 0, so a device without the key reports
            // false. Any nonzero value counts as gesture mode.
            val gestureMode = Settings.Global.getInt(
                contentResolver, 
                "navigation_gesture", 
                0
            )
            gestureMode != 0
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 应用MIUI特定的兼容性设置
     */
    private fun applyMiuiCompatibility() {
        // MIUI特定的窗口标志
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        
        // Keeps the content laid out inside the system bars even though translucent flags were
        // just added.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        
        // 设置状态栏颜色（针对MIUI优化）
        @Suppress("DEPRECATION")
        window.statusBarColor = android.graphics.Color.BLACK
    }
    
    /**
     * MIUI降级方案，使用传统XML布局
     */
    private fun applyMiuiFallback() {
        Log.w(TAG, "应用MIUI降级方案")
        
        // Removes the translucency flags that applyMiuiCompatibility added, then repeats the
        // inflate and navigation steps from onCreate. Permissions are not requested again on this
        // path.
        try {
            // 清理可能导致问题的标志
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            
            // 设置基本窗口属性
            WindowCompat.setDecorFitsSystemWindows(window, true)
            @Suppress("DEPRECATION")
            window.statusBarColor = android.graphics.Color.BLACK
            
            // 重新初始化布局
            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)
            supportActionBar?.hide()
            
            // 重新初始化导航
            initializeNavigation()
            setupNavigationListener()
            
        } catch (e: Exception) {
            // A second failure is only logged, and no further attempt is made.
            Log.e(TAG, "MIUI降级方案也失败", e)
        }
    }
    
    /**
     * 初始化设置导航监听器
     */
    private fun setupNavigationListener() {
        // 监听目的地变化
        navController.addOnDestinationChangedListener { controller, destination, arguments ->
            // 根据当前页面设置底部导航栏的显示/隐藏
            val shouldShow = destination.id in MAIN_PAGES
            // Runs on every destination change. GONE is used rather than INVISIBLE, so the bar
            // gives up its space on screens outside MAIN_PAGES.
            binding.bottomNavigation.visibility = if (shouldShow) {
                android.view.View.VISIBLE
            } else {
                android.view.View.GONE
            }
            
            Log.d(TAG, "当前页面ID: ${destination.id}, 显示导航栏: $shouldShow")
        }
    }
    
    /**
     * 初始化导航控制器，设置底部导航栏与导航图的联动
     */
    private fun initializeNavigation() {
        // Prefers the NavHostFragment's controller. If the cast yields null, findNavController
        // looks the controller up through the view, which needs the content view already set.
        try {
            // 从 NavHostFragment 获取 NavController
            val navHostFragment = supportFragmentManager
                .findFragmentById(R.id.nav_host_fragment) as? androidx.navigation.fragment.NavHostFragment
            navController = navHostFragment?.navController 
                ?: this.findNavController(R.id.nav_host_fragment)
            
            // 将底部导航与导航控制器联动
            binding.bottomNavigation.setupWithNavController(navController)
        } catch (e: Exception) {
            Log.e(TAG, "初始化 Navigation 失败", e)
        }
    }
    
    override fun onSupportNavigateUp(): Boolean {
        // 处理返回按钮，如果导航控制器不能向上导航则执行默认操作
        return try {
            // navigateUp returns false at the graph's start destination, which hands the call to
            // the superclass. Any exception, including an uninitialized navController, also falls
            // back to the superclass.
            navController.navigateUp() || super.onSupportNavigateUp()
        } catch (e: Exception) {
            super.onSupportNavigateUp()
        }
    }
    
    // 公共方法：重启当前Activity
    fun restart() {
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes every activity in the task and starts a fresh
        // MainActivity, so attachBaseContext and onCreate run again on the new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // startActivity has to come first, because the overridePendingTransition call that follows
        // applies to the transition just started.
        startActivity(intent)
        
        // 使用淡入淡出过渡动画
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }
}
