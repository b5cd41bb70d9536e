package com.obledor.qnote.utils

import android.content.Context

/**
 * The app's settings, kept in private SharedPreferences so they last between starts.
 */
class PrefManager(context: Context) {
    private val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    // True until the first sign-in clears it.
    var isFirstTimeLaunch: Boolean
        get() = prefs.getBoolean("isFirstTimeLaunch", true)
        set(value) = prefs.edit().putBoolean("isFirstTimeLaunch", value).apply()

    // Index into AppInfo.getAppBackgroundImage's theme list, 0 (dark) by default.
    var selectedTheme: Int
        get() = prefs.getInt("selectedTheme", 0)
        set(value) = prefs.edit().putInt("selectedTheme", value).apply()
}
