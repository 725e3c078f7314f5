/*
 * Declares each record form of the app as a FormSpec: its table name, titles, icon, accent colour,
 * date field, ordered field list, and two lambdas that turn a stored row into a headline and a
 * summary line. The specs are gathered into a list and into a map keyed by table name, and of()
 * resolves a table name to its spec. Rows are LinkedHashMap<String, String> values read through
 * str(). The notice helpers work out a status and open or overdue flags from the reply, check and
 * deadline strings, compared against Dates.today().
 */
package com.evvetec.jianli.data

import com.evvetec.jianli.R

/**
 * 所有表的注册中心。
 */
object Forms {

    /**
     * Daily log spec: only date is required, and the headline is just the formatted date, so two
     * logs on one day share a headline.
     */
    val dailyLog = FormSpec(
        table = "daily_log", title = "监理日志", short = "监理日志",
        icon = R.drawable.ic_log, accent = R.color.brand, dateField = "date",
        fields = listOf(
            Field("date", "日期", FieldType.DATE, required = true),
            Field("weather", "天气（含气温）", hint = "例如 晴 5℃~15℃"),
            Field("workers_total", "当天施工总人数", hint = "例如 管理人员 13 人、施工人员 10 人"),
            Field("machinery_stats", "施工机械统计", hint = "例如 挖机 2 台、洒水车 2 台"),
            Field("material_stats", "材料进场统计", FieldType.MULTI,
                hint = "例如 进场大叶女贞 23 株、附检疫证明"),
            Field("supervisor_dynamics", "监理人员动态", FieldType.MULTI,
                hint = "当天在场监理人员及分工", group = "人员动态"),
            Field("quality_summary", "质量检查、试验概要", FieldType.MULTI, group = "质量与问题"),
            Field("contractor_questions", "施工单位提出的问题", FieldType.MULTI, group = "问题与答复"),
            Field("replies", "对施工单位提出问题的答复或指令", FieldType.MULTI, group = "问题与答复"),
            Field("letters", "来往函件记录", FieldType.MULTI, group = "函件 / 会议"),
            Field("meetings_text", "主要会议、会谈、洽商", FieldType.MULTI),
            Field("patrol_part", "巡视旁站/平行检验：工程部位", group = "巡视旁站 / 平行检验"),
            Field("patrol_time", "时间", hint = "例如 09:00—11:00"),
            Field("patrol_issue", "存在问题", FieldType.MULTI),
            Field("patrol_action", "处理措施", FieldType.MULTI),
            Field("safety_duty", "监理履行安全生产管理的监理职责情况", FieldType.MULTI,
                group = "安全 / 其他"),
            Field("notes", "记事", FieldType.MULTI)
        ),
        headline = { Dates.prettyDate(it.str("date")) },
        summary = { it.str("site_parts").ifBlank { "（未填施工内容）" } }
    )

    /**
     * Side-station record: the headline is a plain concatenation, so a blank part still leaves a
     * trailing " · " after the date.
     */
    val standby = FormSpec(
        table = "standby_log", title = "旁站记录", short = "旁站记录",
        icon = R.drawable.ic_standby, accent = R.color.brand, dateField = "date",
        fields = listOf(
            Field("date", "日期", FieldType.DATE, required = true),
            Field("part", "旁站部位", required = true, hint = "例如 3#楼三层顶板混凝土浇筑"),
            Field("process", "施工工序", hint = "例如 混凝土浇筑"),
            Field("start_time", "开始时间", FieldType.TIME),
            Field("end_time", "结束时间", FieldType.TIME),
            Field("construction_desc", "施工情况", FieldType.MULTI, hint = "人员、机械、材料、工艺执行情况", group = "记录"),
            Field("supervision_desc", "监理情况", FieldType.MULTI, hint = "现场检查、旁站要点执行情况"),
            Field("issue", "发现问题", FieldType.MULTI),
            Field("handling", "处理情况", FieldType.MULTI),
            Field("contractor_qc", "施工方质检员", hint = "姓名（签字打印时留空手签）")
        ),
        headline = { it.str("date").let(Dates::prettyDate) + " · " + it.str("part") },
        summary = { it.str("process").ifBlank { "旁站记录" } }
    )

