package com.calterio.ble.protocol

/** 眼镜 Wi-Fi 服务的地址，WIFI_SERVICE_START 回复的 data.data */
data class NetConfig(
    val ip: String = "",
    val port: Int = 0,
)

/** 媒体分页请求，VIEW_MEDIA 的 payload.mediaRequest */
data class MediaRequest(
    val type: String,
    val page: Int,
    val pageSize: Int,
)
