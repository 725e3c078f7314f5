package com.evvetec.jianli.data

/**
 * 表单字段定义。
 * required：是否必填。
 */
data class Field(
    val key: String,
    val label: String,
    val type: FieldType = FieldType.TEXT,
    val required: Boolean = false,
    val options: List<String> = emptyList(),
    val hint: String = "",
    val group: String = ""
)
