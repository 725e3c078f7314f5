/*
 * On each broadcast, checks the current project for a missing daily log for today and for overdue
 * notices. It then posts one notification naming whichever of the two applies. Store and Prefs are
 * initialised before any query, and every exception is swallowed.
 */
package com.evvetec.jianli.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evvetec.jianli.data.Dates
import com.evvetec.jianli.data.Forms
import com.evvetec.jianli.data.Prefs
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.str

/** 定时提醒接收器：检查当天监理日志是否已填、监理通知单是否超期未闭环。 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            Store.init(context); Prefs.init(context)
            // With no current project, nothing is checked or notified.
            val project = Store.currentProject() ?: return
            val pid = str(project, "uuid")
            val today = Dates.today()
            val logs = Store.query("daily_log", "date=? AND project_id=?", arrayOf(today, pid), "created_at DESC")
            val notices = Store.query("notice", "project_id=?", arrayOf(pid), "date DESC")
                .filter { Forms.isOverdueNotice(it) }
            // Example: no log today and 2 overdue notices give both parts joined by "；"; a filed
            // log and no overdue notices send nothing.
            if (logs.isEmpty() || notices.isNotEmpty()) {
                val parts = ArrayList<String>()
                if (logs.isEmpty()) parts += "今天的监理日志还没填"
                if (notices.isNotEmpty()) parts += "有 ${notices.size} 张监理通知单超期未闭环"
                Reminders.notify(context, parts.joinToString("；"))
            }
        } catch (e: Exception) {
            // 忽略异常，不让它崩进程
        }
    }
}
