/*
 * Produces a thumbnail bitmap for the named photo file, or null.
 */
package com.evvetec.jianli.ui

import android.graphics.Bitmap
import com.evvetec.jianli.media.PhotoStore

internal fun EditActivity.bindThumbBitmap(file: String): Bitmap? = PhotoStore.thumbnail(this, file, 240)
