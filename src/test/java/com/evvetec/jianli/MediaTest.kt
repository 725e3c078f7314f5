/*
 * Robolectric tests that drive the record editor and list screens through photo handling and PDF
 * export, checking the results in Store, on disk and in started intents. Helpers build the inputs:
 * image writes a solid blue JPEG into the cache directory, located grants location permissions and
 * plants a GPS fix, answer delivers a result to the activity the editor started, and isBlue probes
 * a pixel to tell untouched fill from a stamped watermark. Each test sets up its own records and
 * files. It waits with idleUntil because stored rows and thumbnails appear only after the looper
 * runs.
 */
package com.evvetec.jianli

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evvetec.jianli.data.Store
import com.evvetec.jianli.data.str
import com.evvetec.jianli.media.PhotoStore
import com.evvetec.jianli.ui.EditActivity
import com.evvetec.jianli.ui.ListActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MediaTest : FreshApp() {

    /**
     * Every pixel is the same blue, so any pixel that fails isBlue after processing has been drawn
     * over.
     */
    private fun image(w: Int, h: Int, name: String = "src.jpg"): File {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 90, 220)) }
        return File(app.cacheDir, name).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    /**
     * Grants both location permissions and sets the GPS last known location; its 30.25 / 120.17
     * are later expected in the photo row's lat and lng.
     */
    private fun located() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.25; longitude = 120.17; time = System.currentTimeMillis() })
    }

    /** Answers the request the editor just started (camera or album) as the other app would. */
    private fun Activity.answer(data: Intent?) {
        // Consumes the pending started-for-result intent, so each call answers exactly one
        // request, with RESULT_OK and the given data.
        val asked = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    /**
     * True for strong blue with little red, which matches the fill from image; watermark pixels
     * fail it.
     */
    private fun Bitmap.isBlue(x: Int, y: Int) = getPixel(x, y).let { Color.blue(it) > 180 && Color.red(it) < 90 }

    @Test
    fun photosArePickedOrTakenWatermarkedShownCountedAndDeleted() {
        // Location is planted before any photo is added, so the stored photo carries the fix
        // checked below.
        located()
        val edit = editor("table" to "standby_log")
        edit.type("旁站部位", "3#楼三层顶板")

        edit.click("相册")
        // The album answer carries the picked file as the intent's data URI.
        edit.answer(Intent().setData(Uri.fromFile(image(3000, 1500))))
        idleUntil { Store.photos(edit.recordUuid).size == 1 }
        val first = Store.photos(edit.recordUuid).single()
        assertEquals("${first.str("uuid")}.jpg", first.str("file_name"))
        // A 3000x1500 source is stored as 1920x960: the long side is capped at 1920 and the 2:1
        // ratio is kept.
        assertEquals(listOf("30.25", "120.17", "1920", "960"), listOf("lat", "lng", "width", "height").map { first.str(it) })
        val stamped = BitmapFactory.decodeFile(PhotoStore.file(app, first.str("file_name")).path)
        // Watermarking starts on: the lower-left point (100,900) is drawn over, while the
        // top-right point (1800,100) keeps the fill.
        assertFalse(stamped.isBlue(100, 900))
        assertTrue(stamped.isBlue(1800, 100))
        // Upload bytes are re-encoded from the stored 1920x960 file with the long side at 1280.
        val bytes = PhotoStore.compressForUpload(app, first.str("file_name"), 1280, 86)!!
        val upload = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(1280, maxOf(upload.width, upload.height))

        // The first click turns watermarking off, so the 800x600 image keeps its fill at the
        // lower-left point (40,560).
        edit.click("加水印")
        edit.click("相册")
        edit.answer(Intent().setData(Uri.fromFile(image(800, 600))))
        idleUntil { Store.photos(edit.recordUuid).size == 2 }
        val plain = Store.photos(edit.recordUuid).single { it.str("uuid") != first.str("uuid") }
        assertTrue(BitmapFactory.decodeFile(PhotoStore.file(app, plain.str("file_name")).path).isBlue(40, 560))

        // The second click turns watermarking back on for the camera photo, whose lower-left point
        // (60,840) is then stamped.
        edit.click("加水印")
        edit.click("拍照")
        val asked = shadowOf(edit).peekNextStartedActivityForResult().intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.action)
        // The editor passes an output URI in EXTRA_OUTPUT. The test plays the camera by writing
        // image bytes there, and they land as the single file under cacheDir/camera.
        @Suppress("DEPRECATION") val output = asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write(image(1200, 900).readBytes()) }
        val capture = File(app.cacheDir, "camera").listFiles()!!.single()
        // The camera result carries no data; the editor reads the capture from its own output URI.
        edit.answer(null)
        idleUntil { Store.photos(edit.recordUuid).size == 3 }
        val taken = Store.photos(edit.recordUuid).last()
        assertFalse(BitmapFactory.decodeFile(PhotoStore.file(app, taken.str("file_name")).path).isBlue(60, 840))
        // The temporary capture file is gone once it has been turned into a stored photo.
        assertFalse(capture.exists())

        // Saving waits until all three thumbnails have loaded their drawables.
        idleUntil { views(edit.root()).filterIsInstance<ImageView>().count { it.drawable != null } == 3 }
        edit.click("保存")
        val list = Robolectric.buildActivity(ListActivity::class.java,
            Intent(app, ListActivity::class.java).putExtra(ListActivity.EXTRA_TABLE, "standby_log")).setup().get()
        idle()
        // The list row sums up the record's photo count.
        assertTrue(list.texts().any { it.contains("3 张照片") })

        val again = editor("table" to "standby_log", "uuid" to edit.recordUuid)
        // Tapping the first thumbnail asks to delete it. Confirming removes the first photo's row
        // and its file, which leaves two thumbnails.
        views(again.root()).filterIsInstance<ImageView>().first().performClick(); idle()
        latestDialog()!!.positive()
        assertEquals(2, Store.photos(edit.recordUuid).size)
        assertFalse(PhotoStore.file(app, first.str("file_name")).exists())
        assertEquals(2, views(again.root()).filterIsInstance<ImageView>().size)
    }

    @Test
    fun dailyLogExportsAllItsPagesAndSharesThem() {
        // The setup is a daily log, two other records on the same date, one record on the next
        // date and one photo linked to the log. The exported PDF is expected to hold three pages.
        val date = "2026-03-04"
        val log = Store.save("daily_log", null, mapOf("project_id" to pid, "date" to date, "weather" to "小雨 8℃~13℃",
            "site_parts" to "6 地块东侧绿化带；给水管道"))
        Store.save("process_check", null, mapOf("project_id" to pid, "date" to date, "part" to "东侧绿化带", "process" to "乔木栽植"))
        Store.save("sample_record", null, mapOf("project_id" to pid, "date" to date, "sample_name" to "种植土", "part" to "东侧"))
        Store.save("material_check", null, mapOf("project_id" to pid, "date" to "2026-03-05", "name" to "另一天"))
        // The photo is processed directly through PhotoStore with an empty watermark Info, then
        // linked to the log by entity_uuid.
        val photo = PhotoStore.processUri(app, Uri.fromFile(image(640, 480)), com.evvetec.jianli.media.Watermark.Info(), false)!!
        Store.save("photo", photo.uuid, mapOf("entity_uuid" to log, "file_name" to photo.fileName, "project_id" to pid))

        val list = Robolectric.buildActivity(ListActivity::class.java,
            Intent(app, ListActivity::class.java).putExtra(ListActivity.EXTRA_TABLE, "daily_log")).setup().get()
        idle()
        // Export is reached from the long-press popup of the single list row.
        views(list.root()).filterIsInstance<RecyclerView>().single().rows().single().performLongClick(); idle()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val export = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.single { it.title == "导出 PDF" }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(export)

        var chooser: Intent? = null
        // Polls until an activity start is recorded and keeps that intent for the checks below.
        idleUntil { shadowOf(list).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION") val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("application/pdf", send.type)
        // The PDF is shared as a content URI under the app's file provider authority, not as a
        // file path.
        assertEquals("content", uri.scheme)
        assertEquals("com.evvetec.jianli.fileprovider", uri.authority)

        // The export is the single file in cacheDir/exports, and its name carries the log's date.
        val pdf = File(app.cacheDir, "exports").listFiles()!!.single()
        assertTrue(pdf.name.startsWith("监理日志_${date}_"))
        val bytes = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
        val text = String(bytes, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF"))
        // The trailing space matches page objects and not the /Type /Pages tree node.
        assertEquals(3, Regex("/Type /Page ").findAll(text).count())

        // The editor's own export button reaches the same share chooser.
        val edit = editor("table" to "daily_log", "uuid" to log)
        edit.click("导出 PDF")
        idleUntil { shadowOf(edit).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
    }
}
