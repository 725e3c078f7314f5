/*
 * Holds default text for daily log fields and chooses what prints on paper when a field is empty.
 */
package com.evvetec.jianli.data

/** 日志默认值与纸面文案 */
object Defaults {
    /**
     * Keys are daily_log column names; paperText falls back to these for keys it doesn't list
     * itself, and to 无 when a key is absent here too.
     */
    val dailyFill = mapOf(
        "workers_total" to "今日无人员进场施工",
        "machinery_stats" to "今日无机械施工",
        "material_stats" to "今日无材料进场",
        "supervisor_dynamics" to "监理人员正常到岗",
        "quality_summary" to "今日未开展质量检查、试验",
        "contractor_questions" to "施工单位今日未提出问题",
        "letters" to "今日无来往函件",
        "meetings_text" to "今日无会议、会谈、洽商",
        "safety_duty" to "今日现场安全巡视，无异常情况",
        "notes" to "无其他事项"
    )
    const val DASH = "—"

    /** 字段为空时纸面上显示的默认文案 */
    fun paperText(key: String, noPatrol: Boolean): String = when (key) {
        "patrol_part" -> "今日未安排巡视旁站、平行检验"
        "patrol_action" -> if (noPatrol) DASH else "无需处理"
        "patrol_issue" -> if (noPatrol) DASH else "未发现问题"
        "patrol_time" -> DASH
        "replies" -> DASH
        "weather" -> DASH
        else -> dailyFill[key] ?: "无"
    }
}
