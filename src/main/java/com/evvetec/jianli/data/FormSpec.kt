/*
 * Describes a form over one table, with lambdas that turn a row's key-value map into list text.
 */
package com.evvetec.jianli.data

import java.util.LinkedHashMap

/**
 * 表单规格：表名、标题、字段清单 + 列表标题与摘要。
 * dateField：记录所属日期的字段。
 */
data class FormSpec(
    val table: String,
    val title: String,
    val short: String,
    val icon: Int,
    val accent: Int,        // 强调色
    val dateField: String,
    val fields: List<Field>,
    val headline: (LinkedHashMap<String, String>) -> String,
    val summary: (LinkedHashMap<String, String>) -> String
) {
    /**
     * Returns the first field with this key, or null.
     */
    fun field(key: String) = fields.firstOrNull { it.key == key }
}
