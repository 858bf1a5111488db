/*
 * Receives WeChat SDK callbacks and turns each response into one login result on WeChatCallback.
 * onCreate hands its intent to the shared api, which dispatches to onReq or onResp with this
 * activity as handler.
 */
package com.galnenia.wxapi

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.galnenia.utils.WeChatCallback
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信授权回调 Activity
 * 微信回调时将 code 传给 WeChatCallback
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        // If WeChatCallback.api is null the intent goes unhandled, so no result is reported and
        // this code never calls finish.
        WeChatCallback.api?.handleIntent(intent, this)
    }

    /**
     * Requests are only logged and produce no login result.
     */
    override fun onReq(baseReq: BaseReq?) {
        Log.d(TAG, "onReq: type=${baseReq?.type}")
    }

    /**
     * Every response, including null or non-auth types, ends in exactly one onWeChatLoginResult
     * call, with the empty string meaning failure.
     */
    override fun onResp(baseResp: BaseResp?) {
        val type = baseResp?.type
        val errCode = baseResp?.errCode
        val errStr = baseResp?.errStr
        Log.d(TAG, "onResp: type=$type, errCode=$errCode, errStr=$errStr")

        // 登录授权回调（COMMAND_SENDAUTH）
        if (baseResp != null && baseResp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            val authResp = baseResp as? SendAuth.Resp
            val code = authResp?.code ?: ""
            val errCodeAuth = authResp?.errCode ?: -1

            Log.d(TAG, "授权码: $code, 错误码: $errCodeAuth")

            // Success needs both ERR_OK and a non-empty code. A failed SendAuth.Resp cast falls
            // back to -1, so it is reported as failure.
            if (errCodeAuth == BaseResp.ErrCode.ERR_OK && code.isNotEmpty()) {
                // 微信授权成功，将 code 传给回调
                WeChatCallback.onWeChatLoginResult(code)
            } else {
                // 授权失败，通知失败
                WeChatCallback.onWeChatLoginResult("")
            }
        } else {
            // 其他类型回调，按登录失败通知
            WeChatCallback.onWeChatLoginResult("")
        }

        // Finish runs in every branch, closing the activity once the result is delivered.
        finish()
    }

    companion object {
        private const val TAG = "WXEntryActivity"
    }
}
