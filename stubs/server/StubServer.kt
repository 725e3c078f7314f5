// Stand-in for the app's cloud server (/api/..., /downloads/...) and for Open-Meteo's weather API
// (/v1/forecast, /v1/archive), for running and testing the app on this machine. All state is kept
// in memory and starts from a seed file (stubs/seed.json).
package com.evvetec.jianli.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves every request from in-memory maps filled from the seed config at construction, through a
 * JDK HttpServer running on a cached thread pool. Each /api/ request runs under a single lock,
 * while APK downloads and weather replies run without it. Every write gets a stamp that is higher
 * than the one before, and pull returns the records and photos stamped after the caller's since
 * value. Login hands out a random token that later API calls must send as a Bearer header; tokens
 * are kept only in memory. Call start before any request arrives, and call stop to close the
 * server and drop its threads.
 */
class StubServer(config: JSONObject) {
    private class HttpError(val status: Int, message: String) : Exception(message)
    private class User(val id: String, val name: String, val role: String, val phone: String, var password: String)
    private class Record(val table: String, val row: JSONObject, val stamp: Long)
    private class Photo(val meta: JSONObject, var bytes: ByteArray?, var stamp: Long)

    /** When >= 0, the next non-Range APK download stops after this many bytes and drops the connection. */
    @Volatile
    var cutNextDownloadAt: Long = -1

