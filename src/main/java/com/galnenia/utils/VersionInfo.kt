package com.galnenia.utils

/**
 * 版本信息数据类
 */
data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String,
    val isForceUpdate: Boolean,
    val fileSize: Long = 0,
    val releaseDate: String = ""
)