    /**
     * Process acceptance: the headline falls back to the form name when process is blank. The
     * summary keeps only non-blank parts, so date D, empty conclusion and participants P give "D ·
     * P", and all three blank give an empty string.
     */
    val processCheck = FormSpec(
        table = "process_check", title = "工序验收", short = "工序验收",
        icon = R.drawable.ic_process, accent = R.color.ok, dateField = "date",
        fields = listOf(
            Field("date", "验收日期", FieldType.DATE, required = true),
            Field("part", "验收部位", required = true, hint = "例如 6 地块东侧绿化带"),
            Field("process", "工序 / 隐蔽部位", required = true, hint = "例如 乔木栽植检验批、给水管道隐蔽验收"),
            Field("conclusion", "验收结论", FieldType.SELECT, options = listOf("合格", "不合格", "需整改")),
            Field("participants", "参加人员", hint = "建设 / 监理 / 施工 / 分包"),
            Field("issue", "存在问题", FieldType.MULTI),
            Field("actions", "处理意见", FieldType.MULTI)
        ),
        headline = { "${it.str("process").ifBlank { "工序验收" }} · ${it.str("part")}" },
        summary = { listOf(it.str("date"), it.str("conclusion"), it.str("participants")).filter(String::isNotBlank).joinToString(" · ") }
    )

    /**
     * Witness sampling: result defaults nowhere in this spec, so the summary shows it only once a
     * choice is stored; blank name falls back to the form name in the headline.
     */
    val sample = FormSpec(
        table = "sample_record", title = "见证取样", short = "见证取样",
        icon = R.drawable.ic_sample, accent = R.color.accent, dateField = "date",
        fields = listOf(
            Field("date", "取样日期", FieldType.DATE, required = true),
            Field("sample_name", "样品名称", required = true, hint = "例如 C30 混凝土试块"),
            Field("spec", "规格 / 型号", hint = "例如 150×150×150mm"),
            Field("batch_no", "批号 / 代表数量", hint = "例如 第 3 批 / 100m³"),
            Field("part", "取样部位", hint = "例如 3#楼三层顶板"),
            Field("quantity", "取样数量", FieldType.NUMBER, hint = "例如 3 组"),
            Field("producer", "生产厂家 / 供应商"),
            Field("witness", "见证人", hint = "姓名"),
            Field("sampler", "取样人"),
            Field("lab", "送检单位 / 检测机构"),
            Field("report_no", "检验报告编号"),
            Field("result", "检验结论", FieldType.SELECT, options = listOf("待检", "合格", "不合格", "复检")),
            Field("remark", "备注", FieldType.MULTI)
        ),
        headline = { "${it.str("sample_name").ifBlank { "见证取样" }} · ${it.str("part")}" },
        summary = { listOf(it.str("date"), it.str("result"), it.str("report_no")).filter(String::isNotBlank).joinToString(" · ") }
    )

    /**
     * Parallel test spec. Its summary has only date and conclusion, so a test with no conclusion
     * shows just the date.
     */
    val parallel = FormSpec(
        table = "parallel_test", title = "平行检验", short = "平行检验",
        icon = R.drawable.ic_parallel, accent = R.color.brand, dateField = "date",
        fields = listOf(
            Field("date", "检验日期", FieldType.DATE, required = true),
            Field("item", "检验项目", required = true, hint = "例如 钢筋保护层厚度"),
            Field("part", "检验部位", hint = "例如 3#楼二层梁板"),
            Field("quantity", "检验数量", hint = "例如 抽检 10 点"),
            Field("method", "检验方法 / 器具", hint = "例如 钢筋扫描仪"),
            Field("data_text", "检测数据", FieldType.MULTI, hint = "逐点数据或汇总值"),
            Field("conclusion", "检验结论", FieldType.SELECT, options = listOf("合格", "不合格", "需复检"))
        ),
        headline = { "${it.str("item").ifBlank { "平行检验" }} · ${it.str("part")}" },
        summary = { listOf(it.str("date"), it.str("conclusion")).filter(String::isNotBlank).joinToString(" · ") }
    )

