/*
 * Defines the prebuilt BleMsg templates and JSON strings that this protocol sends over BLE.
 * Private ACK templates are combined with a package name through copy(pkg = ...) in the public
 * helper functions. Key events are stored as ready-made JSON strings rather than BleMsg objects.
 * Lazy values are built on first access, while the plain vals are created when the file's
 * top-level state is initialised.
 */
package com.calterio.c_ble.protocol

import android.view.KeyEvent

private val RELOAD_MSG by lazy {
    BleMsg(action = Action.LOAD_APP_DATA, cmd = CMD.ACK)
}
const val MEDIA_TYPE_VIDEO = "video"
const val MEDIA_TYPE_PHOTO = "image"
private val OPEN_APP_FLAG by lazy {
    BleMsg(action = Action.OPEN_APP, cmd = CMD.ACK)
}
private val GET_DEVICE_INFO by lazy {
    BleMsg(action = Action.DEVICE_INFO, cmd = CMD.ACK)
}
/**
 * Serialised with GsonHolder.gson once, on first read, and then reused; each key-event string
 * carries only the KEY_EVENT action and one Android key code.
 */
val KEY_EVENT_UP by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            action = Action.KEY_EVENT,
            payload = Payload(keyCode = KeyEvent.KEYCODE_DPAD_UP)
        )
    )
}
val KEY_EVENT_DOWN by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            action = Action.KEY_EVENT,
            payload = Payload(keyCode = KeyEvent.KEYCODE_DPAD_DOWN)
        )
    )
}
val KEY_EVENT_LEFT by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            action = Action.KEY_EVENT,
            payload = Payload(keyCode = KeyEvent.KEYCODE_DPAD_LEFT)
        )
    )
}

val KEY_EVENT_RIGHT by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            action = Action.KEY_EVENT,
            payload = Payload(keyCode = KeyEvent.KEYCODE_DPAD_RIGHT)
        )
    )
}

val KEY_EVENT_CENTER by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            action = Action.KEY_EVENT,
            payload = Payload(keyCode = KeyEvent.KEYCODE_DPAD_CENTER)
        )
    )
}

val KEY_EVENT_BACK by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            action = Action.KEY_EVENT,
            payload = Payload(keyCode = KeyEvent.KEYCODE_BACK)
        )
    )
}
val KEY_EVENT_HOME by lazy {
    GsonHolder.gson.toJson(
        BleMsg(
            action = Action.KEY_EVENT,
            payload = Payload(keyCode = KeyEvent.KEYCODE_HOME)
        )
    )
}
/**
 * These are shared single instances, so variants should be derived with copy, as the helper
 * functions below do, rather than by mutating them.
 */
val VIEW_FILE_ACTION = BleMsg(action = Action.VIEW_FILE)
val DOWNLOAD_FILE_ACTION = BleMsg(action = Action.DOWNLOAD_FILE)
val DELETE_FILE_ACTION = BleMsg(action = Action.DELETE_FILE)
val RENAME_FILE_ACTION = BleMsg(action = Action.RENAME_FILE)
val DELETE_MEDIA_ACTION = BleMsg(action = Action.DELETE_MEDIA)
val NET_CONNECT_CONFIG = BleMsg(action = Action.NET_CONNECT_CONFIG)
val DEVICE_INFO_ACTION = BleMsg(action = Action.DEVICE_INFO)
fun getDeviceInfo(pkg: String): BleMsg {
    return GET_DEVICE_INFO.copy(pkg = pkg)
}

val VIEW_MEDIA = BleMsg(action = Action.VIEW_MEDIA)
/**
 * The payload data is itself a JSON string, so it is encoded twice once the outer message is
 * serialised; for example, getViewMediaAction(MEDIA_TYPE_VIDEO, 2) builds MediaRequest("video", 2,
 * 100).
 */
fun getViewMediaAction(
    type: String = MEDIA_TYPE_PHOTO,
    page: Int = 1,
    pageSize: Int = 100
): BleMsg {
    return VIEW_MEDIA.copy(payload = Payload(data = GsonHolder.gson.toJson(MediaRequest(type, page, pageSize))))
}
val WIFI_START_ACTION = BleMsg(action = Action.WIFI_SERVICE_START)
val WIFI_STOP_ACTION = BleMsg(action = Action.WIFI_SERVICE_STOP)
val CMD_ACK by lazy {
    BleMsg(action = Action.CMD, cmd = CMD.ACK)
}

val CMD_CLEAR_ACTION = BleMsg(action = Action.CMD, cmd = CMD.CLEAR)
val CMD_RELOAD by lazy {
    BleMsg(action = Action.CMD, cmd = CMD.RELOAD)
}
val CMD_ERROR by lazy {
    BleMsg(action = Action.CMD, cmd = CMD.ERROR)
}
/**
 * Both helpers return copies of private ACK templates with pkg set, leaving those templates
 * unchanged.
 */
fun setOpenAppFlag(pkg: String): BleMsg {
    return OPEN_APP_FLAG.copy(pkg = pkg)
}
fun getAppConfigMsg(pkg: String): BleMsg {
    return RELOAD_MSG.copy(pkg = pkg)
}
