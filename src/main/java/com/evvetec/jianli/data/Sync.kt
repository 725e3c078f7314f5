/*
 * Keeps the local data of the current project in step with a cloud server, and holds the login
 * session in Prefs. login stores the server address, token and user, then writes the user and the
 * project list locally. Each later call needs that token. syncNow first refreshes the profile,
 * then pushes dirty rows and photos, then pulls changes since the last pull. It moves the pull
 * cursor only when the whole run succeeds. The helpers turn server JSON into local project and
 * member rows, keeping local created_at values and choosing which project is current.
 */
package com.evvetec.jianli.data

import android.content.Context
import com.evvetec.jianli.media.PhotoStore
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 云端同步。一次 syncNow 做完两件事：
 *   1) 上传本地改过的记录与照片
 *   2) 拉取服务器上自上次拉取之后的变化
 */
object Sync {
    /**
     * Thrown by syncNow before any request when either the token or the server address is blank.
     */
    class NotLoggedIn : Exception("还没有登录云端账号")
    /**
     * pushed counts accepted entries and pulled counts records that mergeIncoming reported as
     * merged. uploaded and downloaded count photo files, and rejected counts rejected entries.
     * serverTime becomes the next pull's since value.
     */
    data class SyncResult(
        val pushed: Int, val pulled: Int, val uploaded: Int,
        val downloaded: Int, val rejected: Int, val serverTime: Long
    )

    /**
     * Only these tables have their dirty rows pushed, in this order; photos are pushed separately.
     * The pull accepts any table known to Schema.TABLES.
     */
    private val TABLES = listOf(
        "daily_log", "standby_log",
        "process_check", "sample_record",
        "parallel_test", "notice",
        "material_check", "safety_check",
        "meeting"
    )

    /**
     * Both values are needed, because a login response without a token stores an empty string and
     * so leaves this false.
     */
    fun isLoggedIn(): Boolean = Prefs.token.isNotBlank() && Prefs.serverUrl.isNotBlank()

    /** 用云端账号登录（返回值含项目列表）。 */
    fun login(serverUrl: String, phone: String, password: String): JSONObject {
        /**
         * A blank normalized address fails with code 0 before any request is made.
         */
        val base = Api.normalize(serverUrl)
        if (base.isBlank()) throw Api.ApiError(0, "请填写服务器地址")
        /**
         * The address is saved before the request, so a failed login keeps the new address while
         * the token and user fields keep their old values.
         */
        Prefs.serverUrl = base
        /**
         * Sent with an empty token, since no session exists yet.
         */
        val data = Api.json(
            "POST", "/api/login",
            JSONObject().put("phone", phone.trim()).put("password", password), token = "")
        Prefs.token = data.optString("token")
        val user = data.optJSONObject("user") ?: JSONObject()
        Prefs.userId = user.optString("id")
        Prefs.userName = user.optString("name")
        Prefs.userRole = user.optString("role")
        // 本机成员身份使用账号 id
        Prefs.memberId = Prefs.userId
        /**
         * The role is already translated here and upsertMember translates it again; an unmatched
         * value passes through roleText unchanged, so "chief" still ends up as the chief title.
         */
        upsertMember(JSONObject()
            .put("id", user.optString("id"))
            .put("name", user.optString("name"))
            .put("role", roleText(user.optString("role"))))
        /**
         * A response without projects leaves the local project rows untouched.
         */
        upsertProjects(data.optJSONArray("projects"))
        return data
    }

    /**
     * Clearing the pull cursor makes the next sync pull from since 0. The server address, member
     * id and role are kept.
     */
    fun logout() {
        Prefs.token = ""; Prefs.userId = ""; Prefs.userName = ""
        Prefs.lastPullAt = 0; Prefs.lastPullProject = ""
    }

    /**
     * The response is ignored; the call only matters for whether Api.json completes.
     */
    fun changePassword(oldPassword: String, newPassword: String) {
        Api.json("POST", "/api/password",
            JSONObject().put("oldPassword", oldPassword).put("newPassword", newPassword), Prefs.token)
    }