    /**
     * Supervision notice: fields run through the issue, reply and recheck stages in order, and
     * those dates drive statusOf. Because the summary calls statusOf, it can change from pending
     * to overdue as today's date passes the deadline, with no edit to the row.
     */
    val notice = FormSpec(
        table = "notice", title = "监理通知单", short = "监理通知单",
        icon = R.drawable.ic_notice, accent = R.color.danger, dateField = "date",
        fields = listOf(
            Field("no", "编号", required = false, hint = "留空自动生成", group = "通知"),
            Field("date", "签发日期", FieldType.DATE, required = true),
            Field("to_unit", "致（施工单位）", required = true, hint = "例如 陕西建工第 X 建设集团"),
            Field("subject", "事由", required = true, hint = "例如 三层顶板钢筋间距偏差"),
            Field("problem", "问题描述", FieldType.MULTI, required = true),
            Field("basis", "依据", FieldType.MULTI, hint = "设计文件 / 规范条文 / 合同条款"),
            Field("deadline", "要求完成期限", FieldType.DATE),
            Field("severity", "严重程度", FieldType.SELECT, options = listOf("一般", "较重", "严重"), group = "签发"),
            Field("issuer", "签发人", hint = "默认当前人员"),
            Field("reply_date", "回复日期", FieldType.DATE, group = "整改回复"),
            Field("reply_content", "施工单位回复", FieldType.MULTI),
            Field("reply_by", "回复人"),
            Field("check_date", "复查日期", FieldType.DATE, group = "复查"),
            Field("check_opinion", "复查意见", FieldType.MULTI),
            Field("checked_by", "复查人")
        ),
        headline = { "${it.str("no").ifBlank { "监理通知单" }} · ${it.str("subject")}" },
        summary = { "${it.str("to_unit")} · ${statusOf(it)}" }
    )

    /**
     * Material acceptance: the headline joins name and spec with a space and has no fallback, so a
     * row with both blank shows a single space.
     */
    val material = FormSpec(
        table = "material_check", title = "材料验收", short = "材料验收",
        icon = R.drawable.ic_material, accent = R.color.accent, dateField = "date",
        fields = listOf(
            Field("date", "进场日期", FieldType.DATE, required = true),
            Field("name", "材料 / 设备名称", required = true, hint = "例如 HRB400E 钢筋"),
            Field("spec", "规格型号", hint = "例如 Φ20"),
            Field("qty", "数量", hint = "例如 20t"),
            Field("producer", "生产厂家"),
            Field("cert_no", "合格证编号"),
            Field("report_no", "检测报告编号"),
            Field("appearance", "外观检查情况", FieldType.MULTI),
            Field("conclusion", "验收结论", FieldType.SELECT, options = listOf("合格", "不合格", "待复检"))
        ),
        headline = { "${it.str("name")} ${it.str("spec")}" },
        summary = { listOf(it.str("date"), it.str("producer"), it.str("conclusion")).filter(String::isNotBlank).joinToString(" · ") }
    )

    /**
     * Safety check: rectify_status is a value the user picks, separate from the date-based status
     * that statusOf gives notices.
     */
    val safety = FormSpec(
        table = "safety_check", title = "安全检查", short = "安全检查",
        icon = R.drawable.ic_safety, accent = R.color.ok, dateField = "date",
        fields = listOf(
            Field("date", "检查日期", FieldType.DATE, required = true),
            Field("part", "检查部位", hint = "例如 基坑东侧临边"),
            Field("item", "检查项目", required = true, hint = "例如 临边防护"),
            Field("hazard_level", "隐患等级", FieldType.SELECT, options = listOf("一般隐患", "较大隐患", "重大隐患")),
            Field("description", "问题描述", FieldType.MULTI),
            Field("requirement", "整改要求", FieldType.MULTI),
            Field("deadline", "整改期限", FieldType.DATE),
            Field("rectify_status", "整改状态", FieldType.SELECT, options = listOf("待整改", "整改中", "已整改", "已复查"))
        ),
        headline = { "${it.str("part").ifBlank { "安全检查" }} · ${it.str("item")}" },
        summary = { listOf(it.str("date"), it.str("hazard_level"), it.str("rectify_status")).filter(String::isNotBlank).joinToString(" · ") }
    )

