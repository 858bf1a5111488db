/*
 * Each change loads the whole list, edits it and writes all of it back as one JSON string under a
 * single key. Nothing is cached in memory.
 */
package com.galnenia.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 提词文本的本地存储，以 JSON 保存在 SharedPreferences 中，应用重启后仍在。
 */
object TeleprompterStorage {

    private const val PREF_NAME = "teleprompter_prefs"
    private const val KEY_ITEMS = "items"
    private val gson = Gson()

    fun loadItems(context: Context): List<TeleprompterItem> {
        // With nothing saved yet, the result is an empty list.
        val json = prefs(context).getString(KEY_ITEMS, null) ?: return emptyList()
        // The TypeToken keeps the element type, so Gson builds TeleprompterItem objects.
        return gson.fromJson(json, object : TypeToken<List<TeleprompterItem>>() {}.type)
    }

    fun addItem(context: Context, item: TeleprompterItem) {
        // Ids are not checked, so adding an existing id keeps both; updateItem then replaces every
        // match and deleteItem removes every match.
        save(context, loadItems(context) + item)
    }

    /** The item with the same id is replaced; an unknown id changes nothing. */
    fun updateItem(context: Context, item: TeleprompterItem) {
        save(context, loadItems(context).map { if (it.id == item.id) item else it })
    }

    fun deleteItem(context: Context, id: Long) {
        save(context, loadItems(context).filter { it.id != id })
    }

    private fun save(context: Context, items: List<TeleprompterItem>) {
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new list for the next load.
        prefs(context).edit().putString(KEY_ITEMS, gson.toJson(items)).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
}
