package com.evvetec.jianli.data

/** 取 Map<String,String> 的值，缺省空串。 */
fun LinkedHashMap<String, String>.str(key: String): String = this[key] ?: ""
