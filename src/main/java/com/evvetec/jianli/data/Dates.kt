/*
 * Formats and parses dates with the yyyy-MM-dd and HH:mm patterns under the China locale and the
 * device's default time zone.
 */
package com.evvetec.jianli.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 日期/时间工具（中国区）。 */
object Dates {
    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val hm = SimpleDateFormat("HH:mm", Locale.CHINA)
    fun today() = day.format(Date())
    fun nowTime() = hm.format(Date())
    /**
     * Zero or negative milliseconds give an empty string; other values format as yyyy-MM-dd HH:mm
     * with a fresh formatter.
     */
    fun stamp(ms: Long): String =
        if (ms <= 0) "" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(ms))

    /** 2026-04-30 → 4月30日 周四 */
    fun prettyDate(date: String): String = try {
        // A null parse result, or any thrown exception, returns the input unchanged.
        val d = day.parse(date) ?: return date
        val cal = Calendar.getInstance().apply { time = d }
        val week = when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> "周一"; Calendar.TUESDAY -> "周二"; Calendar.WEDNESDAY -> "周三"
            Calendar.THURSDAY -> "周四"; Calendar.FRIDAY -> "周五"; Calendar.SATURDAY -> "周六"
            else -> "周日"
        }
        "${cal.get(Calendar.MONTH) + 1}月${cal.get(Calendar.DAY_OF_MONTH)}日 $week"
    } catch (e: Exception) { date }

    /**
     * Keeps the first seven characters, so 2026-04-30 gives 2026-04; shorter strings come back
     * unchanged.
     */
    fun monthOf(date: String): String = if (date.length >= 7) date.substring(0, 7) else date
    fun year(): Int = Calendar.getInstance().get(Calendar.YEAR)
}
