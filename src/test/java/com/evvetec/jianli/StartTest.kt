package com.evvetec.jianli

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import com.evvetec.jianli.data.Dates
import com.evvetec.jianli.data.Forms
import com.evvetec.jianli.data.Schema
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.str
import com.evvetec.jianli.ui.ListActivity
import com.evvetec.jianli.ui.MainActivity
import com.evvetec.jianli.ui.ReminderReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : FreshApp() {

    @Test
    fun launcherShowsCurrentProjectAndTheNineForms() {
        Store.save("notice", null, mapOf("project_id" to Store.currentProject()!!.str("uuid"), "subject" to "钢筋间距"))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val home = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java), launch).setup().get()
        assertTrue(home is MainActivity)
        val shown = home.texts()
        assertTrue(shown.contains("演示工程"))
        assertTrue(shown.any { it.startsWith("待上传 1 条") })
        Forms.list.forEach { assertTrue(it.title, shown.contains(it.title)) }
        assertEquals(listOf("0 条", "1 条"), shown.filter { it.endsWith(" 条") }.distinct().sorted())
        home.click("监理通知单")
        val next = shadowOf(home).nextStartedActivity
        assertEquals(ListActivity::class.java.name, next.component!!.className)
        assertEquals("notice", next.getStringExtra(ListActivity.EXTRA_TABLE))
    }

    @Test
    fun freshDatabaseHasTheCurrentDemoProject() {
        val projects = Store.projects()
        assertEquals(1, projects.size)
        assertEquals("演示工程", projects[0].str("name"))
        assertEquals("1", projects[0].str("is_current"))
        Schema.TABLES.keys.forEach { Store.count(it) }
    }

    @Test
    fun upgradeFromVersionOneAddsEveryLaterColumn() {
        Store.javaClass.getDeclaredField("helper").apply { isAccessible = true }.set(Store, null)
        app.deleteDatabase(Schema.DB_NAME)
        val later = setOf("weather", "site_items", "workers_total", "supervisor_dynamics", "quality_summary",
            "contractor_questions", "replies", "letters", "meetings_text", "patrol_part", "patrol_time",
            "patrol_issue", "patrol_action", "safety_duty", "notes", "designer", "surveyor",
            "machinery_stats", "material_stats")
        val old = listOf("people", "machinery", "temp", "weather_am", "weather_pm", "supervision_work",
            "quality_status", "safety_status", "issues", "actions", "others")
        app.openOrCreateDatabase(Schema.DB_NAME, Context.MODE_PRIVATE, null).use { db ->
            for ((t, cols) in Schema.TABLES) if (t != "process_check") {
                val kept = cols.filter { it !in later } + if (t == "daily_log") old.filter { it !in cols } else emptyList()
                db.execSQL("CREATE TABLE $t (uuid TEXT PRIMARY KEY, created_at INTEGER, updated_at INTEGER, " +
                    "deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, ${kept.distinct().joinToString { "$it TEXT" }})")
            }
            db.execSQL("INSERT INTO daily_log (uuid, date, people, deleted) VALUES ('d1', '2026-03-02', '12 人', 0)")
            db.version = 1
        }
        Store.init(app)
        val log = Store.get("daily_log", "d1")!!
        assertEquals("", log.str("people"))
        assertTrue(log.containsKey("machinery_stats") && log.containsKey("site_items") && log.containsKey("sync_state"))
        assertTrue(Store.get("project", "none") == null && Store.count("process_check") == 0)
        app.openOrCreateDatabase(Schema.DB_NAME, Context.MODE_PRIVATE, null).use { db ->
            for (t in Schema.TABLES.keys) db.rawQuery("SELECT * FROM $t LIMIT 0", null).use { c ->
                Schema.TABLES.getValue(t).forEach { assertTrue("$t.$it", c.getColumnIndex(it) >= 0) }
                assertTrue(c.getColumnIndex("sync_state") >= 0)
            }
            assertEquals(Schema.VERSION, db.version)
        }
    }

    @Test
    fun reminderPostsWhenTodaysLogIsMissingAndOpensTheApp() {
        val alarm = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(ReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        val manager = app.getSystemService(NotificationManager::class.java)!!
        val nm = shadowOf(manager)
        val pid = Store.currentProject()!!.str("uuid")
        Store.save("notice", null, mapOf("project_id" to pid, "deadline" to "2020-01-01"))
        ReminderReceiver().onReceive(app, Intent())
        val n = nm.allNotifications.single()
        assertEquals("今天的监理日志还没填；有 1 张监理通知单超期未闭环", n.extras.getString("android.text"))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

        manager.cancelAll()
        Store.query("notice", null, null).forEach { Store.softDelete("notice", it.str("uuid")) }
        Store.save("daily_log", null, mapOf("project_id" to pid, "date" to Dates.today()))
        ReminderReceiver().onReceive(app, Intent())
        assertTrue(nm.allNotifications.isEmpty())
    }
}
