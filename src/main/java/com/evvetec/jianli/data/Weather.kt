/*
 * Turns a coordinate and a day into a short weather line, which is a description plus a rounded
 * temperature range. A local JSON cache held in Prefs.weatherCache is checked first. On a miss it
 * queries Open-Meteo: the forecast endpoint for today and the archive endpoint for other days.
 * Only fetchRemote writes to the cache, through remember. Both fetch and cachedOnly build the same
 * key, so their entries are shared.
 */
package com.evvetec.jianli.data

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Weather for daily logs, looked up via Open-Meteo.
 *
 * Results are cached per (date, rounded coord) for 6 hours for today and
 * indefinitely for past dates.
 */
object Weather {

    data class Result(val text: String)

    private const val CACHE_KEY = "weather_cache"
    /**
     * Six hours in milliseconds, which is 21,600,000.
     */
    private const val TTL = 6 * 60 * 60 * 1000L

    private fun cacheKey(lat: Double, lon: Double, date: String): String =
        String.format(Locale.US, "%s@%.2f,%.2f", date, lat, lon)

    /** date = "yyyy-MM-dd", blank for today (today → forecast API, otherwise archive API). */
    fun fetch(latitude: Double, longitude: Double, date: String = ""): Result? {
        // The point (0,0) is treated as having no location, so there is no lookup and no cache
        // read.
        if (latitude == 0.0 && longitude == 0.0) return null
        val now = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val target = date.ifBlank { now }
        val key = cacheKey(latitude, longitude, target)
        // A fresh cache hit returns without any network call.
        cached(target, key)?.let { return Result(it) }
        return fetchRemote(latitude, longitude, target, key, now)
    }

    /** Cache-only read — never touches the network. */
    fun cachedOnly(latitude: Double, longitude: Double, date: String): String? {
        if (latitude == 0.0 && longitude == 0.0) return null
        // The blank date is normalized the same way as in fetch, so both functions compute
        // identical keys.
        val now = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val target = date.ifBlank { now }
        return cached(target, cacheKey(latitude, longitude, target))
    }

    private fun cached(date: String, key: String): String? {
        val cache = Prefs.weatherCache
        if (cache.isBlank()) return null
        return try {
            // A missing key, a corrupt cache string or an entry with blank text all give null.
            val o = JSONObject(cache).optJSONObject(key) ?: return null
            val t = o.optString("t")
            val at = o.optLong("at", 0L)
            if (t.isNotBlank()) {
                // Entries for past dates never expire. An entry for today counts only if it is at
                // most TTL old.
                val fresh = date != SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) ||
                    System.currentTimeMillis() - at <= TTL
                if (fresh) t else null
            } else null
        } catch (e: Exception) {
            null
        }
    }

    private fun remember(key: String, text: String) {
        try {
            // If the stored cache does not parse, the code starts from an empty object, which
            // drops every older entry.
            val o = try { JSONObject(Prefs.weatherCache.ifBlank { "{}" }) } catch (e: Exception) { JSONObject() }
            o.put(key, JSONObject().put("t", text).put("at", System.currentTimeMillis()))
            // Keep only the 40 most recently stored entries
            if (o.length() > 40) {
                // Entries are sorted by their "at" time in ascending order and the oldest ones are
                // removed until 40 remain. With 41 entries, exactly one is removed.
                o.keys().asSequence().toList()
                    .sortedBy { o.optJSONObject(it)?.optLong("at", 0L) ?: 0L }
                    .take(o.length() - 40).forEach { o.remove(it) }
            }
            Prefs.weatherCache = o.toString()
        } catch (e: Exception) {
            /* non-critical */
        }
    }

    private fun fetchRemote(
        latitude: Double,
        longitude: Double,
        target: String,
        key: String,
        today: String
    ): Result? {
        val url = if (target == today)
            String.format(
                Locale.US,
                "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f" +
                    "&daily=weather_code,temperature_2m_min,temperature_2m_max" +
                    "&timezone=Asia%%2FShanghai&forecast_days=1",
                latitude, longitude
            )
        else
            String.format(
                Locale.US,
                "https://archive-api.open-meteo.com/v1/archive?latitude=%.4f&longitude=%.4f" +
                    "&start_date=%s&end_date=%s" +
                    "&daily=weather_code,temperature_2m_min,temperature_2m_max&timezone=Asia%%2FShanghai",
                latitude, longitude, target, target
            )
        // Prefs.weatherBase, when set, stands in for both Open-Meteo hosts.
        val base = Prefs.weatherBase.trimEnd('/')
        val address = if (base.isBlank()) url else base + url.substring(url.indexOf("/v1/"))
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(address).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 8000
            conn.setRequestProperty("Accept", "application/json")
            // An HTTP error status returns null and caches nothing. The finally block still
            // disconnects.
            if (conn.responseCode >= 400) return null
            val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val daily = JSONObject(body).optJSONObject("daily") ?: return null
            // A missing or null code becomes -1: the day's weather is not known (yet), so nothing
            // is shown or cached and a later lookup can still get it.
            val code = daily.optJSONArray("weather_code")?.optInt(0, -1) ?: -1
            if (code < 0) return null
            // Missing temperatures become NaN, which leaves out only the range and still shows the
            // description.
            val tmin = daily.optJSONArray("temperature_2m_min")?.optDouble(0, Double.NaN) ?: Double.NaN
            val tmax = daily.optJSONArray("temperature_2m_max")?.optDouble(0, Double.NaN) ?: Double.NaN
            val desc = mapCode(code)
            val range = if (!tmin.isNaN() && !tmax.isNaN())
                // %.0f rounds half up, so a min of 12.4 and a max of 20.6 give "12℃~21℃".
                String.format(Locale.US, "%.0f℃~%.0f℃", tmin, tmax)
            else ""
            // Empty parts are dropped before joining, so no stray space is left when the range is
            // missing.
            val text = listOf(desc, range).filter { it.isNotBlank() }.joinToString(" ")
            if (text.isNotBlank()) remember(key, text)
            Result(text)
        } catch (e: Exception) {
            // Timeouts, I/O failures and malformed JSON all give null, so a later call will try
            // again.
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** Open-Meteo WMO weather code → Chinese description (subset). */
    fun mapCode(code: Int): String = when (code) {
        0 -> "晴"
        1 -> "晴间多云"
        2 -> "多云"
        3 -> "阴"
        45, 48 -> "雾"
        51, 53, 55 -> "毛毛雨"
        56, 57, 66, 67 -> "冻雨"
        61 -> "小雨"
        63 -> "中雨"
        65 -> "大雨"
        71 -> "小雪"
        73 -> "中雪"
        75 -> "大雪"
        77 -> "雪"
        80 -> "阵雨"
        81 -> "强阵雨"
        82 -> "暴雨"
        95 -> "雷阵雨"
        96, 99 -> "雷暴冰雹"
        85, 86 -> "阵雪"
        else -> "多云"
    }
}
