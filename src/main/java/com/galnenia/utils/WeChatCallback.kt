/*
 * Holds a one-shot handler: setCallback stores it, and onWeChatLoginResult passes the code to it
 * once, then clears it.
 */
package com.galnenia.utils

import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * 微信授权回调处理
 */
object WeChatCallback {
    // 微信API实例
    var api: IWXAPI? = null
    
    private var callback: ((String) -> Unit)? = null
    
    fun setCallback(cb: (String) -> Unit) {
        callback = cb
    }
    
    fun onWeChatLoginResult(code: String) {
        callback?.invoke(code)
        callback = null
    }
}
