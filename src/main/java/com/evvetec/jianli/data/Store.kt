/*
 * Generic SQLite access that reads each row as an insertion-ordered map from column name to string
 * and writes rows from such maps. Every database call holds one shared lock, and init must run
 * before any other method because db() dereferences the helper. Local edits through save and
 * softDelete set dirty=1. Sync code reads dirtyRows or queueRows and then calls markClean,
 * markRejected or requeue. Remote rows enter through mergeIncoming and upsertRaw with dirty=0. A
 * non-empty sync_state marks a rejected change until save, markClean or requeue clears it.
 */
package com.evvetec.jianli.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.UUID

/** 取 Map<String,String> 的值，缺省空串。 */
fun LinkedHashMap<String, String>.str(key: String): String = this[key] ?: ""

/** 取一行记录里某字段的值，缺省空串。 */
fun str(row: Map<String, String>, key: String): String = row[key] ?: ""

/**
 * 数据存储层 —— 所有对 SQLite 的读写都经过这里。
 *
 * 设计为"按表名 + Map"的通用 CRUD（而非逐字段强类型）：表/字段集中在 [Schema]，
 * 界面只读写 Map 里出现的字段。
 *
 * [save] / [softDelete] 会自动维护 `updated_at` / `dirty` 字段。
 */
object Store {

    /**
     * Stays null until init, so any query before then throws from the !! in db().
     */
    private var helper: DbHelper? = null
    private val lock = Any()

    fun init(context: Context) {
        // Double-checked creation builds one helper, and it holds the application context rather
        // than the caller's.
        if (helper == null) synchronized(lock) {
            if (helper == null) helper = DbHelper(context.applicationContext)
        }
    }

    private fun db(): SQLiteDatabase = helper!!.writableDatabase

    /**
     * SQL NULL becomes "", so callers cannot tell a null column from an empty one.
     */
    private fun cursorToRow(c: Cursor): LinkedHashMap<String, String> {
        val m = LinkedHashMap<String, String>()
        for (i in 0 until c.columnCount) {
            val v = if (c.isNull(i)) "" else c.getString(i)
            m[c.getColumnName(i)] = v
        }
        return m
    }

    // ---------- 通用查询 ----------

    fun all(table: String, includeDeleted: Boolean = false, order: String = "updated_at DESC"): List<LinkedHashMap<String, String>> {
        val list = ArrayList<LinkedHashMap<String, String>>()
        synchronized(lock) {
            // Table and order are placed into the SQL text as given, and only the absence of the
            // filter shows soft-deleted rows.
            val where = if (includeDeleted) "" else " WHERE deleted=0"
            db().rawQuery("SELECT * FROM $table$where ORDER BY $order", null).use { c ->
                while (c.moveToNext()) list.add(cursorToRow(c))
            }
        }
        return list
    }

    fun query(table: String, selection: String?, args: Array<String>?, order: String = "updated_at DESC"): List<LinkedHashMap<String, String>> {
        val list = ArrayList<LinkedHashMap<String, String>>()
        synchronized(lock) {
            // Wrapping the selection in parentheses keeps an OR inside it under the deleted
            // filter: "a=? OR b=?" becomes "deleted=0 AND (a=? OR b=?)".
            val where = if (selection.isNullOrBlank()) "deleted=0" else "deleted=0 AND ($selection)"
            db().rawQuery("SELECT * FROM $table WHERE $where ORDER BY $order", args).use { c ->
                while (c.moveToNext()) list.add(cursorToRow(c))
            }
        }
        return list
    }

    /**
     * Has no deleted filter, so it also returns soft-deleted rows, which lets mergeIncoming see
     * local deletions.
     */
    fun get(table: String, uuid: String): LinkedHashMap<String, String>? = synchronized(lock) {
        db().rawQuery("SELECT * FROM $table WHERE uuid=?", arrayOf(uuid)).use { c ->
            if (c.moveToNext()) cursorToRow(c) else null
        }
    }

    // ---------- 写入 ----------

