/*
 * Shows one form table's records for the current project as a searchable list and sends each row
 * action to the editor, a PDF export or a soft delete. onCreate builds the whole view tree in
 * code, and onResume calls reload. reload queries Store, refreshes the chip counts, then applies
 * the keyword filter and, for the "notice" table only, the status filter before handing the rows
 * to the adapter. keyword and statusFilter are the state both filters read. Typing reaches reload
 * through a delayed Runnable, while a chip tap rebuilds the chips and then reloads.
 */
package com.evvetec.jianli.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvetec.jianli.R
import com.evvetec.jianli.data.FormSpec
import com.evvetec.jianli.data.Forms
import com.evvetec.jianli.data.Prefs
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.str
import com.evvetec.jianli.media.RecordPdf
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 某一类表格的记录列表：搜索、分类筛选、新建 / 编辑 / 复制 / 导出 / 删除。 */
class ListActivity : AppCompatActivity() {

    /**
     * Intent extra naming the table; when it is absent, onCreate falls back to "daily_log".
     */
    companion object { const val EXTRA_TABLE = "table" }

    private var table: String = "daily_log"
    private lateinit var form: FormSpec
    private lateinit var adapter: RecordAdapter
    private lateinit var emptyView: TextView
    private lateinit var chipRow: LinearLayout

