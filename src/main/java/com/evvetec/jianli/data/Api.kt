/*
 * Wraps HttpURLConnection requests against the address in Prefs.serverUrl. Every helper except
 * downloadPublicToFile builds its connection through open, which sets timeouts, Accept, the
 * version headers once initVersion has stored a name, and a Bearer token when one is given. json,
 * upload, download and deletePhoto pass each response through captureToken, which stores a
 * refreshed token from X-Token-Refresh into Prefs.token. json and upload throw ApiError, while the
 * other helpers return null or false on failure. downloadPublicToFile sends no token, resumes into
 * a file with Range requests, and throws DownloadException carrying a retryable flag.
 */
package com.evvetec.jianli.data

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

/** HTTP helpers (HttpURLConnection, no third-party client). */
object Api {

    /**
     * status holds the HTTP code, or 0 when json stops before any request because no server
     * address is set.
     */
    class ApiError(val status: Int, message: String) : Exception(message)

    /** Filled once from PackageInfo; sent as headers on each request once set. */
    @Volatile
    private var versionName = ""
    /**
     * Volatile so that values written by initVersion are seen by requests running on other
     * threads.
     */
    @Volatile
    private var versionCode = 0

    /**
     * On any failure both fields keep their previous values, so the version headers stay off while
     * versionName is blank.
     */
    fun initVersion(context: Context) {
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            versionName = pi.versionName ?: ""
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode puts versionCodeMajor in the high 32 bits, so toInt keeps only
                // the plain versionCode.
                pi.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION") pi.versionCode
            }
        } catch (_: Exception) {
        }
    }

    /** Normalize a server URL: trim, drop trailing slashes, bare host/IP → https://. */
    fun normalize(base: String): String {
        var b = base.trim()
        if (b.isEmpty()) return ""
        if (!b.startsWith("http://") && !b.startsWith("https://")) b = "https://$b"
        return b.trimEnd('/')
    }

    /**
     * Open a connection with the standard headers. When [contentType] is non-null it is
     * set as the Content-Type and output is enabled for a request body.
     */
    private fun open(method: String, url: String, token: String, contentType: String?): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // download later overrides the 60 s read timeout with its own value.
        conn.connectTimeout = 10_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("Accept", "application/json")
        // App code and platform are sent only together with a non-blank version name.
        if (versionName.isNotBlank()) {
            conn.setRequestProperty("X-App-Version", versionName)
            conn.setRequestProperty("X-App-Code", versionCode.toString())
            conn.setRequestProperty("X-App-Platform", "android")
        }
        if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType)
            // doOutput must be set before outputStream is requested, and json sets it only when
            // there is a body.
            conn.doOutput = true
        }
        return conn
    }

    private fun captureToken(conn: HttpURLConnection) {
        try {
            val fresh = conn.getHeaderField("X-Token-Refresh")
            // Skips the write when the header is absent, blank or equal to the stored token, and
            // ignores errors so the response is still handled.
            if (!fresh.isNullOrBlank() && fresh != Prefs.token) Prefs.token = fresh
        } catch (_: Exception) {
        }
    }

    private fun readError(conn: HttpURLConnection): String {
        val body = try {
            // With no error body, body stays "", JSONObject("") throws, and the message falls back
            // to the status.
            conn.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        } catch (_: Exception) {
            ""
        }
        return try {
            // For example, {"error":"bad"} gives "bad", while {"msg":"x"} gives "" from optString
            // and so "HTTP 400".
            JSONObject(body).optString("error").ifBlank { "HTTP ${conn.responseCode}" }
        } catch (_: Exception) {
            "HTTP ${conn.responseCode}"
        }
    }

    /** JSON request, returning the parsed body. Throws ApiError on HTTP status >= 400. */
    fun json(method: String, path: String, body: JSONObject?, token: String): JSONObject {
        val base = Prefs.serverUrl
        if (base.isBlank()) throw ApiError(0, "还没有设置服务器地址")
        val conn = open(method, base + path, token, contentType = if (body != null) "application/json; charset=utf-8" else null)
        try {
            if (body != null) {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request. captureToken runs before the status check,
            // so a refresh header is stored even on an error response.
            val code = conn.responseCode
            captureToken(conn)
            if (code >= 400) throw ApiError(code, readError(conn))
            // A body that is not a JSON object throws JSONException, which escapes as is rather
            // than as ApiError.
            val text = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            return JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    /** Raw bytes PUT (image upload). */
    fun upload(path: String, bytes: ByteArray, token: String) {
        val base = Prefs.serverUrl
        // "dir/a.WEBP" gives "webp" and so image/webp. Every other extension, or none, is sent as
        // image/jpeg.
        val ext = path.substringAfterLast('.', "").lowercase()
        val mime = when (ext) { "webp" -> "image/webp"; else -> "image/jpeg" }
        val conn = open("PUT", base + path, token, contentType = mime)
        try {
            // Fixed-length mode sets Content-Length to bytes.size and streams without buffering.
            // It must be set before outputStream is opened.
            conn.setFixedLengthStreamingMode(bytes.size)
            conn.outputStream.use { it.write(bytes) }
            val code = conn.responseCode
            captureToken(conn)
            if (code >= 400) throw ApiError(code, readError(conn))
            // drain
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    /** Raw bytes GET; returns null on 404 / error. */
    fun download(path: String, token: String, timeoutMs: Int = 60_000): ByteArray? {
        // A failure to open, such as a malformed address, returns null instead of throwing.
        val conn = try { open("GET", Prefs.serverUrl + path, token, contentType = null) } catch (_: Exception) { return null }
        conn.readTimeout = timeoutMs
        return try {
            val code = conn.responseCode
            captureToken(conn)
            // Every status of 400 or above, not only 404, and every exception give null, so
            // callers cannot tell a missing file from a failed request.
            if (code >= 400) null else conn.inputStream.use { it.readBytes() }
        } catch (_: Exception) { null } finally { conn.disconnect() }
    }

    /** DELETE /api/photos/{name}?project=… */
    fun deletePhoto(name: String, project: String): Boolean {
        val base = Prefs.serverUrl
        if (base.isBlank()) return false
        // Both values go through enc, so a space appears as %20 in the path and the query alike.
        val url = "$base/api/photos/${enc(name)}?project=${enc(project)}"
        val conn = try { open("DELETE", url, Prefs.token, contentType = null) } catch (_: Exception) { return false }
        return try {
            val code = conn.responseCode
            captureToken(conn)
            code < 400
        } catch (_: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }

    /**
     * GET /api/app/version (PUBLIC — no token, sent empty). Returns the raw JSON or null.
     */
    fun appVersion(): JSONObject? {
        val base = Prefs.serverUrl
        if (base.isBlank()) return null
        val conn = try { open("GET", "$base/api/app/version", token = "", contentType = null) } catch (_: Exception) { return null }
        return try {
            // captureToken is not called here because no token is sent.
            if (conn.responseCode >= 400) null
            else JSONObject(conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        } catch (_: Exception) { null } finally { conn.disconnect() }
    }

    /** GET a server path. UNAUTHENTICATED; null on any error. */
    fun downloadPublic(path: String): ByteArray? {
        val base = Prefs.serverUrl
        if (base.isBlank()) return null
        val conn = try { open("GET", base + path, token = "", contentType = null) } catch (_: Exception) { return null }
        return try {
            if (conn.responseCode >= 400) null else conn.inputStream.use { it.readBytes() }
        } catch (_: Exception) { null } finally { conn.disconnect() }
    }

    class DownloadException(message: String, val retryable: Boolean = true) : Exception(message)

    /**
     * Resume-capable streaming download of a PUBLIC server path into [target].
     * If the partial file exists it sends `Range: bytes=<n>-` and appends;
     * a `206` continues, anything else restarts cleanly. Reports (receivedTotal,
     * expectedTotal|-1) through [onProgress] on the calling thread. Unauthenticated.
     * Returns total bytes now in the file. Throws [DownloadException]; `retryable=false`
     * when no server is configured, its address is malformed, or the server answers with a 4xx status.
     */
    fun downloadPublicToFile(
        path: String,
        target: File,
        onProgress: ((received: Long, total: Long) -> Unit)? = null,
        connectMs: Int = 15_000,
        readMs: Int = 60_000,
    ): Long {
        val base = Prefs.serverUrl
        if (base.isBlank()) throw DownloadException("没有配置服务器地址", retryable = false)

        /**
         * The current file length is the resume offset. A missing or empty file starts from zero
         * without a Range header.
         */
        var existing = if (target.exists()) target.length() else 0L
        /**
         * Built directly rather than through open, so no token or version headers are sent.
         */
        val conn = try { URL(base + path).openConnection() as HttpURLConnection }
            catch (e: Exception) { throw DownloadException(e.message ?: "服务器地址不正确", retryable = false) }
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = connectMs
            conn.readTimeout = readMs
            conn.setRequestProperty("Accept", "*/*")
            conn.setRequestProperty("User-Agent", "JianliApp-Android")
            if (existing > 0) conn.setRequestProperty("Range", "bytes=$existing-")

            val code = conn.responseCode
            // 416 means the offset lies past the server's end. The partial file is deleted so that
            // the next retry starts from zero.
            if (code == 416) {
                target.delete()
                throw DownloadException("续传位置失效，已重置", retryable = true)
            }
            if (code >= 400) {
                // For example, 404 is not retryable and 503 is.
                throw DownloadException("服务器返回 HTTP $code", retryable = code >= 500)
            }

            // A 200 despite a Range header means the server ignored it. append is then false and
            // FileOutputStream truncates the file.
            val append = code == HttpURLConnection.HTTP_PARTIAL && existing > 0
            var received = if (append) existing else 0L

            // Expected total: Content-Length, plus the already present bytes when appending.
            val contentLen = conn.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: -1L
            // For example, with 3 MB present and a 206 carrying Content-Length 2 MB, total is 5
            // MB. A missing or zero length gives -1.
            val total = when {
                append && contentLen > 0 -> existing + contentLen
                !append && contentLen > 0 -> contentLen
                else -> -1L
            }

            conn.inputStream.use { stream ->
                FileOutputStream(target, append).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var lastReport = 0L
                    while (true) {
                        val n = try {
                            stream.read(buf)
                        } catch (e: IOException) {
                            // A read failure is retryable. The bytes already written stay in the
                            // file, since use closes out, so the next call resumes from its
                            // length.
                            throw DownloadException("网络中断，已下 ${sizeText(received)}，可续传", retryable = true)
                        }
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        received += n
                        // Reports roughly every 256 KB and once total is reached, flushing first
                        // so the file length matches received.
                        if (received - lastReport >= 256 * 1024 ||
                            (total > 0 && received >= total)
                        ) {
                            out.flush(); lastReport = received
                            onProgress?.invoke(received, if (total > 0) total else -1L)
                        }
                    }
                    out.flush()
                }
            }
            // When the total is unknown, received is reported as the total so the caller sees
            // completion.
            onProgress?.invoke(received, if (total > 0) total else received)
            // For example, receiving 4 MB of an expected 5 MB throws a retryable error and keeps
            // the file for resuming.
            if (total > 0 && received < total) {
                throw DownloadException(
                    "连接提前结束（${sizeText(received)} / ${sizeText(total)}）",
                    retryable = true,
                )
            }
            return received
        } catch (e: DownloadException) {
            throw e
        } catch (e: Exception) {
            throw DownloadException(e.message ?: "网络异常", retryable = true)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 1048576 bytes is 1 MiB. For example, 1572864 gives "1.5 MB" and 512000 gives "500 KB", and
     * Locale.US keeps '.' as the decimal mark.
     */
    fun sizeText(bytes: Long): String = if (bytes >= 1048576L) {
        "%.1f MB".format(Locale.US, bytes / 1048576.0)
    } else {
        "%.0f KB".format(Locale.US, bytes / 1024.0)
    }

    /** Spaces become %20, not '+', so the value reads the same in a path as in a query. */
    fun enc(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
