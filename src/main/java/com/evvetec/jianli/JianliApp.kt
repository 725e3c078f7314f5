/*
 * At process start, initializes Store, Prefs and the API version from this context, then creates
 * the reminder channel before scheduling reminders.
 */
package com.evvetec.jianli

import android.app.Application
import android.content.Context
import com.evvetec.jianli.data.Api
import com.evvetec.jianli.data.Prefs
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.ui.Reminders

/** Application 入口：初始化存储、偏好与版本信息，并设置提醒。 */
class JianliApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        Prefs.init(this)
        Api.initVersion(this)
        Reminders.ensureChannel(this)
        Reminders.schedule(this)
    }
}
