/*
 * Holds the running Application in INSTANCE once onCreate has run, and reads back the stored
 * auto-switch input method list from JSON.
 */
package com.dalberio.keyboard.switcher.assistant

import android.app.Application
import android.text.TextUtils
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.umeng.commonsdk.UMConfigure

class App: Application() {
    companion object {
        lateinit var INSTANCE: App

        /**
         * Returns null when FILE_AUTO_IMES yields an empty string and when the JSON fails to
         * parse. INSTANCE must already be set by onCreate.
         */
        fun readList(): List<InputMethodItem>? {
            val listStr = read2String(INSTANCE, FILE_AUTO_IMES)
            if (!TextUtils.isEmpty(listStr)) {
                val type = object : TypeToken<List<InputMethodItem>>() {}.type
                try {
                    return GSON.fromJson<List<InputMethodItem>>(listStr, type)
                } catch (e: Exception) {
                    Log.e("", e.toString())
                }
            }
            return null
        }
    }

    override fun onCreate() {
        super.onCreate()
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", "", UMConfigure.DEVICE_TYPE_PHONE, null)
        INSTANCE = this
    }
}