    /**
     * Failures in the profile refresh are swallowed. Failures in push, pull or record writes
     * propagate, so lastPullAt and lastSyncAt advance only after a full successful run.
     */
    fun syncNow(context: Context): SyncResult {
        if (!isLoggedIn()) throw NotLoggedIn()
        // Declared var so the refresh below can swap in the re-read project row before it is sent
        // as projectInfo.
        var project = Store.currentProject() ?: throw Api.ApiError(0, "还没有项目")
        val projectId = project.str("uuid")
        // Captured once, so every request in this run uses the same token even if Prefs changes
        // meanwhile.
        val token = Prefs.token

        // 先刷新本人资料与项目列表；失败不影响后续同步
        try {
            // Any exception in this block is caught and ignored, so the upload still runs when
            // /api/me fails.
            val me = Api.json("GET", "/api/me", null, token)
            me.optJSONObject("user")?.let { u ->
                Prefs.userRole = u.optString("role"); Prefs.userName = u.optString("name")
                Prefs.userId = u.optString("id"); Prefs.memberId = Prefs.userId
                upsertMember(JSONObject()
                    .put("id", u.optString("id"))
                    .put("name", u.optString("name"))
                    .put("role", roleText(u.optString("role"))))
            }
            // Project rows are left alone while the local project has unsent edits, so those edits
            // still reach the server through projectInfo.
            me.optJSONArray("projects")?.let { arr ->
                val local = Store.get("project", projectId)
                // 本地工程有未上传的修改(dirty=1)时不用服务器版本覆盖
                if (local == null || local.str("dirty") != "1") {
                    upsertProjects(arr)
                    // This re-reads the same project by projectId, so projectInfo carries its
                    // refreshed fields even when the refresh made another project current.
                    project = Store.get("project", projectId) ?: project
                }
            }
        } catch (e: Exception) {
        }

        // ---- 1) 上传 ----
        val changes = JSONArray()
        for (table in TABLES) {
            // Every dirty row of the current project becomes one {table,row} entry, even when the
            // row is soft-deleted, so deletions are pushed too.
            for (row in Store.dirtyRows(table, projectId)) {
                val clean = JSONObject()
                // A column is sent only if the schema lists it or it is one of the four
                // bookkeeping columns. The dirty flag is always dropped, even if the schema lists
                // it.
                val allowed = (Schema.TABLES[table] ?: emptyList()) +
                        listOf("uuid", "created_at", "updated_at",
                            "deleted")
                for ((k, v) in row) {
                    if (k == "dirty") continue
                    if (k in allowed) clean.put(k, v)
                }
                changes.put(JSONObject().put("table", table).put("row", clean))
            }
        }
        // 本地工程当前快照一并上送
        val projectInfo = JSONObject()
            .put("uuid", projectId)
            .put("name", project.str("name"))
            .put("code", project.str("code"))
            .put("client", project.str("client"))
            .put("contractor", project.str("contractor"))
            .put("supervisor_unit", project.str("supervisor_unit"))
            .put("designer", project.str("designer"))
            .put("surveyor", project.str("surveyor"))
            .put("chief", project.str("chief"))
            .put("start_date", project.str("start_date"))
        // The push is sent even when changes is empty, so the project snapshot is uploaded on
        // every sync.
        val pushResp = Api.json("POST", "/api/sync/push",
            JSONObject().put("project", projectId).put("projectInfo", projectInfo).put("changes", changes), token)
        val accepted = pushResp.optJSONArray("accepted") ?: JSONArray()
        var pushed = 0
        for (i in 0 until accepted.length()) {
            val a = accepted.optJSONObject(i) ?: continue
            val t = a.optString("table"); val u = a.optString("uuid")
            // Each accepted entry clears its row's dirty flag; a missing table or uuid arrives as
            // an empty string.
            Store.markClean(t, u)
            // 记下服务器返回的 updated_at
            val ua = a.optLong("updated_at", 0)
            // A missing or zero updated_at leaves the local timestamp as it was.
            if (ua > 0) Store.setUpdatedAt(t, u, ua)
            pushed++
        }
        // 服务器拒收的记录：连同原因标记到本地
        val rejected = pushResp.optJSONArray("rejected") ?: JSONArray()
        val rejectWarnings = mutableListOf<String>()
        var rejectedCount = 0
        for (i in 0 until rejected.length()) {
            val r = rejected.optJSONObject(i) ?: continue
            // A blank reason is replaced with a default message, so the warning text never has
            // empty lines from missing reasons.
            val reason = r.optString("reason").ifBlank { "服务器未接受这条记录" }
            Store.markRejected(r.optString("table"), r.optString("uuid"), reason)
            rejectWarnings += reason
            rejectedCount++
        }
        // 这轮拒收原因（去重）存为同步警告，每轮覆盖
        Prefs.lastSyncWarning = rejectWarnings.distinct().joinToString("\n")

        // 照片：先传元信息+文件
        var uploaded = 0
        // Each dirty photo ends in one of five ways: cleaned for having no file name, a delete
        // attempt, cleaned for a missing local file, uploaded and cleaned, or left dirty after an
        // error.
        for (photo in Store.dirtyRows("photo", projectId)) {
            val fileName = photo.str("file_name")
            // 没有文件名的照片记录：没东西可上传，清掉 dirty
            if (fileName.isBlank()) { Store.markClean("photo", photo.str("uuid")); continue }
            if (photo.str("deleted") == "1") {
                // 照片记录已删除：尽量把云端的文件和记录也删掉
                try {
                    // The row is cleaned only when deletePhoto returns true; false or an exception
                    // leaves it dirty for the next sync.
                    if (Api.deletePhoto(fileName, projectId)) Store.markClean("photo", photo.str("uuid"))
                } catch (e: Exception) { /* 下次再试 */ }
                continue
            }
            val localFile = PhotoStore.file(context, fileName)
            if (!localFile.exists()) {
                // 文件在本机已经不存在了，没得传了
                Store.markClean("photo", photo.str("uuid")); continue
            }
            // All metadata goes in the query string of the upload path, with text fields encoded
            // by Api.enc; a blank taken_at is sent as "0".
            val meta = buildString {
                append("/api/photos/").append(Api.enc(fileName))
                append("?project=").append(Api.enc(projectId))
                append("&entity_uuid=").append(Api.enc(photo.str("entity_uuid")))
                append("&entity_table=").append(Api.enc(photo.str("entity_table")))
                append("&taken_at=").append(photo.str("taken_at").ifBlank { "0" })
                append("&lat=").append(Api.enc(photo.str("lat")))
                append("&lng=").append(Api.enc(photo.str("lng")))
                append("&address=").append(Api.enc(photo.str("address")))
                append("&caption=").append(Api.enc(photo.str("caption")))
                append("&created_at=").append(photo.str("taken_at").ifBlank { System.currentTimeMillis().toString() })
            }
            // 上传时压缩一份；压缩失败就传原图。出错的照片留到下次再传
            try {
                // When compressForUpload returns null, the original file bytes are sent instead.
                val bytes = PhotoStore.compressForUpload(context, fileName, 1280, 86) ?: localFile.readBytes()
                Api.upload(meta, bytes, token)
            } catch (e: Exception) {
                // Skipping here leaves the photo dirty and uncounted, so it is retried on the next
                // sync.
                continue
            }
            uploaded++; Store.markClean("photo", photo.str("uuid"))
        }

        // ---- 2) 拉取 ----
        val since = if (Prefs.lastPullProject == projectId) Prefs.lastPullAt else 0L
        // since is reused only when the last pull was for this project. After switching from
        // project A to B, B starts again from 0.
        val pull = Api.json("GET", "/api/sync/pull?project=${Api.enc(projectId)}&since=$since", null, token)
        // If the server sends no time, the local clock is used as the next cursor.
        val serverTime = pull.optLong("serverTime", System.currentTimeMillis())

        // 服务器带过来的工程快照写入本地工程行
        upsertProjects(pull.optJSONArray("projects"))
        // 云端成员/账号 写入本地成员表（role 用中文入库）
        upsertUsers(pull.optJSONArray("users"))
        // 记录
        var pulled = 0
        val records = pull.optJSONArray("records") ?: JSONArray()
        for (i in 0 until records.length()) {
            val rec = records.optJSONObject(i) ?: continue
            val table = rec.optString("table"); val row = rec.optJSONObject("row") ?: continue
            // Records with a blank table or a table unknown to Schema.TABLES are dropped.
            if (table.isBlank() || !Schema.TABLES.containsKey(table)) continue
            val map = LinkedHashMap<String, String>()
            // Every JSON value is stored as its optString text, so numbers and booleans arrive as
            // strings.
            val keys = row.keys(); while (keys.hasNext()) { val k = keys.next(); map[k] = row.optString(k, "") }
            if (Store.mergeIncoming(table, map)) pulled++
        }
        // 照片：拉下新增的文件（直接以云端文件名落盘）+ 收到已删记录就本地也删
        var downloaded = 0
        val pulledPhotos = pull.optJSONArray("photos") ?: JSONArray()
        for (i in 0 until pulledPhotos.length()) {
            val p = pulledPhotos.optJSONObject(i) ?: continue
            val fileName = p.optString("file_name"); if (fileName.isBlank()) continue
            // Names with path parts are skipped. For "../a.jpg", File(name).name is "a.jpg", which
            // differs from the name, so the entry is dropped.
            if (!isPlainFileName(fileName)) continue
            // The local uuid is the name before its last dot: "ab12.jpg" gives "ab12", and a name
            // without a dot is used whole.
            val uuid = fileName.substringBeforeLast('.')
            // A server delete soft-deletes the row, clears its dirty flag so it is not pushed back
            // as a delete, and removes the local file.
            if (p.optInt("deleted", 0) == 1) {
                Store.softDelete("photo", uuid); Store.markClean("photo", uuid)
                PhotoStore.delete(context, fileName); continue
            }
            val createdAt = p.optLong("created_at", 0)
            // Merged with dirty "0" so the pulled photo is not uploaded again; updated_at is set
            // equal to created_at.
            Store.mergeIncoming("photo", linkedMapOf(
                "uuid" to uuid,
                "project_id" to projectId,
                "entity_uuid" to p.optString("entity_uuid"),
                "entity_table" to p.optString("entity_table"),
                "file_name" to fileName,
                "caption" to p.optString("caption"),
                "taken_at" to p.optString("taken_at", "0"),
                "lat" to p.optString("lat"),
                "lng" to p.optString("lng"),
                "address" to p.optString("address"),
                "author_id" to p.optString("author_id"),
                "created_at" to createdAt.toString(),
                "updated_at" to createdAt.toString(),
                "deleted" to "0", "dirty" to "0"
            ))
            // The file is fetched only when it is missing locally; a null or empty download is
            // neither written nor counted.
            if (!PhotoStore.file(context, fileName).exists()) {
                val bytes = Api.download("/api/photos/${Api.enc(fileName)}?project=${Api.enc(projectId)}", token)
                if (bytes != null && bytes.isNotEmpty()) { PhotoStore.restoreFile(context, fileName, bytes.inputStream()); downloaded++ }
            }
        }

        // This is reached only after push and pull have both finished without throwing.
        Prefs.lastPullAt = serverTime
        Prefs.lastPullProject = projectId
        Prefs.lastSyncAt = System.currentTimeMillis()
        return SyncResult(pushed, pulled, uploaded, downloaded, rejectedCount, serverTime)
    }

