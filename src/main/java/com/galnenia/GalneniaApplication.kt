/*
 * Sets up process-wide state: on creation it publishes itself through instance and initializes
 * GDBleSdk with the application context, and it wraps every base context through
 * LocaleManager.applyLanguage.
 */
package com.galnenia

import android.app.Application
import android.content.Context
import com.calterio.ble.GDBleSdk
import com.galnenia.utils.LocaleManager

class GalneniaApplication : Application() {
    
    companion object {
        lateinit var instance: GalneniaApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        
        // 初始化 GDBleSdk
        GDBleSdk.init(applicationContext)
    }
    
    // 支持多语言
    override fun attachBaseContext(base: Context) {
        val context = LocaleManager.applyLanguage(base)
        super.attachBaseContext(context)
    }
}
