package com.evvetec.jianli.data

/** 日志的现场条目：部位 + 人员 */
data class SiteItem(val part: String = "", val people: String = "")
