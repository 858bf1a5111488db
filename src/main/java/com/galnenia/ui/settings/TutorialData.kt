package com.galnenia.ui.settings

/**
 * 教程数据类
 */
data class TutorialData(
    val imageRes: Int,
    val titleRes: Int,
    val descRes: Int
)