    /**
     * Meeting minutes: type comes before date in the field list, and the summary is the place
     * alone, which may be blank.
     */
    val meeting = FormSpec(
        table = "meeting", title = "会议纪要", short = "会议纪要",
        icon = R.drawable.ic_meeting, accent = R.color.brand, dateField = "date",
        fields = listOf(
            Field("type", "会议类型", FieldType.SELECT, options = listOf("监理例会", "专题会议", "其他")),
            Field("date", "会议日期", FieldType.DATE, required = true),
            Field("time", "会议时间", FieldType.TIME),
            Field("place", "地点"),
            Field("host", "主持人"),
            Field("attendees", "参会人员", FieldType.MULTI),
            Field("decisions", "会议内容", FieldType.MULTI)
        ),
        headline = { "${it.str("type").ifBlank { "会议纪要" }} · ${Dates.prettyDate(it.str("date"))}" },
        summary = { it.str("place") }
    )

    /**
     * Must stay below every spec above: object properties initialise in declaration order, so a
     * spec declared after this line would still be null when the list is built.
     */
    val list: List<FormSpec> = listOf(
        dailyLog, standby, processCheck, sample, parallel, notice, material, safety, meeting
    )

    /**
     * Built from list, so a spec left out of list cannot be found by table name; if two specs
     * shared a table, the later one in list would win.
     */
    val byTable: Map<String, FormSpec> = list.associateBy { it.table }

    /**
     * An unknown or empty table name silently resolves to the daily log spec rather than failing.
     */
    fun of(table: String): FormSpec = byTable[table] ?: dailyLog

    /** 监理通知单状态：已复查闭环 / 已回复待复查 / 已超期 / 待回复 */
    fun statusOf(row: LinkedHashMap<String, String>): String {
        // Fetched once so every branch compares against the same day.
        val today = Dates.today()
        // Deadline and today are compared as strings, which orders them by date only while both
        // use the same zero-padded, year-first format.
        val deadline = row.str("deadline")
        // Branches are checked top to bottom, so the later stage wins: a row with both reply_date
        // and check_date reports closed after recheck.
        return when {
            // Any non-blank recheck date closes the notice, whatever the reply or deadline hold.
            row.str("check_date").isNotBlank() -> "已复查闭环"
            // A reply stops the overdue check: a replied notice whose deadline has passed still
            // reads as replied, awaiting recheck.
            row.str("reply_date").isNotBlank() -> "已回复待复查"
            // Only reached when neither a reply nor a recheck is recorded; a blank deadline never
            // counts as overdue and falls through to awaiting reply.
            deadline.isNotBlank() && deadline < today -> "已超期"
            else -> "待回复"
        }
    }

    /**
     * Open means only "not yet rechecked", so a replied notice still counts as open.
     */
    fun isOpenNotice(row: LinkedHashMap<String, String>) = row.str("check_date").isBlank()

    /**
     * Unlike statusOf, a reply does not clear this flag: a notice replied to but not rechecked,
     * with a deadline before today, is overdue here while statusOf reports it as replied, awaiting
     * recheck.
     */
    fun isOverdueNotice(row: LinkedHashMap<String, String>): Boolean {
        // A blank deadline makes the result false, just as in statusOf.
        val d = row.str("deadline")
        // Today is read on each call, so a caller looping over many rows re-fetches it for every
        // row.
        return isOpenNotice(row) && d.isNotBlank() && d < Dates.today()
    }
}
