/*
 * Renders one form record as a paginated A4 PDF in the app's cache directory, then offers it
 * through a system share chooser. export creates a Writer that holds the open page, its canvas and
 * the vertical cursor y. render draws the header and the field rows. For daily_log records it then
 * adds a page of same-day related records, and finally a photo grid; each of these two sections is
 * drawn only when it has data, and each starts on a fresh page. drawRow wraps text and splits long
 * values across pages, and newPage and finishPage keep exactly one page open at a time.
 */
package com.evvetec.jianli.media

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.evvetec.jianli.data.Dates
import com.evvetec.jianli.data.Defaults
import com.evvetec.jianli.data.FieldType
import com.evvetec.jianli.data.FormSpec
import com.evvetec.jianli.data.Forms
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.str
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/**
 * 记录表 → A4 单条记录 PDF。
 * 用 Android 原生 PdfDocument 直接画文字与表格框。
 *
 * 版式：A4 Portrait，595x842 PDF points，46pt 页边，表格宽度 503pt。
 * 分页：行可跨页，续页 label 显示「（续）」；照片按两列排布。
 */
object RecordPdf {

    // PDF 坐标单位是 point（1/72 inch）；A4 = 595 × 842 pt。
    private const val PAGE_W = 595f
    private const val PAGE_H = 842f
    private const val MARGIN = 46f
    /**
     * Width of the label column; the value column gets the rest of contentW, so 503 − 106 = 397pt,
     * or 385pt of text after PAD_X on both sides.
     */
    private const val LABEL_W = 106f
    /**
     * Baseline spacing for every wrapped line; drawRow uses it both to size rows and to count how
     * many value lines still fit on the page.
     */
    private const val LINE_H = 14f
    private const val PAD_X = 6f
    private const val PAD_Y = 5f
    private const val MIN_ROW_H = 24f
    private const val NONE = "无"

