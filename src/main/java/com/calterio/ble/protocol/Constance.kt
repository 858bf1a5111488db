/*
 * Builds the messages the BLE protocol layer sends: shared BleMsg templates, functions that copy a
 * template with a package name or media query, and key events already serialized to JSON by
 * GsonHolder.gson. The by lazy values are built once, on first access, and then reused. Key event
 * values are String, not BleMsg, so they go out as ready JSON without another serialization step.
 */
package com.calterio.ble.protocol

import android.view.KeyEvent

/**
 * Media type strings; MEDIA_TYPE_PHOTO is the default type in getViewMediaAction.
 */
const val MEDIA_TYPE_PHOTO = "image"
const val MEDIA_TYPE_VIDEO = "video"


/**
 * Bare command acknowledgement: only the action and CMD.ACK are set, and the other two arguments
 * are null.
 */
val CMD_ACK by lazy { BleMsg(Action.CMD, null, null, CMD.ACK) }
val CMD_RELOAD by lazy {
    BleMsg(Action.CMD, null, null, CMD.RELOAD)
}

val CMD_ERROR by lazy {
    BleMsg(Action.CMD, null, null, CMD.ERROR)
}

/**
 * 重定向App
 */
@JvmName("getAppConfigMsg")
fun getAppConfigMsg(pkg: String): BleMsg {
    // copy replaces only pkg, so each call gets its own message and the shared template is left as
    // it was; the result carries Action.LOAD_APP_DATA with CMD.ACK.
    return RELOAD_MSG.copy(pkg = pkg)
}

private val RELOAD_MSG by lazy {
    BleMsg(Action.LOAD_APP_DATA, null, null, CMD.ACK)
}

/**
 * 指示当前唤醒app是啥
 */
private val OPEN_APP_FLAG by lazy {
    BleMsg(Action.OPEN_APP, null, null, CMD.ACK)
}

@JvmName("setOpenAppFlag")
fun setOpenAppFlag(pkg: String): BleMsg {
    // Sets no state; it only returns the OPEN_APP template copied with the given pkg.
    return OPEN_APP_FLAG.copy(pkg = pkg)
}

/**
 * 获取设备信息
 */
private val GET_DEVICE_INFO by lazy {
    BleMsg(Action.DEVICE_INFO, null, null, CMD.ACK)
}

/**
 * 获取设备信息
 */
@JvmName("getDeviceInfo")
fun getDeviceInfo(pkg: String): BleMsg {
    // Unlike DEVICE_INFO_ACTION, whose cmd is null, this request carries CMD.ACK and the caller's
    // pkg.
    return GET_DEVICE_INFO.copy(pkg = pkg)
}

/**
 * Serialized once on first access; cmd is null and only the payload key is set.
 */
val KEY_EVENT_UP: String by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            Action.KEY_EVENT, null, Payload(
                key = KeyEvent.KEYCODE_DPAD_UP
            ), null
        )
    )
}
val KEY_EVENT_DOWN: String by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            Action.KEY_EVENT, null, Payload(
                key = KeyEvent.KEYCODE_DPAD_DOWN
            ), null
        )
    )
}
val KEY_EVENT_LEFT: String by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            Action.KEY_EVENT, null, Payload(
                key = KeyEvent.KEYCODE_DPAD_LEFT
            ), null
        )
    )
}
val KEY_EVENT_RIGHT: String by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            Action.KEY_EVENT, null, Payload(
                key = KeyEvent.KEYCODE_DPAD_RIGHT
            ), null
        )
    )
}
val KEY_EVENT_CENTER: String by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            Action.KEY_EVENT, null, Payload(
                key = KeyEvent.KEYCODE_DPAD_CENTER
            ), null
        )
    )
}

val KEY_EVENT_BACK: String by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            Action.KEY_EVENT, null, Payload(
                key = KeyEvent.KEYCODE_BACK
            ), null
        )
    )
}

val KEY_EVENT_HOME: String by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            Action.KEY_EVENT, null, Payload(
                key = KeyEvent.KEYCODE_HOME
            ), null
        )
    )
}


/**
 * 查看媒体缩略图
 */
val VIEW_FILE_ACTION = BleMsg(Action.VIEW_FILE, null, null, null)

/**
 * 下载媒体文件
 */
val DOWNLOAD_FILE_ACTION = BleMsg(Action.DOWNLOAD_FILE, null, null, null)

/**
 * 删除单个文件
 */
val DELETE_FILE_ACTION = BleMsg(Action.DELETE_FILE, null, null, null)

/**
 * 重命名单个文件
 */
val RENAME_FILE_ACTION = BleMsg(Action.RENAME_FILE, null, null, null)

/**
 * 删除媒体文件
 */
val DELETE_MEDIA_ACTION = BleMsg(Action.DELETE_MEDIA, null, null, null)

/**
 * 网络配置
 */
val NET_CONNECT_CONFIG = BleMsg(Action.NET_CONNECT_CONFIG, null, null, null)

/**
 * 设备信息的查询
 */
val DEVICE_INFO_ACTION = BleMsg(Action.DEVICE_INFO, null, null, null)

/**
 * 媒体浏览
 */
val VIEW_MEDIA = BleMsg(Action.VIEW_MEDIA, null, null, null)


/**
 * 开启wifi 热点
 */
val WIFI_START_ACTION = BleMsg(Action.WIFI_SERVICE_START, null, null, null)

/**
 * 关闭wifi热点
 */
val WIFI_STOP_ACTION = BleMsg(Action.WIFI_SERVICE_STOP, null, null, null)

/**
 * 清空命令
 */
val CMD_CLEAR_ACTION = BleMsg(Action.CMD, null, null, CMD.CLEAR)


/**
 * The MediaRequest is turned into a JSON string and stored in payload.mediaRequest, so the sent
 * message nests JSON inside a string field. Example: getViewMediaAction(MEDIA_TYPE_VIDEO, 2) asks
 * for type video, page 2, pageSize 100.
 */
fun getViewMediaAction(
    type: String = MEDIA_TYPE_PHOTO,
    page: Int = 1,
    pageSize: Int = 100
): BleMsg = VIEW_MEDIA.copy(
    payload = Payload(
        mediaRequest = GsonHolder.gson.toJson(
            MediaRequest(
                type = type,
                page = page,
                pageSize = pageSize
            )
        )
    )
)

/**
 * Refresh is sent as the F5 key code through the same KEY_EVENT action as the D-pad keys.
 */
val KEY_EVENT_REFRESH: String by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            Action.KEY_EVENT, null, Payload(
                key = KeyEvent.KEYCODE_F5
            ), null
        )
    )
}
