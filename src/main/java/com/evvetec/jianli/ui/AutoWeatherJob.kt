/*
 * Writes a weather lookup result into the record's values and the visible field, and marks the
 * record as changed.
 */
package com.evvetec.jianli.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 定位拿经纬度 → 查天气 → 直接写入 weather 字段（无确认，重写覆盖）。userTriggered=true 时才输出提示。 */
internal suspend fun EditActivity.autoWeather(userTriggered: Boolean) {
    // The lookup blocks, so it runs on the IO dispatcher, and the field updates follow on the
    // caller's context.
    val result = withContext(Dispatchers.IO) { autoWeatherResult() }
    if (result == null) {
        if (userTriggered) Ui.toast(this, "没取到当天天气，请手动填写")
        return
    }
    values["weather"] = result.text
    fieldViews["weather"]?.setText(result.text)
    dirty = true
    if (userTriggered) Ui.toast(this, "已填写（按 ${values["date"] ?: "今天"} 取）：${result.text}")
}