    /** 把云端项目列表写进本地：服务器标了删除的软删掉，其余按云端字段写入，并维护当前项目。 */
    private fun upsertProjects(arr: JSONArray?) {
        // A null array changes nothing, including which project is current.
        if (arr == null) return
        val seen = HashSet<String>()
        // The current project comes from Prefs first, then from the row marked current in Store.
        val cur = Prefs.projectId.ifBlank { Store.currentProject()?.str("uuid").orEmpty() }
        var curStillThere = false
        for (i in 0 until arr.length()) {
            val row = arr.optJSONObject(i) ?: continue
            val id = row.optString("uuid"); if (id.isBlank()) continue
            // A deleted flag is recognised whether it arrives as the number 1 or the string "1";
            // such ids are not added to seen.
            if (row.optInt("deleted", 0) == 1 || row.optString("deleted") == "1") { Store.softDelete("project", id); continue }
            seen.add(id)
            val wasLocal = Store.get("project", id)
            // created_at is kept from the existing row, while updated_at is always reset to now.
            // is_current is "1" only for the current id.
            Store.upsertRaw("project", linkedMapOf(
                "uuid" to id,
                "created_at" to (wasLocal?.str("created_at") ?: System.currentTimeMillis().toString()),
                "updated_at" to System.currentTimeMillis().toString(),
                "deleted" to "0",
                "name" to row.optString("name"),
                "code" to row.optString("code"),
                "client" to row.optString("client"),
                "contractor" to row.optString("contractor"),
                "supervisor_unit" to row.optString("supervisor_unit"),
                "designer" to row.optString("designer"),
                "surveyor" to row.optString("surveyor"),
                "chief" to row.optString("chief"),
                "start_date" to row.optString("start_date"),
                "is_current" to if (id == cur) "1" else "0"
            ))
            if (id == cur) curStillThere = true
        }
        // If the current id was deleted or absent, the first project from Store.projects() becomes
        // current; with no projects, Prefs.projectId is left as it was. When seen is empty, for
        // example when every entry was deleted, pruning is skipped.
        if (curStillThere) Prefs.projectId = cur
        else Store.projects().firstOrNull()?.let { Store.save("project", it.str("uuid"),
            mapOf("is_current" to "1")); Prefs.projectId = it.str("uuid") }
        // 云端未返回的项目由 pruneProjectsNotIn 处理
        if (seen.isNotEmpty()) Store.pruneProjectsNotIn(seen)
    }

