/*
 * Uses a location fix and the record's date to look up weather.
 */
package com.evvetec.jianli.ui

import com.evvetec.jianli.data.Weather

internal suspend fun EditActivity.autoWeatherResult(): Weather.Result? {
    // An exception or a null fix makes the whole result null.
    val fix = try { geo.fixBlocking(5000) } catch (_: Exception) { null } ?: return null
    return Weather.fetch(fix.latitude, fix.longitude, values["date"] ?: "")
}