    /**
     * These paints belong to the object and are shared by every export; the shown code only reads
     * them after creation.
     */
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD); textSize = 17f; color = Color.BLACK
    }
    private val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.SERIF; textSize = 10.5f; color = Color.BLACK
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD); textSize = 9.5f; color = Color.BLACK
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.SERIF; textSize = 10f; color = Color.BLACK
    }
    private val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.SERIF; textSize = 8f; color = Color.rgb(102, 102, 102)
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 0.8f; color = Color.BLACK
    }
    /**
     * thin draws the footer rule, the continued-header rule and the photo frames; stroke draws the
     * table cells and the first-page header rule.
     */
    private val thin = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 0.6f; color = Color.rgb(153, 153, 153)
    }

    /**
     * The file name ends with a minute-level stamp, so exporting the same record twice within one
     * minute reuses the name and overwrites the earlier file. Characters such as "/" in the date
     * become "-". If the exports directory cannot be created, opening the output stream throws and
     * no file is returned.
     */
    @Throws(IOException::class)
    fun export(context: Context, spec: FormSpec, row: LinkedHashMap<String, String>): File {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val stamp = SimpleDateFormat("MMdd-HHmm", Locale.US).format(Date())
        val dateStr = str(row, "date").ifBlank { "无日期" }
        val rawName = "${spec.short}_${dateStr}_$stamp.pdf"
        // 文件系统禁用字符（/ \ : * ? " < > |）替换成连字符，避免分享报错
        val safeName = rawName.replace(Regex("""[\\/:*?"<>|]"""), "-")
        val file = File(dir, safeName)
        val doc = PdfDocument()
        // The whole document is rendered in memory before anything is written. The file is only
        // created once rendering has finished. The document is closed even when either step fails
        // (a page left open by a failed render is finished first, as close() requires).
        val writer = Writer(doc, spec, row, context)
        try {
            writer.render()
            file.outputStream().use { doc.writeTo(it) }
        } finally {
            writer.page?.let { doc.finishPage(it) }
            doc.close()
        }
        return file
    }

    /**
     * getUriForFile needs a FileProvider registered under packageName + ".fileprovider" whose
     * paths cover cacheDir/exports; otherwise it throws.
     */
    fun share(context: Context, file: File, title: String) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, title)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "分享 PDF")
        // The read grant is repeated on the chooser so that the app picked from it can open the
        // URI. NEW_TASK is needed when context is not an Activity.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    private class Writer(
        val doc: PdfDocument,
        val spec: FormSpec,
        val row: LinkedHashMap<String, String>,
        val context: Context,
    ) {
        /**
         * Per-export drawing state: y is the top of the next free space on the current page, in
         * points from the top edge.
         */
        var pageNo = 0
        var page: PdfDocument.Page? = null
        var canvas: Canvas? = null
        var y = 0f
        val contentW = PAGE_W - MARGIN * 2
        /**
         * 842 − 46 − 18 = 778pt; the 18pt strip below it holds the footer line and footer text.
         */
        val pageBottom = PAGE_H - MARGIN - 18f   // 页脚区域上沿，本体内容不能越过

        /**
         * The order is fixed: the header needs an open page, and every draw method returns early
         * while canvas is null. The final finishPage closes the last page; if a step throws,
         * export's finally block finishes that page instead.
         */
        fun render() {
            newPage(first = true)
            drawBody()
            drawRelatedIfAny()
            drawPhotosIfAny()
            finishPage()
        }

        /**
         * The current page is finished before a new one starts, because PdfDocument allows only
         * one started page at a time. Page numbers begin at 1.
         */
        fun newPage(first: Boolean = false) {
            if (page != null) finishPage()
            pageNo++
            val info = PdfDocument.PageInfo.Builder(PAGE_W.toInt(), PAGE_H.toInt(), pageNo).create()
            page = doc.startPage(info)
            canvas = page!!.canvas
            y = MARGIN
            if (first) drawHeader() else drawContinuedHeader()
        }

        /**
         * The footer rule sits at 781pt and its text baseline at 792pt. The timestamp is taken
         * separately for each page. Clearing page and canvas turns a second call into a no-op.
         */
        fun finishPage() {
            val pg = page ?: return
            val c = pg.canvas
            c.drawLine(MARGIN, pageBottom + 3f, PAGE_W - MARGIN, pageBottom + 3f, thin)
            c.drawText("工程监理 App 生成 · ${Dates.stamp(System.currentTimeMillis())}", MARGIN, pageBottom + 14f, smallPaint)
            val pn = "第 $pageNo 页"
            c.drawText(pn, PAGE_W - MARGIN - smallPaint.measureText(pn), pageBottom + 14f, smallPaint)
            doc.finishPage(pg)
            page = null
            canvas = null
        }

        // —— 首页抬头（项目/标题/日期/录入人）—— 翻页时 newPage(false) 改用 drawContinuedHeader 紧凑重复 ——
        fun drawHeader() {
            val c = canvas ?: return
            val proj = Store.currentProject()?.let { str(it, "name") }
                ?.takeIf { it.isNotBlank() } ?: "未命名项目"
            c.drawText(proj, MARGIN, y + 9f, subPaint)
            y += 20f
            c.drawText(spec.title, (PAGE_W - titlePaint.measureText(spec.title)) / 2f, y + 12f, titlePaint)
            y += 26f
            val bits = mutableListOf<String>()
            str(row, "date").takeIf { it.isNotBlank() }?.let { bits.add("日期：${prettyDate(it)}") }
            Store.member(str(row, "author_id"))?.let { str(it, "name") }
                ?.takeIf { it.isNotBlank() }?.let { bits.add("录入：$it") }
            val line = bits.joinToString("　　")
            if (line.isNotBlank()) {
                c.drawText(line, (PAGE_W - subPaint.measureText(line)) / 2f, y, subPaint)
                y += 6f
            }
            y += 8f
            c.drawLine(MARGIN, y, PAGE_W - MARGIN, y, stroke)
            y += 10f
        }

        // 翻页抬头：紧凑单行（spec.title + 日期 + thin 线）
        fun drawContinuedHeader() {
            val c = canvas ?: return
            c.drawText(spec.title + "（续）", MARGIN, y + 8f, subPaint)
            val dateStr = str(row, "date")
            if (dateStr.isNotBlank()) {
                val tw = subPaint.measureText(dateStr)
                c.drawText(dateStr, PAGE_W - MARGIN - tw, y + 8f, subPaint)
            }
            y += 16f
            c.drawLine(MARGIN, y, PAGE_W - MARGIN, y, thin)
            y += 8f
        }

        /**
         * Skips only the field that is both of DATE type and the spec's dateField, since the
         * header already shows it. Values are trimmed before the blank test.
         */
        fun drawBody() {
            // 日志表的空字段用 Defaults.paperText 补位；其它表的空字段记为「无」
            val usePaper = spec.table == "daily_log"
            val noPatrol = str(row, "patrol_part").isBlank()
            fun textOf(key: String): String {
                val v = str(row, key).trim()
                if (v.isNotBlank()) return v
                if (!usePaper) return NONE
                return Defaults.paperText(key, noPatrol)
            }
            for (f in spec.fields) {
                if (f.type == FieldType.DATE && f.key == spec.dateField) continue
                drawRow(f.label, textOf(f.key))
            }
            // daily_log：额外渲染「当前施工内容」，site_parts 按「；」分行
            if (usePaper) {
                val parts = str(row, "site_parts").trim()
                // Full-width "；" separators become line breaks, so each site part starts on its
                // own line inside one row.
                val content = if (parts.isBlank()) "今日无施工内容" else parts.replace("；", "\n")
                drawRow("当前施工内容", content)
            }
        }

        // —— 同日关联：与日志同日期、同项目的工序验收/见证取样/材料验收记录 ——
        fun drawRelatedIfAny() {
            if (spec.table != "daily_log") return
            val date = str(row, "date").trim().ifBlank { return }
            val pid = str(row, "project_id").ifBlank {
                Store.currentProject()?.let { str(it, "uuid") } ?: ""
            }.ifBlank { return }

            val sections = listOf(
                "process_check" to "工序验收",
                "sample_record" to "见证取样",
                "material_check" to "材料验收",
            ).mapNotNull { (table, label) ->
                val rows = Store.query(
                    table,
                    "date=? AND project_id=?",
                    arrayOf(date, pid),
                    "created_at ASC",
                )
                if (rows.isEmpty()) null else Triple(table, label, rows)
            }
            if (sections.isEmpty()) return

            val total = sections.sumOf { it.third.size }
            newPage()
            drawRow("同日关联", "与本报同日同项目，自动汇总 $total 条。")
            for ((table, label, rows) in sections) {
                // Each related record becomes one numbered line from its form's headline, and all
                // lines of a table go into a single row that drawRow may split across pages.
                val lines = rows.mapIndexed { idx, r ->
                    val h = Forms.of(table).headline(r).ifBlank { "（无摘要）" }
                    "${idx + 1}. $h"
                }.joinToString("\n")
                drawRow("$label（${rows.size}）", lines)
            }
        }

        /**
         * Draws a chunk of value lines per page. Example: 50 value lines, a one-line label, y =
         * 600. avail is 178 and needed is 26. avRow = (178 − 10) / 14 = 12, so 12 lines are drawn
         * in a 178pt row that reaches 778. A new page starts at y = 70 with 708pt free, which
         * gives avRow = 49, so the other 38 lines are drawn under the label "（续）".
         */
        fun drawRow(label: String, value: String) {
            val vw = contentW - LABEL_W - PAD_X * 2
            val labelLines = wrap(labelPaint, label, LABEL_W - PAD_X * 2)
            var valueLines = wrap(valuePaint, value, vw).ifEmpty { listOf("") }
            var firstChunk = true
            while (valueLines.isNotEmpty()) {
                val cont = if (firstChunk) labelLines else listOf("（续）")
                val needed = (cont.size * LINE_H) + PAD_Y * 2 + 2f   // PAD_Y*2 为顶部＋底部留白
                val avail = pageBottom - y
                // 本页剩余高度放不下 label 行（至少 26pt）则换页
                if (avail < needed.coerceAtLeast(26f)) { newPage(); continue }
                // 本页能塞多少 value 行（页剩余高 / 行距）
                val avRow = ((avail - PAD_Y * 2) / LINE_H).toInt().coerceAtLeast(1)
                val rowCount = minOf(avRow, valueLines.size)
                // 行高取 label/value 行数较大者，至少 MIN_ROW_H
                val contentRows = maxOf(cont.size, rowCount)
                val h = (contentRows * LINE_H + PAD_Y * 2).coerceAtLeast(MIN_ROW_H)
                val c = canvas ?: return
                c.drawRect(RectF(MARGIN, y, MARGIN + LABEL_W, y + h), stroke)
                c.drawRect(RectF(MARGIN + LABEL_W, y, MARGIN + contentW, y + h), stroke)
                // label 行数塞满时顶对齐，否则垂直居中
                val labelH = cont.size * LINE_H
                // Adding LINE_H − 4 turns a line's top into a text baseline. Value lines below are
                // always top-aligned, whatever the label does.
                val startY = (if (labelH >= h - PAD_Y * 2) y + PAD_Y else y + (h - labelH) / 2f) + LINE_H - 4f
                var ty = startY
                for (s in cont) { c.drawText(s, MARGIN + PAD_X, ty, labelPaint); ty += LINE_H }
                ty = y + PAD_Y + LINE_H - 4f
                for (s in valueLines.take(rowCount)) { c.drawText(s, MARGIN + LABEL_W + PAD_X, ty, valuePaint); ty += LINE_H }
                y += h
                valueLines = valueLines.drop(rowCount)
                // A new page is opened only when lines remain, so the next row keeps drawing on
                // the same page.
                if (valueLines.isNotEmpty()) newPage()
                firstChunk = false
            }
        }

        /**
         * Photos are looked up by the record's uuid, and entries without a file_name are ignored.
         * Each cell is (503 − 12) / 2 = 245.5pt wide and 148pt tall.
         */
        fun drawPhotosIfAny() {
            val photos = Store.photos(str(row, "uuid")).filter { str(it, "file_name").isNotBlank() }
            if (photos.isEmpty()) return
            newPage()
            drawRow("现场照片", "共 ${photos.size} 张，附后。")
            // 两列网格：本页放不下一整行则 newPage 并回到首列
            val cols = 2
            val gap = 12f
            val cellW = (contentW - gap) / cols
            val imgH = 148f
            // A grid row starts only when 182pt remain above pageBottom. Finishing a row in
            // nextSlot moves y down by imgH + 38 = 186pt.
            val totalH = imgH + 26f + 8f
            var col = 0
            var startX = MARGIN
            fun nextSlot() {
                col++
                if (col >= cols) {
                    col = 0
                    startX = MARGIN
                    y += imgH + 38f
                } else startX += cellW + gap
            }
            for (p in photos) {
                // 当前页剩余不够塞一行 → newPage + 重置到首列
                if (col == 0 && y + totalH > pageBottom) {
                    newPage(); startX = MARGIN
                }
                val name = str(p, "file_name")
                // Each bitmap is recycled as soon as it is drawn, so this loop holds at most one
                // thumbnail at a time.
                val bmp = PhotoStore.thumbnail(context, name, 720)
                val rect = RectF(startX, y, startX + cellW, y + imgH)
                canvas?.drawRect(rect, thin)
                if (bmp != null) {
                    drawFit(canvas!!, bmp, rect)
                    bmp.recycle()
                } else {
                    // 文件不在本机：画占位文字，避免空白矩形
                    val msg = "照片未保存在本机"
                    canvas?.drawText(msg, rect.centerX() - valuePaint.measureText(msg) / 2, rect.centerY(), valuePaint)
                }
                val caption = str(p, "caption").ifBlank { str(p, "taken_at") }.ifBlank { "" }
                var cy = y + imgH + 10f
                // The caption is limited to two 10pt lines, starting 10pt below the image box.
                for (cl in wrap(smallPaint, caption, cellW).take(2)) {
                    canvas?.drawText(cl, startX, cy, smallPaint); cy += 10f
                }
                nextSlot()
            }
        }

        /**
         * Scales uniformly to fit the box and centres the image. Example: a 1000×500 bitmap in a
         * 245.5×148 box gives s = min(0.2455, 0.296) = 0.2455, a 245.5×122.75 image and a top
         * offset of 12.625pt.
         */
        fun drawFit(c: Canvas, bmp: Bitmap, box: RectF) {
            val s = minOf(box.width() / bmp.width, box.height() / bmp.height)
            val dw = bmp.width * s
            val dh = bmp.height * s
            val l = box.left + (box.width() - dw) / 2f
            val t = box.top + (box.height() - dh) / 2f
            c.drawBitmap(bmp, null, RectF(l, t, l + dw, t + dh), null)
        }

        /** 按画布宽度强制换行（逐字测宽，中文无空格也能断行） */
        fun wrap(paint: Paint, text: String, maxWidth: Float): List<String> {
            val out = mutableListOf<String>()
            // Removing "\r" lets CRLF text split cleanly on "\n". An empty paragraph keeps a blank
            // line, so empty text yields [""].
            for (para in text.replace("\r", "").split("\n")) {
                if (para.isEmpty()) { out.add(""); continue }
                var i = 0
                while (i < para.length) {
                    // breakText returns how many characters fit within maxWidth. When it is 0,
                    // because one glyph is wider than the width, one character is taken anyway so
                    // the loop always advances.
                    val n = paint.breakText(para, i, para.length, true, maxWidth, null)
                    i += if (n <= 0) 1 else n
                    out.add(para.substring(i - (if (n <= 0) 1 else n), i.coerceAtMost(para.length)))
                }
            }
            return out
        }

        fun prettyDate(date: String): String = Dates.prettyDate(date).takeIf { it != date } ?: date
    }
}
