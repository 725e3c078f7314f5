/*
 * Shows the rows of one table as cards, each with a photo tile, a headline, a meta line, a
 * summary, status pills and an action menu. submit replaces the rows and reloads author names and
 * photo counts from Store at the same time, so the lookups used while binding match the current
 * list. Each bind clears the card and rebuilds its children. Taps, long presses and menu choices
 * all pass the row map back to the callbacks given by the owner.
 */
package com.evvetec.jianli.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.evvetec.jianli.R
import com.evvetec.jianli.data.Forms
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.str

/** 通用记录列表。 */
class RecordAdapter(
    private val context: Context,
    private val table: String,
    private val onClick: (LinkedHashMap<String, String>) -> Unit,
    private val onDelete: (LinkedHashMap<String, String>) -> Unit,
    private val onCopy: (LinkedHashMap<String, String>) -> Unit,
    private val onExport: (LinkedHashMap<String, String>) -> Unit
) : RecyclerView.Adapter<RecordAdapter.VH>() {

    /**
     * Rows as column-to-value maps, in display order; submit replaces all of them together.
     */
    private val items = ArrayList<LinkedHashMap<String, String>>()
    /**
     * Maps a row's author_id to a display name; refreshed on every submit.
     */
    private var authorNames: Map<String, String> = emptyMap()
    /**
     * Maps a row's uuid to its photo count; a row with no entry counts as zero.
     */
    private var photoCounts: Map<String, Int> = emptyMap()

    /**
     * Copies the entries into items rather than keeping the caller's list. It refreshes both
     * lookups before notifyDataSetChanged, so the rows bound next see current names and counts.
     */
    fun submit(list: List<LinkedHashMap<String, String>>) {
        items.clear(); items.addAll(list)
        authorNames = Store.memberNames()
        photoCounts = Store.photoCounts()
        notifyDataSetChanged()
    }

    class VH(val root: View) : RecyclerView.ViewHolder(root)

    /**
     * Builds only an empty vertical card with a rippled background, padding and a 10dp bottom gap;
     * onBindViewHolder adds all the content.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.rippled(context, Ui.color(context, R.color.white), 12)
            setPadding(Ui.dp(context, 14), Ui.dp(context, 12), Ui.dp(context, 14),
                Ui.dp(context, 12))
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = Ui.dp(context, 10) }
        }
        return VH(box)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: VH, position: Int) {
        val r = items[position]
        val spec = Forms.of(table)
        // The cast holds because onCreateViewHolder makes every holder's root a LinearLayout.
        val box = holder.root as LinearLayout
        // A recycled card still holds the previous row's views, so they are removed before
        // rebuilding; otherwise content would pile up.
        box.removeAllViews()

        // Example: if the uuid maps to 3, the tile gets a "3" badge and the meta line ends with "3
        // 张照片"; with no entry, both are left out.
        val photoCount = photoCounts[str(r, "uuid")] ?: 0
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
        }
        content.addView(FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(Ui.dp(context, 54), Ui.dp(context, 54)).apply {
                rightMargin = Ui.dp(context, 12)
            }
            background = Ui.rounded(context, Ui.color(context, R.color.bg), 10)
            addView(Ui.icon(context, R.drawable.ic_album, 24,
                Ui.color(context, R.color.text_secondary)).apply {
                layoutParams = FrameLayout.LayoutParams(Ui.dp(context, 24), Ui.dp(context, 24), Gravity.CENTER)
            })
            if (photoCount > 0) addView(Ui.label(context, "$photoCount", 10f, Color.WHITE, bold = true).apply {
                gravity = Gravity.CENTER
                background = Ui.rounded(context, Ui.color(context, R.color.brand), 8)
                layoutParams = FrameLayout.LayoutParams(Ui.dp(context, 22), Ui.dp(context, 16),
                    Gravity.BOTTOM or Gravity.END)
            })
        })
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 lets the body fill the space left after the 54dp tile and
            // its 12dp margin.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }

        // 第一行：主标题 + 操作菜单
        val titleRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val title = Ui.label(context, spec.headline(r), 15f, Ui.color(context, R.color.text), bold = true).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
        titleRow.addView(title)
        val more = Ui.label(context, "⋯", 20f, Ui.color(context, R.color.text_secondary), bold = true)
        more.setPadding(Ui.dp(context, 8), 0, 0, 0)
        // The tapped dots view is the anchor, so the popup opens next to it.
        more.setOnClickListener { v -> showMenu(v, r) }
        titleRow.addView(more)
        body.addView(titleRow)

        // 第二行：次要信息（编号 · 日期 · 发布人 · 照片）
        val meta = ArrayList<String>()
        // The non-blank parts are joined with " · "; for example, a number and a date with no
        // author and no photos give "number · date". If every part is blank, the line is omitted.
        if (str(r, "no").isNotBlank()) meta += str(r, "no")
        if (str(r, "date").isNotBlank()) meta += str(r, "date")
        // 发布人姓名
        val authorName = authorNames[str(r, "author_id")].orEmpty()
        if (authorName.isNotBlank()) meta += authorName
        if (photoCount > 0) meta += "$photoCount 张照片"
        if (meta.isNotEmpty()) body.addView(Ui.label(context, meta.joinToString(" · "), 12f).apply {
            setPadding(0, Ui.dp(context, 4), 0, 0)
        })

        // 第三行：摘要
        val summary = spec.summary(r)
        if (summary.isNotBlank()) body.addView(Ui.label(context, summary, 12f).apply {
            setPadding(0, Ui.dp(context, 3), 0, 0); maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        })

        // 第四行：状态与同步
        val status = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Only the notice and safety_check tables get a status pill; other tables show only the
        // upload pill when sync_state is set.
        if (table == "notice") {
            val s = Forms.statusOf(r)
            // "已复查闭环" shows ok, "待回复" shows accent, and any other status shows danger.
            val c = when (s) { "已复查闭环" -> R.color.ok; "待回复" -> R.color.accent; else -> R.color.danger }
            status.addView(Ui.pillSoft(context, s, Ui.color(context, c)))
        } else if (table == "safety_check") {
            val s = str(r, "rectify_status")
            if (s.isNotBlank()) status.addView(
                Ui.pillSoft(context, s, Ui.color(context, if (s == "已整改" || s == "已复查") R.color.ok else R.color.accent))
            )
        }
        // A non-blank sync_state marks the row as not uploaded; its text is shown on the line
        // added below.
        if (str(r, "sync_state").isNotBlank()) status.addView(Ui.pillSoft(context, "未上传", Ui.color(context, R.color.danger)))
        // The status row is added only if it holds at least one pill, passing a 6dp spacing to
        // Ui.add.
        if (status.childCount > 0) Ui.add(body, status, 6)

        if (str(r, "sync_state").isNotBlank()) {
            body.addView(Ui.label(context, "未上传：${str(r, "sync_state")}", 11f, Ui.color(context, R.color.danger)).apply {
                setPadding(0, Ui.dp(context, 3), 0, 0); maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            })
        }
        content.addView(body)
        box.addView(content)
        // A tap does the same as the menu's edit item.
        box.setOnClickListener { onClick(r) }
        // A long press opens the menu anchored on the whole card; returning true consumes the
        // event, so no click follows.
        box.setOnLongClickListener { showMenu(box, r); true }
    }

    /**
     * Item ids 1 to 4 map to the edit, copy, export and delete callbacks, and the third argument
     * sets display order. Any other id returns false, leaving the event unhandled.
     */
    private fun showMenu(anchor: View, r: LinkedHashMap<String, String>) {
        PopupMenu(context, anchor).apply {
            menu.add(0, 1, 0, "编辑"); menu.add(0, 2, 1, "复制一份")
            menu.add(0, 3, 2, "导出 PDF"); menu.add(0, 4, 3, "删除")
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    1 -> { onClick(r); true }
                    2 -> { onCopy(r); true }
                    3 -> { onExport(r); true }
                    4 -> { onDelete(r); true }
                    else -> false
                }
            }
        }.show()
    }

    override fun getItemCount() = items.size
}