    /** 各表通用关键词搜索，匹配标题、摘要与所有字段 */
    private var keyword: String = ""
    /**
     * Must equal one of the chip labels; reload reads it only when table is "notice".
     */
    private var statusFilter: String = "全部"
    /**
     * Filled by rebuildChips in chip order; updateChipCounts writes into these views and does
     * nothing while the map is empty.
     */
    private val chipViews = LinkedHashMap<String, TextView>()
    /** 延迟重载，配合 220ms debounce 避免每个按键都查库 */
    private val searchReload = Runnable { reload() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both stores are initialized before currentProjectId or reload can read them.
        Store.init(this); Prefs.init(this)
        table = intent.getStringExtra(EXTRA_TABLE) ?: "daily_log"
        // form supplies the title, fields, headline and summary used by search, the empty message
        // and export.
        form = Forms.of(table)

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.color(this@ListActivity, R.color.bg))
        }

        content.addView(Ui.toolbar(this, form.title, { finish() }, "+ 新建") { openEditor(null) })

        // 搜索框
        val searchWrap = LinearLayout(this).apply {
            setPadding(Ui.dp(this@ListActivity, 14), Ui.dp(this@ListActivity, 10),
                Ui.dp(this@ListActivity, 14), Ui.dp(this@ListActivity, 4))
        }
        val search = Ui.input(this, "", "搜索：部位 / 事由 / 编号 / 内容", false).apply { setSingleLine() }
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                keyword = s?.toString()?.trim().orEmpty()
                // Each change cancels the pending reload and posts a new one, so only the last
                // edit within 220 ms queries; three keys typed 100 ms apart give one reload, 220
                // ms after the third.
                search.removeCallbacks(searchReload); search.postDelayed(searchReload, 220)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        searchWrap.addView(search)
        content.addView(searchWrap)

        chipRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(Ui.dp(this@ListActivity, 14), 0, Ui.dp(this@ListActivity, 14),
                Ui.dp(this@ListActivity, 4))
        }
        val chipScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(chipRow)
        }
        content.addView(chipScroll)
        // Runs after the row is attached; for any table other than "notice" it leaves the row
        // hidden and chipViews empty.
        rebuildChips()

        val list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@ListActivity)
            setPadding(Ui.dp(this@ListActivity, 14), Ui.dp(this@ListActivity, 6),
                Ui.dp(this@ListActivity, 14), Ui.dp(this@ListActivity, 14))
            clipToPadding = false
            // Height 0 with weight 1 lets the list share the leftover space with emptyView, which
            // is weight 1 but GONE while rows exist.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        adapter = RecordAdapter(this, table,
            onClick = { openEditor(it) },
            onDelete = { confirmDelete(it) },
            onCopy = { openCopy(it) },
            onExport = { exportPdf(it) })
        list.adapter = adapter
        content.addView(list)

        emptyView = Ui.label(this, "还没有${form.title}记录\n点右上角「+ 新建」开始录入", 14f).apply {
            gravity = Gravity.CENTER; visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        content.addView(emptyView)

        setContentView(content)
    }

    /**
     * Re-querying on every resume shows whatever changed while EditActivity was open.
     */
    override fun onResume() { super.onResume(); reload() }

    /**
     * Uses the uuid of Store's current project, or Prefs.projectId when there is none.
     */
    private fun currentProjectId(): String =
        Store.currentProject()?.str("uuid") ?: Prefs.projectId

    private fun reload() {
        val pid = currentProjectId()
        // 项目范围：只看当前项目的记录
        // 同时也兼容新建未绑项目的旧数据（project_id 空则全展示以免丢）
        var items = Store.query(table,
            "(project_id=? OR project_id='' OR project_id IS NULL)",
            arrayOf(pid), "date DESC, created_at DESC")
        // 顶部分类筛选：按数量动态显示在 chip 上
        updateChipCounts(items)
        // Counts were taken before this point, so chip numbers ignore the keyword; matching
        // lowercases both sides, so "Abc" finds a field holding "xabcx".
        if (keyword.isNotBlank()) {
            val kw = keyword.lowercase()
            items = items.filter { r ->
                // 任一字段 / 标题 / 摘要命中
                form.fields.any { f -> r.str(f.key).lowercase().contains(kw) } ||
                    form.headline(r).lowercase().contains(kw) ||
                    form.summary(r).lowercase().contains(kw)
            }
        }
        // Chip labels map to longer status strings, e.g. "已回复" keeps records whose status is
        // "已回复待复查"; the else branch keeps everything.
        if (table == "notice" && statusFilter != "全部") {
            items = items.filter { r ->
                when (statusFilter) {
                    "超期" -> Forms.statusOf(r) == "已超期"
                    "已回复" -> Forms.statusOf(r) == "已回复待复查"
                    "待回复" -> Forms.statusOf(r) == "待回复"
                    "已闭环" -> Forms.statusOf(r) == "已复查闭环"
                    else -> true
                }
            }
        }
        adapter.submit(items)
        // The empty hint reflects the filtered list, so a search with no hits also shows it.
        emptyView.isVisible = items.isEmpty()
    }

    private fun rebuildChips() {
        // The chips are recreated rather than restyled, so chipViews is cleared too to keep it
        // pointing at the attached views.
        chipRow.removeAllViews()
        chipViews.clear()
        if (table != "notice") { chipRow.isVisible = false; return }
        chipRow.isVisible = true
        for (label in listOf("全部", "待回复", "已回复", "已闭环", "超期")) {
            // Selection colors come only from statusFilter at build time, which is why a tap
            // rebuilds the row.
            val selected = label == statusFilter
            val tv = TextView(this).apply {
                text = label
                textSize = 12f
                setTextColor(Ui.color(this@ListActivity,
                    if (selected) R.color.white else R.color.text_secondary))
                background = Ui.rounded(this@ListActivity,
                    Ui.color(this@ListActivity, if (selected) R.color.brand else R.color.white),
                    14, Ui.color(this@ListActivity, R.color.line), 1)
                setPadding(Ui.dp(this@ListActivity, 9), Ui.dp(this@ListActivity, 4),
                    Ui.dp(this@ListActivity, 9), Ui.dp(this@ListActivity, 4))
                setOnClickListener {
                    statusFilter = label
                    // The new chips show only their label until reload runs updateChipCounts, so
                    // rebuilding must come before reloading.
                    rebuildChips()
                    reload()
                }
            }
            chipViews[label] = tv
            chipRow.addView(tv, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = Ui.dp(this@ListActivity, 6)
            })
        }
    }

    /** 根据当前列表把每个 chip 的数量更新上 */
    private fun updateChipCounts(items: List<LinkedHashMap<String, String>>) {
        // The map is empty for other tables, so the second check also guards those cases.
        if (table != "notice" || chipViews.isEmpty()) return
        val counts = HashMap<String, Int>()
        counts["全部"] = items.size
        counts["待回复"] = items.count { Forms.statusOf(it) == "待回复" }
        counts["已回复"] = items.count { Forms.statusOf(it) == "已回复待复查" }
        counts["已闭环"] = items.count { Forms.statusOf(it) == "已复查闭环" }
        counts["超期"] = items.count { Forms.statusOf(it) == "已超期" }
        // Each chip becomes "label count", e.g. "待回复 3"; a label missing from counts shows 0.
        chipViews.forEach { (k, v) -> v.text = "$k ${counts[k] ?: 0}" }
    }

    /**
     * null opens a blank editor; otherwise only the record's uuid is passed, never its field
     * values.
     */
    private fun openEditor(record: LinkedHashMap<String, String>?) {
        startActivity(Intent(this, EditActivity::class.java).apply {
            putExtra("table", table)
            record?.let { putExtra("uuid", it.str("uuid")) }
        })
    }

    /** 复制为新记录：以当前记录为模板另建一条，原记录不动 */
    private fun openCopy(source: LinkedHashMap<String, String>) {
        // Passes copy_from instead of uuid, and the toast shows right after the editor is
        // launched.
        startActivity(Intent(this, EditActivity::class.java).apply {
            putExtra("table", table)
            putExtra("copy_from", source.str("uuid"))
        })
        Ui.toast(this, "已复制内容，核对后保存")
    }

    private fun exportPdf(record: LinkedHashMap<String, String>) {
        Ui.toast(this, "正在生成 PDF…")
        // The coroutine is tied to the activity's lifecycle, and only the PDF build runs on the IO
        // dispatcher.
        lifecycleScope.launch {
            val file = withContext(Dispatchers.IO) {
                try {
                    RecordPdf.export(this@ListActivity, form, record)
                } catch (e: Exception) {
                    // Any exception while building becomes null, which the next step reports as a
                    // failed export.
                    null
                }
            }
            if (file == null) { Ui.toast(this@ListActivity, "导出失败，请重试"); return@launch }
            try {
                // The share title joins the form title and the record's date field.
                RecordPdf.share(this@ListActivity, file, "${form.title} ${record.str("date")}")
            } catch (e: Exception) {
                // Any exception from sharing is shown with its message, or an empty one when the
                // message is null.
                Ui.toast(this@ListActivity, "没有可用的分享应用：${e.message.orEmpty()}")
            }
        }
    }

    private fun confirmDelete(record: LinkedHashMap<String, String>) {
        // Nothing is deleted until the user confirms the dialog.
        Ui.confirm(this, "删除这条记录？", "删除后本机不再显示，同步后其他人也不再看到。", "删除") {
            // The record is soft deleted first; then every photo whose entity_uuid is this
            // record's uuid is soft deleted one by one.
            Store.softDelete(table, record.str("uuid"))
            // 关联照片一并打删除标记，后续同步告知对方
            Store.query("photo", "entity_uuid=?", arrayOf(record.str("uuid")))
                .forEach { Store.softDelete("photo", it.str("uuid")) }
            // reload re-queries the table so the list and chip counts update.
            Ui.toast(this, "已删除"); reload()
        }
    }
}
