/*
 * Stores the chosen language code in preferences and builds a Context whose resources use that
 * locale. "zh" is the default when nothing is stored. setLanguage only saves the code, so the new
 * language shows only where the Context returned by applyLanguage is used afterwards.
 */
package com.galnenia.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

object LocaleManager {
    
    private const val PREF_NAME = "galnenia_prefs"
    private const val LANGUAGE_KEY = "app_language"
    
    private const val LANGUAGE_CHINESE = "zh"
    private const val LANGUAGE_ENGLISH = "en"
    
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
    
    fun getCurrentLanguage(context: Context): String {
        return getPreferences(context).getString(LANGUAGE_KEY, LANGUAGE_CHINESE) ?: LANGUAGE_CHINESE
    }
    
    /**
     * Returns false without writing when the code equals the stored one, or "zh" when none is
     * stored. Any code is accepted, not only the supported ones.
     */
    fun setLanguage(context: Context, languageCode: String): Boolean {
        val prefs = getPreferences(context)
        val currentLang = prefs.getString(LANGUAGE_KEY, LANGUAGE_CHINESE)
        if (currentLang == languageCode) return false
        
        prefs.edit()
            .putString(LANGUAGE_KEY, languageCode)
            .apply()
        
        return true
    }
    
    /**
     * Unknown codes fall back to the device default, so a stored "fr" gives the default locale
     * while isEnglish and isChinese are both false.
     */
    fun getLocale(languageCode: String): Locale {
        return when (languageCode) {
            LANGUAGE_ENGLISH -> Locale.ENGLISH
            LANGUAGE_CHINESE -> Locale.SIMPLIFIED_CHINESE
            else -> Locale.getDefault()
        }
    }
    
    fun applyLanguage(context: Context): Context {
        val languageCode = getCurrentLanguage(context)
        val locale = getLocale(languageCode)
        return updateResources(context, locale)
    }
    
    private fun updateResources(context: Context, locale: Locale): Context {
        // The configuration is copied so the given Context's own resources stay unchanged; only
        // the returned Context uses the new locale and layout direction.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        
        return context.createConfigurationContext(configuration)
    }
    
    fun getSupportedLanguages(): Map<String, String> {
        return mapOf(
            LANGUAGE_CHINESE to "简体中文",
            LANGUAGE_ENGLISH to "English"
        )
    }
    
    fun getLanguageDisplayName(code: String): String {
        // Codes outside the supported map get a fixed Chinese label.
        return getSupportedLanguages()[code] ?: "中文"
    }
    
    fun isEnglish(context: Context): Boolean {
        return getCurrentLanguage(context) == LANGUAGE_ENGLISH
    }
    
    fun isChinese(context: Context): Boolean {
        return getCurrentLanguage(context) == LANGUAGE_CHINESE
    }
}