    /** 照片文件名只能是照片目录下的单个文件名，不能带目录部分。 */
    private fun isPlainFileName(name: String): Boolean =
        name != "." && name != ".." && !name.contains('\\') && !name.contains('\u0000') &&
            File(name).name == name

    /**
     * Entries that are not JSON objects are skipped; the others go through upsertMember.
     */
    private fun upsertUsers(arr: JSONArray?) {
        if (arr == null) return
        for (i in 0 until arr.length()) {
            val u = arr.optJSONObject(i) ?: continue
            upsertMember(u)
        }
    }

    /**
     * Entries with a blank id are ignored. Each stored member is forced to deleted "0" and enabled
     * "1", and an existing created_at is kept.
     */
    private fun upsertMember(u: JSONObject) {
        val uuid = u.optString("id"); if (uuid.isBlank()) return
        val old = Store.get("member", uuid)
        Store.upsertRaw("member", linkedMapOf(
            "uuid" to uuid,
            "created_at" to (old?.str("created_at") ?: System.currentTimeMillis().toString()),
            "updated_at" to System.currentTimeMillis().toString(),
            "deleted" to "0",
            "name" to u.optString("name"),
            "role" to roleText(u.optString("role")),
            "phone" to u.optString("phone"),
            "enabled" to "1"
        ))
    }

    /**
     * Only the three known codes are translated; any other value, including text that is already
     * translated, is returned unchanged.
     */
    private fun roleText(role: String): String = when (role) {
        "chief" -> "总监理工程师"
        "admin" -> "管理员"
        "member" -> "监理"
        else -> role
    }
}