    /**
     * 新增或更新一条记录。只写入 values 中属于该表已定义字段的 key；未提供的字段保持不变（或留空）。
     * 返回最终的 uuid。
     */
    fun save(table: String, uuid: String?, values: Map<String, String>): String = synchronized(lock) {
        // An unknown table yields no field columns, so only the bookkeeping columns are written.
        val fields = Schema.TABLES[table] ?: emptyList()
        val now = System.currentTimeMillis()
        val id = if (uuid.isNullOrBlank()) UUID.randomUUID().toString() else uuid

        val cv = ContentValues()
        cv.put("uuid", id)
        cv.put("updated_at", now)
        cv.put("deleted", 0)
        cv.put("dirty", 1)   // 本机改动，标记待云同步
        // Clearing sync_state drops any earlier rejection, so the row leaves rejectedCount and is
        // sent again as a normal change.
        cv.put("sync_state", "")
        for (f in fields) {
            val v = values[f]
            // Keys missing from values leave that column unchanged on update, keys not in Schema
            // are ignored, and every written value is trimmed.
            if (v != null) cv.put(f, v.trim())
        }

        // The existence check also matches soft-deleted rows, so saving such a uuid updates it and
        // restores it with deleted=0.
        val existing = db().rawQuery("SELECT 1 FROM $table WHERE uuid=?", arrayOf(id)).use { it.moveToNext() }
        if (existing) {
            db().update(table, cv, "uuid=?", arrayOf(id))
        } else {
            // created_at is set only on insert, so an update keeps the original creation time.
            cv.put("created_at", now)
            db().insert(table, null, cv)
        }
        id
    }

    /** 软删除（打 deleted 标记），不做物理删除 */
    fun softDelete(table: String, uuid: String) {
        // If no row has this uuid, the update matches nothing and nothing changes.
        synchronized(lock) {
            val cv = ContentValues().apply {
                put("deleted", 1)
                put("dirty", 1)     // 删除也要同步出去
                put("updated_at", System.currentTimeMillis())
            }
            db().update(table, cv, "uuid=?", arrayOf(uuid))
        }
    }

    // ---------- 云同步辅助 ----------

