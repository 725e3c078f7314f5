/*
 * Decodes a thumbnail off the main thread and shows it in the given view.
 */
package com.evvetec.jianli.ui

import android.widget.ImageView
import kotlinx.coroutines.withContext

internal suspend fun EditActivity.bindThumb(target: ImageView, file: String) {
    val bmp = withContext(kotlinx.coroutines.Dispatchers.IO) { bindThumbBitmap(file) }
    // A null bitmap leaves the existing image untouched.
    if (bmp != null) target.setImageBitmap(bmp)
}
