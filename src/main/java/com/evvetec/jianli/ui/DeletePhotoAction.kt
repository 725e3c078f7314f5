/*
 * A callable that removes one photo's record and file, then reloads the editor's photo list.
 */
package com.evvetec.jianli.ui

import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.str
import com.evvetec.jianli.media.PhotoStore

internal class DeletePhotoAction(
    private val photo: LinkedHashMap<String, String>,
    private val host: EditActivity,
) : () -> Unit {

    override fun invoke() {
        // The row is soft-deleted by uuid before the file is removed.
        Store.softDelete("photo", str(photo, "uuid"))
        PhotoStore.delete(host, str(photo, "file_name"))
        host.loadPhotos()
    }
}
