/*
 * Draws a stamp-style caption in the bottom-left corner of a canvas. draw builds text lines from
 * Info: the title always appears, and the other lines only when they are non-blank. Each line is
 * ellipsized to fit within 78% of the image width. The rounded translucent box is sized to the
 * widest line and the summed line heights. The box, a yellow vertical stripe and the text are then
 * painted from the top down. Every size scales with width relative to 1080 px.
 */
package com.evvetec.jianli.media

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 盖章式水印：半透明底板 + 竖条 + 工程/部位/时间/地点/单位与作者。 */
object Watermark {

    /**
     * Zero latitude and longitude mean no coordinates. timeMillis defaults to the moment the Info
     * is created.
     */
    data class Info(
        val projectName: String = "",
        val part: String = "",
        val timeMillis: Long = System.currentTimeMillis(),
        val address: String = "",
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val unit: String = "",
        val author: String = "",
    )

    private val dateTimeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    /**
     * The pattern EEEE with the China locale gives the full weekday name in Chinese.
     */
    private val weekFmt = SimpleDateFormat("EEEE", Locale.CHINA)

    /** 就地画到 [canvas]，按宽度缩放字号。 */
    fun draw(canvas: Canvas, width: Int, height: Int, info: Info) {
        /**
         * A canvas with zero or negative size gets nothing drawn.
         */
        if (width <= 0 || height <= 0) return
        /**
         * For example, a 540 px wide image gives a scale of 0.5 and a 17 px title.
         */
        val scale = width / 1080f

        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 34f * scale
        }
        val lblPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE9EDF2.toInt(); textSize = 26f * scale
        }

        val lines = mutableListOf<Pair<TextPaint, String>>()
        lines += titlePaint to info.projectName.ifBlank { "工程监理" }
        if (info.part.isNotBlank()) lines += lblPaint to "部位：${info.part}"
        lines += lblPaint to "${dateTimeFmt.format(Date(info.timeMillis))} ${weekFmt.format(Date(info.timeMillis))}"
        val addrPart = when {
            info.address.isNotBlank() -> "地点：${info.address}"
            // Without an address, the coordinates are printed longitude first with six decimals.
            // The US locale keeps a dot as the decimal mark, so lon 116.4, lat 39.9 becomes
            // "116.400000, 39.900000".
            info.latitude != 0.0 || info.longitude != 0.0 ->
                "地点：%.6f, %.6f".format(Locale.US, info.longitude, info.latitude)
            else -> ""
        }
        if (addrPart.isNotBlank()) lines += lblPaint to addrPart
        /**
         * Unit and author are joined by a middle dot, and a blank one is dropped.
         */
        val unitAuthor = listOf(info.unit, info.author).filter { it.isNotBlank() }.joinToString(" · ")
        if (unitAuthor.isNotBlank()) lines += lblPaint to unitAuthor

        val pad = 20f * scale
        val lineGap = 8f * scale
        val stripe = 6f * scale
        val corner = 12f * scale
        /**
         * At width 1080 this is 842.4 − 40 − 6 = 796.4 px of room for text.
         */
        val maxWidth = width * 0.78f - pad * 2 - stripe

        val laid = lines.map { (p, t) ->
            val ell = TextUtils.ellipsize(t, p, maxWidth, TextUtils.TruncateAt.END).toString()
            Triple(p, ell, p.measureText(ell))
        }
        /**
         * lines always holds the title line, so maxOf always has an element to compare.
         */
        val textW = laid.maxOf { it.third }
        val boxW = textW + pad * 2 + stripe
        /**
         * Ascent is negative, so descent minus ascent is the full line height.
         */
        val lineHeights = laid.map { (p, _, _) -> p.fontMetrics.let { it.descent - it.ascent } }
        val boxH = lineHeights.sum() + lineGap * (lines.size - 1) + pad * 2

        /**
         * The box sits 3.5% in from the left and bottom edges and grows upward by boxH.
         */
        val left = width * 0.035f
        val bottom = height - height * 0.035f
        val top = bottom - boxH
        val rect = RectF(left, top, left + boxW, bottom)

        canvas.drawRoundRect(rect, corner, corner, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xB3121820.toInt()
        })
        /**
         * The stripe is inset by 0.45 of the padding and lies inside the left padding, because the
         * text starts after pad plus stripe.
         */
        canvas.drawRoundRect(
            RectF(left + pad * 0.45f, top + pad, left + pad * 0.45f + stripe, bottom - pad),
            stripe / 2, stripe / 2,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFC53D.toInt() }
        )

        var y = top + pad
        laid.forEach { (p, s, _) ->
            val fm = p.fontMetrics
            // Subtracting the negative ascent puts the top of the glyphs at y.
            val baseline = y - fm.ascent
            canvas.drawText(s, left + pad + stripe, baseline, p)
            // The next line starts below this line's descent plus the gap.
            y = baseline + fm.descent + lineGap
        }
    }
}
