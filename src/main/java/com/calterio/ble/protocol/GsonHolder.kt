package com.calterio.ble.protocol

import com.google.gson.Gson

/** 全局共用的 Gson 实例 */
object GsonHolder {
    val gson: Gson = Gson()
}
