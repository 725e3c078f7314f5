/*
 * Describes the SQLite layout as data. TABLES maps each table name to its ordered list of business
 * columns, and createSql turns one entry into a CREATE TABLE statement. Every generated table gets
 * the same sync bookkeeping columns in front of its business columns: uuid as primary key,
 * created_at and updated_at as INTEGER, deleted and dirty as INTEGER defaulting to 0, and
 * sync_state as TEXT defaulting to ''. Names are spliced into the SQL unquoted, so every table and
 * column name must be a plain SQL identifier.
 */
package com.evvetec.jianli.data

/**
 * 数据库表结构。
 * 表名 -> 业务字段列表（均为 TEXT 列）。
 */
object Schema {
    const val VERSION = 7

    /** 数据库文件名 */
    const val DB_NAME = "jianli.db"

    /**
     * linkedMapOf keeps insertion order, so iterating TABLES visits tables exactly as listed, from
     * project first to photo last.
     */
    val TABLES: Map<String, List<String>> = linkedMapOf(
        "project" to listOf(
            "name", "code", "client", "contractor", "supervisor_unit",
            "designer", "surveyor", "chief", "start_date", "is_current"
        ),
        "member" to listOf("name", "role", "phone", "enabled"),
        "daily_log" to listOf(
            "project_id", "date", "weather", "workers_total",
            "machinery_stats", "material_stats", "supervisor_dynamics",
            "quality_summary", "contractor_questions", "replies", "letters",
            "meetings_text", "patrol_part", "patrol_time", "patrol_issue",
            "patrol_action", "safety_duty", "notes",
            "weather_am", "weather_pm", "temp",
            "site_items",
            "site_parts", "people", "machinery", "supervision_work",
            "quality_status", "safety_status", "issues", "actions", "others",
            "author_id"
        ),
        "standby_log" to listOf(
            "project_id", "date", "part", "process", "start_time", "end_time",
            "construction_desc", "supervision_desc", "issue", "handling",
            "contractor_qc", "author_id"
        ),
        "process_check" to listOf(
            "project_id", "date", "part", "process", "conclusion",
            "participants", "issue", "actions", "author_id"
        ),
        "sample_record" to listOf(
            "project_id", "date", "sample_name", "spec", "batch_no", "part",
            "quantity", "producer", "witness", "sampler", "lab", "report_no",
            "result", "remark", "author_id"
        ),
        "parallel_test" to listOf(
            "project_id", "date", "item", "part", "quantity", "method",
            "data_text", "conclusion", "author_id"
        ),
        "notice" to listOf(
            "project_id", "no", "date", "to_unit", "subject", "problem",
            "basis", "deadline", "severity", "issuer", "reply_date",
            "reply_content", "reply_by", "check_date", "check_opinion",
            "checked_by", "author_id"
        ),
        "material_check" to listOf(
            "project_id", "date", "name", "spec", "qty", "producer", "cert_no",
            "report_no", "appearance", "conclusion", "author_id"
        ),
        "safety_check" to listOf(
            "project_id", "date", "part", "item", "hazard_level", "description",
            "requirement", "deadline", "rectify_status", "author_id"
        ),
        "meeting" to listOf(
            "project_id", "type", "date", "time", "place", "host", "attendees",
            "decisions", "author_id"
        ),
        "photo" to listOf(
            "project_id", "entity_table", "entity_uuid", "file_name", "caption",
            "taken_at", "lat", "lng", "address", "width", "height", "author_id"
        ),
    )

    /** 每张表都自带这 5 列同步管理字段 */
    fun createSql(table: String): String {
        // getValue throws NoSuchElementException for a name that is not a key of TABLES, so only
        // listed tables can be created. For example, "member" gives "name TEXT, role TEXT, phone
        // TEXT, enabled TEXT".
        val cols = TABLES.getValue(table).joinToString(", ") { "$it TEXT" }
        // For "member" the result is "CREATE TABLE member (uuid TEXT PRIMARY KEY, created_at
        // INTEGER, updated_at INTEGER, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0,
        // sync_state TEXT DEFAULT '', name TEXT, role TEXT, phone TEXT, enabled TEXT)".
        return "CREATE TABLE $table (" +
            "uuid TEXT PRIMARY KEY, " +
            "created_at INTEGER, updated_at INTEGER, " +
            "deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, " +
            "sync_state TEXT DEFAULT '', " +
            cols + ")"
    }
}
