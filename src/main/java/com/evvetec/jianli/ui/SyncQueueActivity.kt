/*
 * Shows the current project's unsynced records and lets the user edit them, requeue them or start
 * a sync. onCreate builds the toolbar and scroll page once. onResume calls render, which rebuilds
 * the whole list from Store.queueRows each time. Rows whose dirty field is "1" are counted as
 * waiting, and all others as rejected. The toolbar button and each row's retry button both go
 * through doSync, which runs Sync.syncNow off the main thread, shows a toast with the result and
 * then calls render again.
 */
package com.evvetec.jianli.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.evvetec.jianli.R
import com.evvetec.jianli.data.Api
import com.evvetec.jianli.data.Dates
import com.evvetec.jianli.data.Forms
import com.evvetec.jianli.data.Prefs
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.Sync
import com.evvetec.jianli.data.str

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 待同步队列。
 *
 * 列出当前项目全部未上传的记录，并区分两种"未上传"——
 * 仍在队列里等联网自动重试的（待上传），和云端明确拒收、
 * 必须先把数据改对的（未上传）。每条记录给出打开修改 / 重新上传的去处。
 */
class SyncQueueActivity : AppCompatActivity() {

    private lateinit var content: LinearLayout
    private lateinit var summary: TextView
    private lateinit var listBox: LinearLayout
    /**
     * Set by doSync before the sync starts and cleared when it returns, so extra taps during a run
     * are ignored; it is only read and written on the main thread.
     */
    private var syncing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        // Both stores are initialized here, before onResume calls render, which reads projectId
        // and the queue.
        Store.init(ctx)
        Prefs.init(ctx)

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.color(ctx, R.color.bg))
        }
        root.addView(Ui.toolbar(ctx, "待同步记录", { finish() }, "立即同步") { doSync() })

        val page = Ui.scrollPage(ctx)
        content = page.second
        root.addView(page.first)
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Rendering on every resume means that returning from EditActivity or LoginActivity shows
        // the current queue and login state.
        render()
    }

    /**
     * Uses the current project's uuid, and falls back to the saved Prefs.projectId when there is
     * no current project or the uuid lookup gives null.
     */
    private fun projectId(): String = Store.currentProject()?.str("uuid") ?: Prefs.projectId

    private fun render() {
        // Each render starts from an empty container, so calling it again does not stack duplicate
        // cards.
        content.removeAllViews()
        val ctx = this
        val pid = projectId()
        val rows = Store.queueRows(pid)
        val dirtyCount = rows.count { it.second.str("dirty") == "1" }
        // Every row that is not dirty counts as rejected; with 5 rows of which 3 have dirty "1",
        // failedCount is 2.
        val failedCount = rows.size - dirtyCount

        // ---- 说明 + 总数 ----
        Ui.add(content, Ui.card(ctx, 14).apply {
            // The label is kept in summary so its text can be filled in below, once the counts are
            // known.
            addView(Ui.label(ctx, "", 14f, Ui.color(ctx, R.color.text), true).also { summary = it })
            addView(Ui.label(ctx,
                when {
                    // The logged-out message takes priority, even when the queue is empty.
                    !Sync.isLoggedIn() ->
                        "还没有登录云端账号，这些记录只存在本机。登录后会按顺序自动上传。"
                    rows.isEmpty() -> "所有记录都已同步到云端。断网时录入的记录也会在联网后自动补传。"
                    else ->
                        "「待上传」是还没传上去的，联网后会自动重试；" +
                        "「未上传」是服务器明确拒收的（编号冲突、别人已建了当天日志、无权限等），" +
                        "需要按提示改完再点重试。"
                },
                12f
            ).apply { setPadding(0, Ui.dp(ctx, 6), 0, 0) })
        }, bottomDp = 12)
        // For the 5-row example this shows "2 条未上传 · 3 条待上传"; with no rejected rows only the
        // waiting count appears.
        summary.text = when {
            rows.isEmpty() -> "全部已同步"
            failedCount > 0 -> "$failedCount 条未上传 · $dirtyCount 条待上传"
            else -> "$dirtyCount 条待上传"
        }

        // ---- 登录入口 ----
        if (!Sync.isLoggedIn()) {
            Ui.add(content, Ui.button(ctx, "登录云端账号").apply {
                setOnClickListener { startActivity(Intent(ctx, LoginActivity::class.java)) }
            }, bottomDp = 12)
        }

        // ---- 逐条列表 ----
        listBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // listBox is added before the empty check, so the field is always set once render has run.
        content.addView(listBox)
        // For an empty queue, render shows a placeholder and returns early, and addItem is never
        // called.
        if (rows.isEmpty()) {
            content.addView(Ui.label(ctx, "没有待同步的记录", 13f).apply {
                gravity = Gravity.CENTER
                setPadding(0, Ui.dp(ctx, 30), 0, 0)
            })
            return
        }
        rows.forEach { (table, row) -> addItem(table, row) }
    }

    /** 每条记录：是什么、为什么没传（或在队列里等），以及打开修改 / 重新上传的出口。 */
    private fun addItem(table: String, row: LinkedHashMap<String, String>) {
        val ctx = this
        val form = Forms.of(table)
        // A non-blank sync_state holds the rejection text; it decides the red pill, the red
        // message and whether the retry button appears.
        val state = row.str("sync_state")
        val isDelete = row.str("deleted") == "1"

        val card = Ui.card(ctx, 14).apply {
            addView(LinearLayout(this@SyncQueueActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(Ui.label(ctx, form.short, 15f, Ui.color(ctx, R.color.text), true).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                })
                // A deleted row takes precedence: it shows the deleted pill even if it also has a
                // rejection state.
                when {
                    isDelete -> addView(Ui.pillSoft(ctx, "已删除待同步",
                        Ui.color(ctx, R.color.text_secondary)))
                    state.isNotBlank() -> addView(Ui.pillSoft(ctx, "未上传",
                        Ui.color(ctx, R.color.danger)))
                    else -> addView(Ui.pillSoft(ctx, "待上传", Ui.color(ctx, R.color.accent)))
                }
            })
            // Falls back to the form summary when the headline is blank; if both are blank, no
            // line is added.
            val summaryText = form.headline(row).ifBlank { form.summary(row) }
            if (summaryText.isNotBlank()) {
                addView(Ui.label(ctx, summaryText, 13f).apply {
                    setPadding(0, Ui.dp(ctx, 6), 0, 0)
                    maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
                })
            }
            // 日期 + 最近一次改动时间
            val meta = buildList {
                if (row.str("date").isNotBlank()) add(row.str("date"))
                (row.str("updated_at").toLongOrNull() ?: 0L).let { if (it > 0) add("改于 ${Dates.stamp(it)}") }
            }
            if (meta.isNotEmpty()) {
                addView(Ui.label(ctx, meta.joinToString(" · "), 11f).apply {
                    setPadding(0, Ui.dp(ctx, 4), 0, 0)
                })
            }
            // Deleted rows get only this note, with no edit or retry buttons.
            if (isDelete) {
                addView(Ui.label(ctx, "这条已在本机删除，等同步成功后云端也会一并删除。", 12f,
                    Ui.color(ctx, R.color.text_secondary)).apply { setPadding(0, Ui.dp(ctx, 6), 0, 0) })
            } else {
                if (state.isNotBlank()) {
                    addView(Ui.label(ctx, state, 12f, Ui.color(ctx, R.color.danger)).apply {
                        setPadding(0, Ui.dp(ctx, 6), 0, 0)
                    })
                }
                Ui.add(this, LinearLayout(this@SyncQueueActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(Ui.ghostButton(ctx, "打开修改").apply {
                        setOnClickListener {
                            startActivity(Intent(ctx, EditActivity::class.java)
                                .putExtra("table", table).putExtra("uuid", row.str("uuid")))
                        }
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    // Only rejected rows get a retry button, because rows that are only waiting
                    // are retried with the queue anyway.
                    if (state.isNotBlank()) {
                        addView(Ui.ghostButton(ctx, "重新上传",
                            Ui.color(ctx, R.color.brand)).apply {
                            setOnClickListener {
                                // The row is requeued before doSync; if a sync is already running,
                                // doSync returns at once and the list refreshes when that run
                                // finishes.
                                Store.requeue(table, row.str("uuid"))
                                Ui.toast(this@SyncQueueActivity, "已重新排队，正在上传…")
                                doSync()
                            }
                        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                            leftMargin = Ui.dp(ctx, 8)
                        })
                    }
                }, topDp = 10)
            }
        }
        Ui.add(listBox, card, bottomDp = 10)
    }

    private fun doSync() {
        if (syncing) return
        if (!Sync.isLoggedIn()) {
            Ui.toast(this, "先登录云端账号")
            return
        }
        syncing = true
        Ui.toast(this, "开始同步…")
        lifecycleScope.launch {
            // The result is either what syncNow returns or the caught exception, so the failure
            // reaches the main thread as a value instead of being thrown.
            val result: Any = withContext(Dispatchers.IO) {
                try {
                    Sync.syncNow(this@SyncQueueActivity)
                } catch (e: Exception) {
                    e
                }
            }
            // The flag is cleared before the result is handled, so the next tap can start a new
            // sync.
            syncing = false
            when {
                // A 401 is checked first: it clears the login through Sync.logout instead of
                // showing the generic failure message.
                result is Api.ApiError && result.status == 401 -> {
                    Sync.logout()
                    Ui.toast(this@SyncQueueActivity, "登录已过期，请重新登录")
                }
                result is Exception -> Ui.toast(
                    this@SyncQueueActivity, "同步失败：${result.message ?: "网络异常，待上传的记录会保留"}")
                // Uploaded counts pushed plus uploaded, for example 3 + 1 gives "上传 4 条"; the
                // remaining count is read fresh from Store.
                result is Sync.SyncResult -> Ui.toast(
                    this@SyncQueueActivity,
                    "上传 ${result.pushed + result.uploaded} 条，" +
                    "剩余 ${Store.queueRows(projectId()).size} 条待处理")
            }
            // Rendering after every outcome updates the list, and after a logout it shows the
            // login entry again.
            render()
        }
    }
}
