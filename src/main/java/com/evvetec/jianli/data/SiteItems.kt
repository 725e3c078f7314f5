/*
 * Converts site entries to and from a JSON array of objects keyed "part" and "people", and joins
 * the parts into one text. Both directions drop entries whose two fields are blank. parse also
 * trims the fields, while encode writes them untrimmed.
 */
package com.evvetec.jianli.data

import org.json.JSONArray
import org.json.JSONObject

/** 现场条目（部位+人员）与 JSON 的双向转换 */
object SiteItems {
    fun parse(json: String): List<SiteItem> {
        if (json.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    // optString yields "" for a missing key, so a lone {"people":"x"} becomes
                    // SiteItem("", "x").
                    val part = it.optString("part").trim()
                    val people = it.optString("people").trim()
                    if (part.isBlank() && people.isBlank()) null else SiteItem(part, people)
                }
            }
        } catch (e: Exception) {
            // Any parse failure, such as a top-level object instead of an array, gives an empty
            // list instead of throwing.
            emptyList()
        }
    }

    fun encode(items: List<SiteItem>): String {
        val arr = JSONArray()
        items.filter { it.part.isNotBlank() || it.people.isNotBlank() }.forEach {
            arr.put(JSONObject().put("part", it.part).put("people", it.people))
        }
        return arr.toString()
    }

    /** 由现场条目推出「部位」串 */
    fun partsText(items: List<SiteItem>): String =
        items.map { it.part }.filter { it.isNotBlank() }.joinToString("；")
}
