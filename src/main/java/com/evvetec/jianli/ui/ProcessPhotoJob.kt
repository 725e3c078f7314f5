/*
 * Runs photo processing on the IO dispatcher, then saves a photo row, refreshes the photo area and
 * deletes the camera file.
 */
package com.evvetec.jianli.ui

import android.app.AlertDialog
import android.net.Uri
import com.evvetec.jianli.data.Prefs
import com.evvetec.jianli.data.Store
import kotlinx.coroutines.withContext
import java.io.File

/** 拍照/选图后处理：定位+添加水印 → 入库 → 刷新照片区 */
internal suspend fun EditActivity.processPhotoJob(
    wait: AlertDialog,
    camFile: File?,
    wmOn: Boolean,
    pickUri: Uri?,
) {
    val result = withContext(kotlinx.coroutines.Dispatchers.IO) {
        processPhotoResult(wmOn, camFile, pickUri)
    }
    // The wait dialog closes once processing returns, whether or not it produced a result.
    wait.dismiss()
    if (result != null) {
        // The row links the photo to the current project and to this record's table and uuid, and
        // stores each numeric value as a string.
        Store.save("photo", result.uuid, mapOf(
            "project_id" to currentProjectId(),
            "entity_table" to table,
            "entity_uuid" to recordUuid,
            "file_name" to result.fileName,
            "taken_at" to result.takenAt.toString(),
            "lat" to result.latitude.toString(),
            "lng" to result.longitude.toString(),
            "width" to result.width.toString(),
            "height" to result.height.toString(),
            "author_id" to Prefs.memberId,
        ))
        dirty = true
        loadPhotos()
    } else {
        Ui.toast(this, "照片处理失败")
    }
    // The camera file is deleted after both success and failure, while a picked image has no
    // camera file to delete.
    camFile?.delete()
}
