/*
 * Keeps per-field lists of reusable phrases for forms, keyed "table.field", inside one JSON object
 * saved as a single Prefs string. Each public call loads the whole object, changes one key and
 * writes everything back, so no state is cached between calls. A field missing from the stored
 * object falls back to the built-in presets. list() writes those presets back on first read, and
 * add and remove start from them through stored(). Once a field is stored, even as an empty array,
 * it never falls back to presets again.
 */
package com.evvetec.jianli.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地词句段落库：内置预设 + 用户保存的常用段落。
 *
 * 以 JSON 对象存于 Prefs，key = "{table}.{field}"，值为字符串数组。
 * 按 trim 后字符串去重。
 */
object Snippets {

    /**
     * Every field's phrases live under this one Prefs entry, so changing the name leaves earlier
     * saved phrases unreachable.
     */
    private const val KEY = "snippets_v1"

    /**
     * For example key("daily_log", "notes") gives "daily_log.notes", which must match a builtIn
     * key for presets to apply.
     */
    private fun key(table: String, field: String) = "$table.$field"

    /** 内置预设（出厂自带）。 */
    private val builtIn: Map<String, List<String>> = mapOf(
        "daily_log.supervisor_dynamics" to listOf(
            "总监 1 人、专业监理工程师 1 人、监理员 2 人在场",
            "监理员 2 人在场，分东西两区巡视"
        ),
        "daily_log.material_stats" to listOf(
            "今日无材料进场",
            "进场大叶女贞 23 株，附苗木检疫证明，规格合格",
            "进场种植土 2 车，已取样送检"
        ),
        "daily_log.quality_summary" to listOf(
            "苗木进场验收合格，检疫证明齐全，规格符合设计要求",
            "种植土回填厚度符合设计要求，无建筑垃圾等杂物",
            "抽检乔木栽植垂直度、支撑牢固度，符合规范要求",
            "混凝土试块留置 2 组，已送标准养护"
        ),
        "daily_log.contractor_questions" to listOf(
            "无",
            "询问种植土回填标高及压实度控制标准"
        ),
        "daily_log.replies" to listOf(
            "无",
            "要求严格按设计标高回填，每 30cm 分层夯实，压实度不小于 90%"
        ),
        "daily_log.letters" to listOf(
            "无",
            "收到施工单位报送的《施工进度计划》，已签收"
        ),
        "daily_log.meetings_text" to listOf(
            "无",
            "与施工单位技术负责人现场洽商苗木进场顺序及栽植分区"
        ),
        "daily_log.patrol_issue" to listOf(
            "无",
            "局部种植土含石块较多，已要求清拣",
            "个别乔木土球包扎物未拆除，已要求整改"
        ),
        "daily_log.patrol_action" to listOf(
            "已口头通知施工单位整改，当日复查合格",
            "下发监理通知单，要求 3 日内整改完毕并回复"
        ),
        "daily_log.safety_duty" to listOf(
            "今日现场安全巡视，临边防护、配电箱接地完好，未发现违章作业",
            "检查施工用电及机械作业，安全交底、班前教育记录齐全"
        ),
        "daily_log.notes" to listOf(
            "无",
            "下午建设单位到场检查，对施工进度表示认可",
            "明日计划进行苗木进场验收及种植土回填"
        ),
        "standby_log.construction_desc" to listOf(
            "现场按施工方案组织施工，人员、机械到位，工序衔接正常",
            "混凝土浇筑连续进行，振捣密实，坍落度符合要求"
        ),
        "standby_log.supervision_desc" to listOf(
            "监理全过程旁站，检查模板支撑、钢筋保护层及混凝土坍落度，符合要求",
            "监理旁站检查施工工艺执行情况，未发现违规操作"
        ),
        "standby_log.issue" to listOf(
            "无",
            "局部振捣时间不足，已要求补振"
        ),
        "standby_log.handling" to listOf(
            "已当场指出并督促整改，复查合格",
            "要求施工单位加强过程控制，落实三检制"
        )
    )

    /**
     * Blank or unparsable stored text yields an empty object, so the next store() overwrites it
     * and every field falls back to its presets.
     */
    private fun load(): JSONObject {
        val s = Prefs.getString(KEY)
        return try {
            if (s.isBlank()) JSONObject() else JSONObject(s)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    private fun store(obj: JSONObject) {
        Prefs.putString(KEY, obj.toString())
    }

    /**
     * A null array gives an empty list, and blank entries are dropped so they never reach the
     * caller.
     */
    private fun read(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optString(i)
            if (v.isNotBlank()) out.add(v)
        }
        return out
    }

    /** A field that list() has never read starts from its presets, so add and remove do not lose them. */
    private fun stored(obj: JSONObject, k: String): MutableList<String> =
        (if (obj.has(k)) read(obj.optJSONArray(k)) else builtIn[k] ?: emptyList()).toMutableList()

    /** 某表某字段的常用词句段落。首次读取时写入内置预设并持久化。 */
    fun list(table: String, field: String): List<String> {
        val obj = load()
        val k = key(table, field)
        // A field with no presets is stored as an empty array, which stops later calls from
        // seeding it again.
        if (!obj.has(k)) {
            val seed = builtIn[k] ?: emptyList()
            obj.put(k, JSONArray(seed))
            store(obj)
            return seed
        }
        return read(obj.optJSONArray(k))
    }

    /** 保存一段（按 trim 后字符串去重，置顶，最多保留 20 条）。 */
    fun add(table: String, field: String, text: String) {
        val t = text.trim()
        if (t.isBlank()) return
        val obj = load()
        val k = key(table, field)
        val list = stored(obj, k)
        // Removing before inserting keeps entries unique and moves a repeat to the top: with [A,
        // B], adding "B " trims to "B" and gives [B, A].
        list.remove(t)
        list.add(0, t)
        // The oldest entries at the end are dropped first, and presets count toward the limit of
        // 20.
        while (list.size > 20) list.removeAt(list.size - 1)
        obj.put(k, JSONArray(list))
        store(obj)
    }

    /** 移除一段（内置预设也可删，持久化排除）。 */
    fun remove(table: String, field: String, text: String) {
        val obj = load()
        val k = key(table, field)
        // Because the whole remaining list is written back, a removed preset stays gone: removing
        // "无" from daily_log.notes stores only its other two presets.
        val list = stored(obj, k)
        // Matches the exact, untrimmed string, while add stores trimmed text.
        list.remove(text)
        obj.put(k, JSONArray(list))
        store(obj)
    }
}
