/*
 * Exports the form with a value snapshot to a PDF, turning any exception into null.
 */
package com.evvetec.jianli.ui

import com.evvetec.jianli.media.RecordPdf
import java.io.File

internal fun EditActivity.exportPdfFile(snapshot: LinkedHashMap<String, String>): File? = try {
    RecordPdf.export(this, form, snapshot)
} catch (_: Exception) {
    null
}
