/*
 * Builds the settings screen in code from three cards: current project, cloud sync account and
 * actions, and about/update. render() clears the scroll page's container and rebuilds every card
 * from the current state in Store, Prefs, Sync and UpdateChecker. Each action that changes that
 * state, such as switching project, syncing or logging out, calls render() again, and onResume
 * calls it to pick up changes made on other screens. Sync and password changes run on
 * Dispatchers.IO inside lifecycleScope behind a non-cancelable progress dialog, which is dismissed
 * before the result is shown.
 */
package com.evvetec.jianli.ui

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.evvetec.jianli.R
import com.evvetec.jianli.data.Prefs
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.Sync
import com.evvetec.jianli.data.str

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置页：切换当前项目、云同步账号与同步操作、关于与更新。
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Container that render() empties and refills; it is lateinit and assigned in onCreate before
     * the first render() call.
     */
    private lateinit var content: LinearLayout
    private lateinit var scrollView: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before render(), which reads Store.currentProject() and the Prefs fields.
        Store.init(this); Prefs.init(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.color(this@SettingsActivity, R.color.bg))
        }
        root.addView(Ui.toolbar(this, "设置", { finish() }))
        // scrollPage returns a pair: the scroll view that goes into the root, and the inner area
        // that render() fills.
        val (sv, area) = Ui.scrollPage(this)
        scrollView = sv; content = area
        root.addView(sv)
        setContentView(root)
        render()
    }

    override fun onResume() {
        super.onResume()
        // 正在等待安装权限时，回到本页重新检查更新
        if (UpdateChecker.hasWaitingPermission()) {
            UpdateChecker.check(this)
        }
        // Rebuilds on every resume, so the login state, pending count and cached-update button
        // reflect changes made in LoginActivity, SyncQueueActivity or an install flow.
        render()
    }

    fun render() {
        // Clearing first keeps render() repeatable; without it, each call would append a second
        // copy of every card.
        content.removeAllViews()

        // —— 当前项目 ——
        content.addView(Ui.section(this, "当前项目"))
        val projectCard = Ui.card(this)
        val cur = Store.currentProject()
        // A missing or blank project name falls back to the "not selected" text.
        projectCard.addView(Ui.label(this, cur?.str("name")?.takeIf { it.isNotBlank() } ?: "未选择项目", 16f,
            Ui.color(this, R.color.text), true))
        projectCard.addView(Ui.label(this, "项目名称、建设单位、施工单位、总监等信息由管理员在云端后台设置", 12f).apply {
            setPadding(0, Ui.dp(this@SettingsActivity, 4), 0, 0)
        })
        val swBtn = Ui.ghostButton(this, "切换项目")
        swBtn.setOnClickListener { showProjectSwitch() }
        Ui.add(projectCard, swBtn, topDp = 10)
        Ui.add(content, projectCard, bottomDp = 12)

        // —— 云同步 ——
        content.addView(Ui.section(this, "云同步"))
        val cardSync = Ui.card(this)
        cardSync.addView(Ui.label(this, "服务器", 12f))
        val server = Prefs.serverUrl
        val serverLbl = Ui.label(this,
            if (server.isBlank()) "未设置（点下面「登录 / 切换账号」填写）" else server, 13f,
            Ui.color(this, R.color.text))
        serverLbl.setPadding(0, Ui.dp(this, 3), 0, 0)
        cardSync.addView(serverLbl)

        cardSync.addView(Ui.label(this, "账号", 12f).apply {
            setPadding(0, Ui.dp(this@SettingsActivity, 8), 0, 0)
        })
        val logged = Sync.isLoggedIn()
        val userLbl = Ui.label(this,
            if (logged) "${Prefs.userName}（已登录）" else "未登录", 13f,
            if (logged) Ui.color(this, R.color.ok) else Ui.color(this, R.color.text_secondary))
        userLbl.setPadding(0, Ui.dp(this, 3), 0, 0)
        cardSync.addView(userLbl)

        val loginBtn = Ui.button(this, if (logged) "切换账号" else "登录 / 设置服务器")
        loginBtn.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        Ui.add(cardSync, loginBtn, topDp = 12)

        // The queue, sync, password and logout actions are added only while Sync reports a login.
        if (logged) {
            // When Store has no current project, the count falls back to Prefs.projectId. For
            // example, 3 queued rows show "待同步记录（3 条）", and 0 shows the already-synced text.
            val curId = Store.currentProject()?.str("uuid") ?: Prefs.projectId
            val pending = Store.queueRows(curId).size
            val queueBtn = Ui.ghostButton(this,
                if (pending > 0) "待同步记录（$pending 条）" else "待同步记录（已同步）")
            queueBtn.setOnClickListener {
                startActivity(Intent(this, SyncQueueActivity::class.java))
            }
            Ui.add(cardSync, queueBtn, topDp = 8)
            val syncBtn = Ui.button(this, "立即同步")
            syncBtn.setOnClickListener { doSyncHere() }
            Ui.add(cardSync, syncBtn, topDp = 8)
            val pwdBtn = Ui.ghostButton(this, "修改密码")
            pwdBtn.setOnClickListener { showChangePassword() }
            Ui.add(cardSync, pwdBtn, topDp = 8)
            val outBtn = Ui.ghostButton(this, "退出登录", Ui.color(this, R.color.danger))
            outBtn.setOnClickListener {
                Ui.confirm(this, "退出云同步？", "退出后本地数据还在，只是不再上传/下载。", "退出") {
                    // Re-renders so the card drops the logged-in buttons right away.
                    Sync.logout(); render()
                }
            }
            Ui.add(cardSync, outBtn, topDp = 8)
        }
        cardSync.addView(Ui.label(this, "只能修改自己录入的记录；总监/管理员可以修改全部。",
            12f).apply { setPadding(0, Ui.dp(this@SettingsActivity, 10), 0, 0) })
        Ui.add(content, cardSync, bottomDp = 12)

        // —— 关于 ——
        content.addView(Ui.section(this, "关于"))
        val aboutCard = Ui.card(this)
        aboutCard.addView(Ui.label(this, "工程监理 · 现场录入", 14f, Ui.color(this, R.color.text), true))
        aboutCard.addView(Ui.label(this, "版本 ${appVersion()}", 12f).apply {
            setPadding(0, Ui.dp(this@SettingsActivity, 4), 0, 0)
        })
        aboutCard.addView(Ui.label(this, "数据本机一份、云端一份；Word 表式在电脑端生成。",
            12f).apply { setPadding(0, Ui.dp(this@SettingsActivity, 8), 0, 0) })
        val updBtn = Ui.ghostButton(this, "检查更新")
        updBtn.setOnClickListener { UpdateChecker.check(this, true) }
        Ui.add(aboutCard, updBtn, topDp = 10)
        // 已下载但尚未安装的更新包：给出安装入口。
        val cached = UpdateChecker.cachedUpdate(this)
        if (cached != null) {
            // The first element of the cached pair is shown as the version label.
            val instBtn = Ui.ghostButton(this, "继续安装已下载的更新（v${cached.first}）")
            instBtn.setOnClickListener { UpdateChecker.installCached(this) }
            Ui.add(aboutCard, instBtn, topDp = 8)
        }
        Ui.add(content, aboutCard)
    }

    /**
     * Shows an alert and returns if there are no projects. Otherwise it lists the names, with
     * blank ones shown as a placeholder, and on selection marks the chosen project current in
     * Store and in Prefs.projectId, then re-renders.
     */
    private fun showProjectSwitch() {
        val projects = Store.projects()
        if (projects.isEmpty()) {
            Ui.alert(this, "还没有项目", "请管理员在云端后台创建项目，手机同步后就能切换。")
            return
        }
        val names = projects.map { it.str("name").ifBlank { "未命名项目" } }.toTypedArray()
        android.app.AlertDialog.Builder(this)
            .setTitle("选择当前项目")
            .setItems(names) { _, i ->
                val chosen = projects[i]
                // Every listed project is saved, not only the chosen one, so the previous current
                // project loses its flag. For example, with A, B and C, picking B saves A=0, B=1,
                // C=0.
                projects.forEach {
                    Store.save("project", it.str("uuid"), mapOf("is_current" to
                        (if (it.str("uuid") == chosen.str("uuid")) "1" else "0")))
                }
                Prefs.projectId = chosen.str("uuid")
                Ui.toast(this, "已切换到：${chosen.str("name")}")
                render()
            }.show()
    }

    /**
     * Refuses to run without a login. It then runs Sync.syncNow off the main thread and reports
     * either the error message or the upload and download totals.
     */
    private fun doSyncHere() {
        if (!Sync.isLoggedIn()) {
            Ui.alert(this, "还没登录", "先登录云同步账号。"); return
        }
        val dlg = android.app.AlertDialog.Builder(this).setMessage("正在同步…")
            .setCancelable(false).show()
        lifecycleScope.launch {
            // The result is typed Any so it can hold either a SyncResult or the caught Exception;
            // failures come back as values instead of escaping the coroutine, and the branches
            // below test the type.
            val r: Any = withContext(Dispatchers.IO) {
                try { Sync.syncNow(this@SettingsActivity) } catch (e: Exception) { e }
            }
            dlg.dismiss()
            if (r is Exception) {
                Ui.alert(this@SettingsActivity, "同步失败", r.message ?: "网络异常")
            } else if (r is Sync.SyncResult) {
                // Worked example: pushed 2, uploaded 1, pulled 4, downloaded 0 and rejected 1
                // gives "上传 3 条，下载 4 条，1 条被服务器拒绝…". The rejected clause appears only when the
                // count is above 0.
                Ui.alert(this@SettingsActivity, "同步完成",
                    "上传 ${r.pushed + r.uploaded} 条，下载 ${r.pulled + r.downloaded} 条" +
                    (if (r.rejected > 0) "，${r.rejected} 条被服务器拒绝（只能改自己的记录）" else ""))
                // Re-renders only on success, which refreshes the pending count shown on the queue
                // button.
                render()
            }
        }
    }

    /**
     * Three masked inputs are shown in a dialog. The new password is checked locally before
     * Sync.changePassword runs on the IO dispatcher, and an alert shows the outcome.
     */
    private fun showChangePassword() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@SettingsActivity, 18), Ui.dp(this@SettingsActivity, 8),
                Ui.dp(this@SettingsActivity, 18), 0)
        }
        val old = Ui.input(this, "", "原密码", false).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val new1 = Ui.input(this, "", "新密码（至少 6 位）", false).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val new2 = Ui.input(this, "", "再输一次新密码", false).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        box.addView(old); Ui.add(box, new1, topDp = 8); Ui.add(box, new2, topDp = 8)
        android.app.AlertDialog.Builder(this)
            .setTitle("修改密码").setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val o = old.text.toString(); val n1 = new1.text.toString(); val n2 = new2.text.toString()
                // The local checks run before any network call. For example, "12345" is 5
                // characters and is rejected, and two entries that differ are rejected next.
                if (n1.length < 6) { Ui.toast(this, "新密码至少 6 位"); return@setPositiveButton }
                if (n1 != n2) { Ui.toast(this, "两次输入的新密码不一致"); return@setPositiveButton }
                val dlg = android.app.AlertDialog.Builder(this).setMessage("正在修改…")
                    .setCancelable(false).show()
                lifecycleScope.launch {
                    // null means success; otherwise this holds the exception message, or a
                    // fallback text when the exception has no message.
                    val err: String? = withContext(Dispatchers.IO) {
                        try {
                            Sync.changePassword(o, n1); null
                        } catch (e: Exception) {
                            e.message ?: "修改失败"
                        }
                    }
                    dlg.dismiss()
                    if (err == null) Ui.alert(this@SettingsActivity, "已修改", "下次登录请用新密码。")
                    else Ui.alert(this@SettingsActivity, "修改失败", err)
                }
            }.show()
    }

    /**
     * Returns "1.0" when versionName is null or the package lookup throws.
     */
    private fun appVersion(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
    } catch (_: Exception) { "1.0" }
}
