package com.galnenia.ui.base

import androidx.fragment.app.Fragment
import com.calterio.ble.GDBleSdk

/**
 * 基础 Fragment 类
 * 用于统一处理设备连接检测等公共功能
 * 确保所有业务 Fragment 在使用设备时都处于连接状态
 */
abstract class BaseFragment : Fragment() {
    
    /**
     * 是否在 onResume 时检查连接状态
     * 默认为 true，子类可以重写此属性来禁用连接检查
     */
    protected open val checkConnectionOnResume: Boolean = true
    
    override fun onResume() {
        super.onResume()
        
        // Checked on every resume, so coming back to this screen after the link dropped still
        // redirects. Subclasses override the flag to false to skip it.
        if (checkConnectionOnResume && !GDBleSdk.isConnected()) {
            navigateToDeviceFragment()
        }
    }
    
    /**
     * 导航到设备连接界面
     * 子类必须实现此方法来定义导航逻辑
     */
    abstract fun navigateToDeviceFragment()
    
    /**
     * 检查连接状态，已连接则执行指定操作，否则导航到设备连接界面
     * 提供便捷的连接状态检查方法
     * @param action 如果已连接时执行的操作
     */
    protected fun requireConnection(action: () -> Unit) {
        if (GDBleSdk.isConnected()) {
            action()
        } else {
            navigateToDeviceFragment()
        }
    }
}
