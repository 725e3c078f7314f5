/*
 * A process-wide settings store backed by one private SharedPreferences file named "jianli". init
 * must run before any property or helper is used, because p() force-unwraps the cached instance.
 * Unset keys read back as "", 0L, 0 or false, so callers cannot tell "never stored" from an
 * explicit empty or zero value. Every write goes through apply(), which updates the in-memory copy
 * at once and persists to disk in the background, so a read right after a set in the same process
 * sees the new value.
 */
package com.evvetec.jianli.data

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private var sp: SharedPreferences? = null

    /**
     * Only the first call opens the file; later calls are no-ops. The application context is
     * stored so that the singleton never holds on to a passed-in Activity.
     */
    fun init(context: Context) {
        if (sp == null) {
            sp = context.applicationContext.getSharedPreferences("jianli", Context.MODE_PRIVATE)
        }
    }

    /**
     * Throws NullPointerException if init has not been called yet.
     */
    private fun p(): SharedPreferences = sp!!

    var projectId: String
        get() = p().getString("project_id", "") ?: ""
        set(value) { p().edit().putString("project_id", value).apply() }

    var memberId: String
        get() = p().getString("member_id", "") ?: ""
        set(value) { p().edit().putString("member_id", value).apply() }

    var userRole: String
        get() = p().getString("user_role", "") ?: ""
        set(value) { p().edit().putString("user_role", value).apply() }
    var serverUrl: String
        get() = p().getString("server_url", "") ?: ""
        set(value) { p().edit().putString("server_url", value).apply() }
    var token: String
        get() = p().getString("token", "") ?: ""
        set(value) { p().edit().putString("token", value).apply() }
    var userId: String
        get() = p().getString("user_id", "") ?: ""
        set(value) { p().edit().putString("user_id", value).apply() }
    var userName: String
        get() = p().getString("user_name", "") ?: ""
        set(value) { p().edit().putString("user_name", value).apply() }

    /**
     * Stored as a Long; 0 is what an unset key returns.
     */
    var lastPullAt: Long
        get() = p().getLong("last_pull_at", 0L)
        set(value) { p().edit().putLong("last_pull_at", value).apply() }
    var lastPullProject: String
        get() = p().getString("last_pull_project", "") ?: ""
        set(value) { p().edit().putString("last_pull_project", value).apply() }

    var lastSyncAt: Long
        get() = p().getLong("last_sync_at", 0L)
        set(value) { p().edit().putLong("last_sync_at", value).apply() }

    var lastUpdateCheck: Long
        get() = p().getLong("last_update_check", 0L)
        set(value) { p().edit().putLong("last_update_check", value).apply() }
    /**
     * Reads 0 when nothing has been stored, the same as an explicit 0.
     */
    var skippedVersionCode: Int
        get() = p().getInt("skipped_version_code", 0)
        set(value) { p().edit().putInt("skipped_version_code", value).apply() }

    var lastSyncWarning: String
        get() = p().getString("last_sync_warning", "") ?: ""
        set(value) { p().edit().putString("last_sync_warning", value).apply() }

    var weatherCache: String
        get() = p().getString("weather_cache", "") ?: ""
        set(value) { p().edit().putString("weather_cache", value).apply() }

    /** 天气服务地址；留空 = Open-Meteo */
    var weatherBase: String
        get() = p().getString("weather_base", "") ?: ""
        set(value) { p().edit().putString("weather_base", value).apply() }

    var dailyLogTipSeen: Boolean
        get() = p().getBoolean("daily_log_tip_seen", false)
        set(value) { p().edit().putBoolean("daily_log_tip_seen", value).apply() }

    /**
     * Reads an arbitrary key from the same file. The elvis guards the platform-typed return, so
     * the result is never null.
     */
    fun getString(key: String, def: String = ""): String =
        p().getString(key, def) ?: def

    /**
     * Writes an arbitrary key asynchronously through apply(), like the typed setters.
     */
    fun putString(key: String, value: String) {
        p().edit().putString(key, value).apply()
    }
}
