package com.galnenia.utils

import android.content.Context
import android.net.Uri
import android.util.Log

/**
 * 把眼镜上的媒体和提词文本同步到后端，上传由 BackendUploadManager 完成。
 * Each entry is a map with "filename" and "url" (media) or "content" (texts); an entry whose file
 * name already came earlier in the same list is skipped, so nothing is uploaded twice in one sync.
 */
object BackendSyncManager {

    private const val TAG = "BackendSyncManager"

    fun syncImagesToBackend(context: Context, images: List<Map<String, Any>>) {
        images.distinctBy { it["filename"] }.forEach { image ->
            val name = image["filename"].toString()
            BackendUploadManager.uploadImage(context, Uri.parse(image["url"].toString()), name) { ok, msg -> log(name, ok, msg) }
        }
    }

    fun syncVideosToBackend(context: Context, videos: List<Map<String, Any>>) {
        videos.distinctBy { it["filename"] }.forEach { video ->
            val name = video["filename"].toString()
            BackendUploadManager.uploadVideo(context, Uri.parse(video["url"].toString()), name) { ok, msg -> log(name, ok, msg) }
        }
    }

    fun syncFilesToBackend(context: Context, files: List<Map<String, Any>>) {
        files.distinctBy { it["filename"] }.forEach { file ->
            val name = file["filename"].toString()
            BackendUploadManager.uploadTextFile(context, name.removeSuffix(".txt"), file["content"].toString()) { ok, msg -> log(name, ok, msg) }
        }
    }

    private fun log(name: String, ok: Boolean, msg: String?) {
        if (ok) Log.d(TAG, "同步成功: $name") else Log.e(TAG, "同步失败: $name, $msg")
    }
}