    /**
     * 按行（含 uuid/时间戳/deleted）写入，保留远端时间戳用于 LWW 比较，dirty 置 0。
     * 仅用于接收远端数据；本机新建请用 [save]（会标记 dirty=1）。
     */
    fun upsertRaw(table: String, row: LinkedHashMap<String, String>) {
        synchronized(lock) {
            // An unknown table returns without writing anything.
            val fields = Schema.TABLES[table] ?: return
            val id = str(row, "uuid").ifBlank { UUID.randomUUID().toString() }
            val now = System.currentTimeMillis()
            val cv = ContentValues().apply {
                put("uuid", id)
                put("created_at", str(row, "created_at").toLongOrNull() ?: now)
                put("updated_at", str(row, "updated_at").toLongOrNull() ?: now)
                // A blank or non-numeric flag becomes 0, so only a parseable value such as "1"
                // marks the row deleted.
                put("deleted", str(row, "deleted").ifBlank { "0" }.toIntOrNull() ?: 0)
                put("dirty", 0)     // 远端数据本地视为已同步
                put("sync_state", "")
                // Unlike save, every schema field is written, and fields missing from the row are
                // stored as "".
                for (f in fields) put(f, str(row, f))
            }
            // When the insert conflicts with an existing row, that row is replaced as a whole
            // rather than merged field by field.
            db().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * 合并远端一行（Last-Write-Wins）：本地无此行则插入；本地有则仅当远端 updated_at
     * 更新 且本地无未提交改动(dirty=0) 时才覆盖。返回是否实际写入了本地库。
     */
    fun mergeIncoming(table: String, row: LinkedHashMap<String, String>): Boolean = synchronized(lock) {
        val id = str(row, "uuid")
        if (id.isBlank()) return@synchronized false
        // get and upsertRaw lock the same object again, which works because JVM monitors are
        // reentrant.
        val local = get(table, id)
        return@synchronized if (local == null) {
            upsertRaw(table, row); true
        } else {
            val rTs = str(row, "updated_at").toLongOrNull() ?: 0L
            val lTs = str(local, "updated_at").toLongOrNull() ?: 0L
            // Unparsable timestamps count as 0. With a local value of 1000, dirty 0 and a remote
            // value of 2000, the row is replaced. Equal timestamps keep the local row, and a local
            // dirty=1 always wins.
            if (str(local, "dirty") != "1" && rTs > lTs) { upsertRaw(table, row); true } else false
        }
    }

    /** 同步成功：清除待同步标记 */
    fun markClean(table: String, uuid: String) = synchronized(lock) {
        db().execSQL("UPDATE $table SET dirty=0, sync_state='' WHERE uuid=?", arrayOf(uuid))
    }

    /** 同步被服务端拒绝：清除 dirty 并在 sync_state 记录失败原因（最多 60 字符） */
    fun markRejected(table: String, uuid: String, reason: String) = synchronized(lock) {
        // dirty=0 removes the row from dirtyRows and pendingCount, while the stored reason keeps
        // it in queueRows and rejectedCount.
        db().execSQL("UPDATE $table SET dirty=0, sync_state=? WHERE uuid=?",
            arrayOf(reason.take(60), uuid))
    }

    /** 本项目下同步失败/被拒绝的改动条数 */
    fun rejectedCount(projectId: String): Int = synchronized(lock) {
        // Rows with an empty or null project_id are counted for every project.
        val tables = Schema.TABLES.keys.filter { it != "project" && it != "member" }
        var n = 0
        for (t in tables) {
            db().rawQuery("SELECT COUNT(*) FROM $t WHERE deleted=0 AND sync_state<>''" +
                " AND (project_id=? OR project_id='' OR project_id IS NULL)", arrayOf(projectId))
                .use { c -> if (c.moveToNext()) n += c.getInt(0) }
        }
        n
    }

    /** 直接设置某行的 updated_at（毫秒时间戳） */
    fun setUpdatedAt(table: String, uuid: String, value: Long) = synchronized(lock) {
        // Leaves dirty and sync_state as they are.
        db().execSQL("UPDATE $table SET updated_at=? WHERE uuid=?", arrayOf(value, uuid))
    }

    /** 取某表下本项目且未同步的改动 */
    fun dirtyRows(table: String, projectId: String): List<LinkedHashMap<String, String>> {
        val list = ArrayList<LinkedHashMap<String, String>>()
        synchronized(lock) {
            // There is no deleted filter, so soft deletions are returned too, and the oldest
            // change comes first.
            db().rawQuery(
                "SELECT * FROM $table WHERE dirty=1 AND (project_id=? OR project_id='' OR project_id IS NULL) ORDER BY updated_at ASC",
                arrayOf(projectId)).use { c -> while (c.moveToNext()) list.add(cursorToRow(c)) }
        }
        return list
    }

    /** 某项目当前待同步的改动总数 */
    fun pendingCount(projectId: String): Int = synchronized(lock) {
        val tables = Schema.TABLES.keys.filter { it != "project" && it != "member" }
        var n = 0
        for (t in tables) {
            db().rawQuery(
                "SELECT COUNT(*) FROM $t WHERE dirty=1 AND (project_id=? OR project_id='' OR project_id IS NULL)",
                arrayOf(projectId)).use { c -> if (c.moveToNext()) n += c.getInt(0) }
        }
        n
    }

    /**
     * 本项目下所有待同步或同步出错的改动，按最近修改降序。
     * 每条附带原始表名与原始行（含 updated_at/dirty/sync_state）。
     */
    fun queueRows(projectId: String): List<Pair<String, LinkedHashMap<String, String>>> {
        synchronized(lock) {
            val all = ArrayList<Triple<String, LinkedHashMap<String, String>, Long>>()
            // 包含"待同步"与"同步出错"两类，均按最近修改降序
            val where = "(dirty=1 OR sync_state<>'') AND (project_id=? OR project_id='' OR project_id IS NULL)"
            // 所有表：根据 Forms
            for (t in Forms.list.map { it.table }) {
                db().rawQuery("SELECT * FROM $t WHERE $where ORDER BY updated_at DESC",
                    arrayOf(projectId)).use { c ->
                    while (c.moveToNext()) {
                        val row = cursorToRow(c)
                        all.add(Triple(t, row, str(row, "updated_at").toLongOrNull() ?: 0L))
                    }
                }
            }
            // Each table is already sorted, but this global sort interleaves the tables. Rows with
            // an unparsable updated_at count as 0 and sort last.
            all.sortByDescending { it.third }
            return all.map { it.first to it.second }
        }
    }

    /** 重新排队：把某条改动重新标记为待同步 */
    fun requeue(table: String, uuid: String) = synchronized(lock) {
        db().execSQL("UPDATE $table SET dirty=1, sync_state='' WHERE uuid=?", arrayOf(uuid))
    }

    fun count(table: String): Int = synchronized(lock) {
        db().rawQuery("SELECT COUNT(*) FROM $table WHERE deleted=0", null).use { c ->
            if (c.moveToNext()) c.getInt(0) else 0
        }
    }

    /**
     * Soft-deleted photos are excluded, and the photos are returned oldest first by taken_at.
     */
    fun photos(entityUuid: String): List<LinkedHashMap<String, String>> =
        query("photo", "entity_uuid=?", arrayOf(entityUuid), "taken_at ASC")

    fun photo(uuid: String): LinkedHashMap<String, String>? = get("photo", uuid)

    fun photoCounts(): Map<String, Int> = synchronized(lock) {
        val map = HashMap<String, Int>()
        // Rows whose entity_uuid is null are skipped.
        db().rawQuery("SELECT entity_uuid, COUNT(*) FROM photo WHERE deleted=0 GROUP BY entity_uuid", null)
            .use { c -> while (c.moveToNext()) c.getString(0)?.let { map[it] = c.getInt(1) } }
        map
    }

    // ---------- 以下为业务便捷方法 ----------

    fun projects(): List<LinkedHashMap<String, String>> = query("project", null, null, "is_current DESC, name ASC")

    /**
     * 保留 keepUuids 中的项目，其余软删除。返回删除的项目数。
     * - 已被任何业务数据或照片引用的项目不删（不丢数据）
     * - 若当前项目已不存在，则自动选剩余项目中的第一个
     */
    fun pruneProjectsNotIn(keepUuids: Set<String>): Int {
        // Only tables whose Schema field list contains project_id are checked for references.
        val bizTables = Schema.TABLES.keys.filter { it != "project" && it != "member" &&
            (Schema.TABLES[it]?.contains("project_id") == true) }
        var deleted = 0
        for (p in projects()) {
            val pid = str(p, "uuid")
            if (pid in keepUuids) continue
            // 尚有业务数据/照片关联 → 保守不删
            if (bizTables.any { query(it, "project_id=?", arrayOf(pid)).isNotEmpty() }) continue
            if (query("photo", "project_id=?", arrayOf(pid)).isNotEmpty()) continue
            softDelete("project", pid)
            deleted++
        }
        if (deleted > 0) {
            val remaining = projects()
            // The remaining projects are sorted by is_current and then name, so the first one
            // becomes current when the stored id is gone.
            if (remaining.none { str(it, "uuid") == Prefs.projectId }) {
                val first = remaining.firstOrNull()
                if (first != null) {
                    // Each save sets dirty=1, so the new is_current flags are queued for sync.
                    remaining.forEach { save("project", str(it, "uuid"),
                        mapOf("is_current" to if (str(it, "uuid") == str(first, "uuid")) "1" else "0")) }
                    Prefs.projectId = str(first, "uuid")
                } else Prefs.projectId = ""
            }
        }
        return deleted
    }
    /**
     * Falls back to the first project in sort order when none is flagged current.
     */
    fun currentProject(): LinkedHashMap<String, String>? = projects().let { l ->
        l.firstOrNull { it["is_current"] == "1" } ?: l.firstOrNull()
    }

    fun member(uuid: String): LinkedHashMap<String, String>? = if (uuid.isBlank()) null else get("member", uuid)

    /** 成员 uuid → 姓名 的映射（用于列表展示）*/
    fun memberNames(): Map<String, String> = synchronized(lock) {
        val map = HashMap<String, String>()
        // A null name maps to "".
        db().rawQuery("SELECT uuid, name FROM member WHERE deleted=0", null).use { c ->
            while (c.moveToNext()) c.getString(0)?.let { map[it] = c.getString(1) ?: "" }
        }
        map
    }

    fun currentMember(): LinkedHashMap<String, String>? {
        val id = Prefs.memberId
        return if (id.isBlank()) null else member(id)
    }
}
