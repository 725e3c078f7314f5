/*
 * Builds watermark info from the current project, member and optional location, then processes
 * either a camera file or a picked image.
 */
package com.evvetec.jianli.ui

import android.net.Uri
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.str
import com.evvetec.jianli.media.PhotoStore
import com.evvetec.jianli.media.Watermark
import java.io.File

internal suspend fun EditActivity.processPhotoResult(
    wmOn: Boolean,
    camFile: File?,
    pickUri: Uri?,
): PhotoStore.Result? {
    val proj = Store.currentProject()
    val mem = Store.currentMember()
    // 定位仅在水印开启时采集；失败给空位
    val fix = if (wmOn && hasLocationPermission()) {
        // Any exception while waiting for a fix is treated as having no location.
        try { geo.fixBlocking(3000) } catch (_: Exception) { null }
    } else {
        null
    }
    // The address is looked up only when there is a fix, and is otherwise empty.
    val addr = fix?.let { geo.addressOf(it.latitude, it.longitude) } ?: ""
    val info = Watermark.Info(
        projectName = proj?.let { str(it, "name") } ?: "",
        part = partText(),
        timeMillis = System.currentTimeMillis(),
        address = addr,
        latitude = fix?.latitude ?: 0.0,
        longitude = fix?.longitude ?: 0.0,
        unit = proj?.let { str(it, "supervisor_unit") } ?: "",
        author = mem?.let { str(it, "name") } ?: "",
    )
    // A camera file wins over a picked URI, and with neither the result is null. Only picked
    // images receive wmOn as applyWatermark.
    return when {
        camFile != null -> PhotoStore.processCapture(this, camFile, info)
        pickUri != null -> PhotoStore.processUri(this, pickUri, info, applyWatermark = wmOn)
        else -> null
    }
}
