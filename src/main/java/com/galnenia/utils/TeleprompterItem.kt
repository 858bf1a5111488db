package com.galnenia.utils

/** 一条提词文本 */
data class TeleprompterItem(
    val id: Long,
    val title: String,
    val content: String,
    val lastModified: Long,
)
