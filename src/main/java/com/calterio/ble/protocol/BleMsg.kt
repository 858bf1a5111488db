package com.calterio.ble.protocol

import com.google.gson.annotations.SerializedName

/**
 * 眼镜与手机之间的一条 JSON 消息。key events and replies put their content in data; file requests
 * from GDBleSdk put it in payload and the app package in ack. Null fields are left out of the JSON.
 */
data class BleMsg(
    val action: Action? = null,
    val pkg: String? = null,
    val data: Payload? = null,
    val cmd: CMD? = null,
    val payload: Payload? = null,
    val ack: String? = null,
)

/**
 * 消息内容。data is a JSON string of its own (device info, Wi-Fi address, media page info).
 */
data class Payload(
    val key: Int? = null,
    val data: String? = null,
    val file: BleFile? = null,
    val fileList: List<BleFile>? = null,
    val mediaRequest: String? = null,
)

/**
 * 文件描述。Every field has a default so Gson fills missing keys with them.
 */
data class BleFile(
    val name: String = "",
    val size: Int = 0,
    val id: Int = 0,
    val time: Long = 0L,
    val type: String = "",
    val size64: Long = 0L,
)

enum class Action {
    @SerializedName("cmd") CMD,
    @SerializedName("load_app_data") LOAD_APP_DATA,
    @SerializedName("open_app") OPEN_APP,
    @SerializedName("device_info") DEVICE_INFO,
    @SerializedName("key_event") KEY_EVENT,
    @SerializedName("view_file") VIEW_FILE,
    @SerializedName("add_file") ADD_FILE,
    @SerializedName("download_file") DOWNLOAD_FILE,
    @SerializedName("delete_file") DELETE_FILE,
    @SerializedName("rename_file") RENAME_FILE,
    @SerializedName("delete_media") DELETE_MEDIA,
    @SerializedName("view_media") VIEW_MEDIA,
    @SerializedName("net_connect_config") NET_CONNECT_CONFIG,
    @SerializedName("wifi_service_start") WIFI_SERVICE_START,
    @SerializedName("wifi_service_stop") WIFI_SERVICE_STOP,
}

enum class CMD {
    @SerializedName("ack") ACK,
    @SerializedName("reload") RELOAD,
    @SerializedName("error") ERROR,
    @SerializedName("clear") CLEAR,
    @SerializedName("file_end") FILE_END,
}
