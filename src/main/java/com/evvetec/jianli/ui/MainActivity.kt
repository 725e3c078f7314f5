package com.evvetec.jianli.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evvetec.jianli.R
import com.evvetec.jianli.data.Dates
import com.evvetec.jianli.data.Forms
import com.evvetec.jianli.data.Prefs
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.Sync
import com.evvetec.jianli.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 首页：当前项目、同步状态、九类表格入口。 */
class MainActivity : AppCompatActivity() {

    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this); Prefs.init(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.color(this@MainActivity, R.color.bg))
        }
        root.addView(Ui.toolbar(this, getString(R.string.app_name), null, "设置") {
            startActivity(Intent(this, SettingsActivity::class.java))
        })
        val (scroll, col) = Ui.scrollPage(this)
        content = col
        root.addView(scroll)
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        render()
        UpdateChecker.check(this)
        // 联网时自动同步；失败不打扰，待上传的记录留在队列里
        if (Sync.isLoggedIn()) lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                try { Sync.syncNow(this@MainActivity); true } catch (_: Exception) { false }
            }
            if (ok) render()
        }
    }

    private fun render() {
        content.removeAllViews()
        val project = Store.currentProject()
        val pid = project?.str("uuid") ?: Prefs.projectId
        content.addView(Ui.label(this, project?.str("name")?.ifBlank { null } ?: "未选择项目", 18f,
            Ui.color(this, R.color.text), true))

        val pending = Store.pendingCount(pid)
        val rejected = Store.rejectedCount(pid)
        val warning = Prefs.lastSyncWarning.lineSequence().first()
        val text = listOf(
            "待上传 $pending 条",
            if (rejected > 0) "未上传 $rejected 条" else "",
            if (Prefs.lastSyncAt > 0) "上次同步 ${Dates.stamp(Prefs.lastSyncAt)}" else "尚未同步",
            warning,
        ).filter { it.isNotBlank() }.joinToString(" · ")
        Ui.add(content, Ui.syncStrip(this, text, "查看", rejected > 0 || warning.isNotBlank()) {
            startActivity(Intent(this, SyncQueueActivity::class.java))
        }, 10, 12)

        for (form in Forms.list) {
            val entry = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = Ui.rippled(this@MainActivity, Ui.color(this@MainActivity, R.color.white), 12)
                setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 10),
                    Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 10))
                setOnClickListener {
                    startActivity(Intent(this@MainActivity, ListActivity::class.java)
                        .putExtra(ListActivity.EXTRA_TABLE, form.table))
                }
            }
            entry.addView(Ui.iconTile(this, form.icon, Ui.color(this, form.accent)))
            entry.addView(Ui.label(this, form.title, 15f, Ui.color(this, R.color.text), true).apply {
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                setPadding(Ui.dp(this@MainActivity, 12), 0, 0, 0)
            })
            entry.addView(Ui.label(this, "${Store.count(form.table)} 条", 12f))
            Ui.add(content, entry, bottomDp = 8)
        }
    }
}