    private val baseDir = File(config.optString("baseDir", "."))
    private val apk = config.optJSONObject("apk") ?: JSONObject()
    private val weather = config.optJSONArray("weather").objects().associateBy { it.optString("date") }
    private val users = config.optJSONArray("users").objects().map {
        User(it.optString("id"), it.optString("name"), it.optString("role"), it.optString("phone"), it.optString("password"))
    }
    private val projects = LinkedHashMap<String, JSONObject>()
    private val records = HashMap<String, HashMap<String, Record>>()
    private val photos = HashMap<String, HashMap<String, Photo>>()
    private val tokens = HashMap<String, User>()
    private val lock = Any()
    private var lastStamp = 0L
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        for (p in config.optJSONArray("projects").objects()) projects[p.optString("uuid")] = projectJson(p, p.optString("uuid"))
    }

    fun start(port: Int = 0, host: String = "127.0.0.1"): Int {
        val s = HttpServer.create(InetSocketAddress(host, port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool().also { executor = it }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            route(ex)
        } catch (e: HttpError) {
            send(ex, e.status, JSONObject().put("error", e.message))
        } catch (e: JSONException) {
            send(ex, 400, JSONObject().put("error", "请求格式不正确"))
        } catch (e: IllegalArgumentException) {
            send(ex, 400, JSONObject().put("error", "请求格式不正确"))
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val method = ex.requestMethod
        val q = query(ex)
        when {
            path == "/api/app/version" && method == "GET" -> version(ex)
            path.startsWith("/downloads/") && method == "GET" -> download(ex, decodePath(path.removePrefix("/downloads/")))
            path == "/v1/forecast" && method == "GET" -> weather(ex, null, zone(q))
            path == "/v1/archive" && method == "GET" -> weather(ex, q["start_date"].orEmpty(), zone(q))
            path.startsWith("/api/") -> synchronized(lock) { api(ex, method, path, q) }
            else -> throw HttpError(404, "没有这个接口")
        }
    }

    private fun api(ex: HttpExchange, method: String, path: String, q: Map<String, String>) {
        when {
            path == "/api/login" && method == "POST" -> login(ex)
            path == "/api/me" && method == "GET" -> {
                val u = auth(ex)
                send(ex, 200, JSONObject().put("user", userJson(u)).put("projects", JSONArray(projects.values)))
            }
            path == "/api/password" && method == "POST" -> password(ex)
            path == "/api/sync/push" && method == "POST" -> push(ex)
            path == "/api/sync/pull" && method == "GET" -> pull(ex, q)
            path.startsWith("/api/photos/") -> photo(ex, method, decodePath(path.removePrefix("/api/photos/")), q)
            else -> throw HttpError(404, "没有这个接口")
        }
    }

    private fun login(ex: HttpExchange) {
        val b = body(ex)
        val u = users.find { it.phone == b.optString("phone").trim() && it.password == b.optString("password") }
            ?: throw HttpError(400, "手机号或密码不正确")
        val token = UUID.randomUUID().toString()
        tokens[token] = u
        send(ex, 200, JSONObject().put("token", token).put("user", userJson(u)).put("projects", JSONArray(projects.values)))
    }

    private fun password(ex: HttpExchange) {
        val u = auth(ex)
        val b = body(ex)
        if (b.optString("oldPassword") != u.password) throw HttpError(400, "原密码不正确")
        val fresh = b.optString("newPassword")
        if (fresh.length < 6) throw HttpError(400, "新密码至少需要 6 位")
        u.password = fresh
        send(ex, 200, JSONObject().put("ok", true))
    }

    private fun push(ex: HttpExchange) {
        val u = auth(ex)
        val b = body(ex)
        val pid = b.optString("project").ifBlank { throw HttpError(400, "缺少项目") }
        if (pid !in projects) projects[pid] = projectJson(b.optJSONObject("projectInfo") ?: JSONObject(), pid)
        val store = records.getOrPut(pid) { HashMap() }
        val accepted = JSONArray()
        val rejected = JSONArray()
        for (c in b.optJSONArray("changes").objects()) {
            val table = c.optString("table")
            val row = c.optJSONObject("row") ?: JSONObject()
            val uuid = row.optString("uuid")
            val owner = store["$table/$uuid"]?.row?.optString("author_id").orEmpty()
            val reason = when {
                table.isBlank() || uuid.isBlank() -> "记录缺少表名或 uuid"
                owner.isNotBlank() && owner != u.id && u.role != "chief" && u.role != "admin" ->
                    "只能修改自己录入的记录；总监/管理员可以修改全部"
                else -> null
            }
            if (reason != null) {
                rejected.put(JSONObject().put("table", table).put("uuid", uuid).put("reason", reason))
                continue
            }
            val stamp = stamp()
            val copy = JSONObject()
            for (k in row.keys()) copy.put(k, if (row.isNull(k)) "" else row.get(k).toString())
            copy.put("updated_at", stamp.toString())
            store["$table/$uuid"] = Record(table, copy, stamp)
            accepted.put(JSONObject().put("table", table).put("uuid", uuid).put("updated_at", stamp))
        }
        send(ex, 200, JSONObject().put("accepted", accepted).put("rejected", rejected))
    }

    private fun pull(ex: HttpExchange, q: Map<String, String>) {
        auth(ex)
        val pid = q["project"].orEmpty().ifBlank { throw HttpError(400, "缺少项目") }
        val since = q["since"]?.toLongOrNull() ?: 0L
        val now = stamp()
        val recs = JSONArray()
        records[pid]?.values?.filter { it.stamp > since }?.sortedBy { it.stamp }
            ?.forEach { recs.put(JSONObject().put("table", it.table).put("row", it.row)) }
        val pics = JSONArray()
        photos[pid]?.values?.filter { it.stamp > since }?.sortedBy { it.stamp }?.forEach { pics.put(it.meta) }
        send(ex, 200, JSONObject()
            .put("serverTime", now)
            .put("projects", JSONArray(projects.values))
            .put("users", JSONArray(users.map { userJson(it).put("phone", it.phone) }))
            .put("records", recs)
            .put("photos", pics))
    }

    private fun photo(ex: HttpExchange, method: String, name: String, q: Map<String, String>) {
        val u = auth(ex)
        val pid = q["project"].orEmpty().ifBlank { throw HttpError(400, "缺少项目") }
        if (name.isBlank() || '/' in name) throw HttpError(400, "照片文件名不正确")
        val existing = photos[pid]?.get(name)
        when (method) {
            "PUT" -> {
                val meta = JSONObject()
                    .put("file_name", name)
                    .put("entity_uuid", q["entity_uuid"].orEmpty())
                    .put("entity_table", q["entity_table"].orEmpty())
                    .put("caption", q["caption"].orEmpty())
                    .put("taken_at", numeric(q["taken_at"]))
                    .put("lat", q["lat"].orEmpty())
                    .put("lng", q["lng"].orEmpty())
                    .put("address", q["address"].orEmpty())
                    .put("author_id", u.id)
                    .put("created_at", numeric(q["created_at"]))
                    .put("deleted", 0)
                photos.getOrPut(pid) { HashMap() }[name] = Photo(meta, ex.requestBody.readBytes(), stamp())
                send(ex, 200, JSONObject().put("ok", true))
            }
            "GET" -> sendBytes(ex, 200, "image/jpeg", existing?.bytes ?: throw HttpError(404, "照片不存在"))
            "DELETE" -> {
                existing ?: throw HttpError(404, "照片不存在")
                existing.bytes = null
                existing.meta.put("deleted", 1)
                existing.stamp = stamp()
                send(ex, 200, JSONObject().put("ok", true))
            }
            else -> throw HttpError(404, "没有这个接口")
        }
    }

    private fun version(ex: HttpExchange) {
        val file = apkFile()
        if (!file.isFile) throw HttpError(404, "还没有发布安装包")
        send(ex, 200, JSONObject()
            .put("versionCode", apk.optInt("versionCode"))
            .put("versionName", apk.optString("versionName"))
            .put("minVersionCode", apk.optInt("minVersionCode"))
            .put("notes", apk.optString("notes"))
            .put("size", if (apk.has("size")) apk.optLong("size") else file.length())
            .put("url", "/downloads/${file.name}"))
    }

    private fun download(ex: HttpExchange, name: String) {
        val file = apkFile()
        if (!file.isFile || file.name != name) throw HttpError(404, "安装包不存在")
        val bytes = file.readBytes()
        val len = bytes.size
        val range = ex.requestHeaders.getFirst("Range")?.trim()
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        if (range != null) {
            val start = Regex("""bytes=(\d+)-""").matchEntire(range)?.groupValues?.get(1)?.toLongOrNull()
                ?: throw HttpError(416, "不支持的续传范围")
            if (start >= len) {
                ex.responseHeaders.set("Content-Range", "bytes */$len")
                throw HttpError(416, "续传位置超出安装包大小")
            }
            ex.responseHeaders.set("Content-Range", "bytes $start-${len - 1}/$len")
            sendBytes(ex, 206, APK_TYPE, bytes.copyOfRange(start.toInt(), len))
            return
        }
        val cut = cutNextDownloadAt
        if (cut < 0) return sendBytes(ex, 200, APK_TYPE, bytes)
        cutNextDownloadAt = -1
        ex.responseHeaders.set("Content-Type", APK_TYPE)
        ex.sendResponseHeaders(200, len.toLong())
        ex.responseBody.write(bytes, 0, minOf(cut, len.toLong()).toInt())
        ex.responseBody.flush()
        // Escaping the handler makes the JDK server close the socket without finishing the body.
        throw IOException("download cut at $cut bytes")
    }

    /**
     * Unlike Open-Meteo, whose forecast needs latitude and longitude and gives seven days unless
     * told otherwise, this stub ignores coordinates, end_date and the daily variables asked for.
     * It always answers with exactly one day, taken from the seed's rows keyed by date. The seed
     * row "today" is used only when the requested date is today in the chosen zone.
     */
    private fun weather(ex: HttpExchange, requested: String?, zone: ZoneId) {
        val today = LocalDate.now(zone).toString()
        val date = requested ?: today
        val row = weather[date] ?: weather["today"]?.takeIf { date == today }
            ?: throw HttpError(400, "没有该日期的天气数据")
        send(ex, 200, JSONObject().put("daily", JSONObject()
            .put("time", JSONArray().put(date))
            .put("weather_code", JSONArray().put(row.opt("code")))
            .put("temperature_2m_min", JSONArray().put(row.opt("tmin")))
            .put("temperature_2m_max", JSONArray().put(row.opt("tmax")))))
    }

    private fun auth(ex: HttpExchange): User =
        tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()]
            ?: throw HttpError(401, "登录已过期，请重新登录")

    private fun stamp(): Long {
        lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
        return lastStamp
    }

    private fun apkFile(): File = File(apk.optString("file")).let { if (it.isAbsolute) it else File(baseDir, it.path) }

    /**
     * Open-Meteo reads dates in GMT when no timezone is given, but this stub falls back to
     * Asia/Shanghai instead, so "today" can be a different day than the real service would give. A
     * timezone that cannot be parsed also falls back silently rather than producing an error.
     */
    private fun zone(q: Map<String, String>): ZoneId =
        q["timezone"]?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.of("Asia/Shanghai")

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, body: JSONObject) =
        sendBytes(ex, status, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun sendBytes(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("name", u.name).put("role", u.role)

    private fun projectJson(src: JSONObject, uuid: String) = JSONObject().put("uuid", uuid).apply {
        for (f in PROJECT_FIELDS) put(f, src.optString(f))
        put("deleted", if (src.optInt("deleted") == 1) 1 else 0)
    }

    companion object {
        private const val APK_TYPE = "application/vnd.android.package-archive"
        private val PROJECT_FIELDS = listOf(
            "name", "code", "client", "contractor", "supervisor_unit", "designer", "surveyor", "chief", "start_date",
        )

        /** Reads a seed file; relative paths in it resolve against its directory unless it names a baseDir. */
        fun load(seedFile: File): JSONObject = JSONObject(seedFile.readText()).apply {
            if (!has("baseDir")) put("baseDir", seedFile.absoluteFile.parentFile.path)
        }

        private fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)

        /** In a path, unlike a query, '+' is a plus sign. */
        private fun decodePath(s: String): String = decode(s.replace("+", "%2B"))

        private fun numeric(s: String?): Any = s?.toLongOrNull() ?: s.orEmpty()

        private fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val seed = File(args.getOrNull(1) ?: "stubs/seed.json")
    val actual = StubServer(StubServer.load(seed)).start(port)
    println("Stub server running at http://127.0.0.1:$actual (seed: ${seed.path})")
}
