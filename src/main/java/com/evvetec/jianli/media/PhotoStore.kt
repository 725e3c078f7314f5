package com.evvetec.jianli.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.UUID

/** 照片文件：存于应用私有目录 photos/，文件名 `<uuid>.jpg`；缩放、加水印、压缩上传、缩略图。 */
object PhotoStore {

    data class Result(
        val uuid: String, val fileName: String, val takenAt: Long,
        val latitude: Double, val longitude: Double, val width: Int, val height: Int,
    )

    /** 入库照片的长边上限 */
    private const val MAX_SIDE = 1920

    fun file(context: Context, name: String): File =
        File(context.filesDir, "photos").apply { mkdirs() }.let { File(it, name) }

    fun thumbnail(context: Context, name: String, maxSide: Int): Bitmap? {
        val f = file(context, name)
        if (name.isBlank() || !f.exists()) return null
        return decode(maxSide) { f.inputStream() }?.let { scale(it, maxSide) }
    }

    /** 相机拍的原图：按 EXIF 转正、缩放、加水印后入库。 */
    fun processCapture(context: Context, file: File, info: Watermark.Info): Result? {
        val bmp = decode(MAX_SIDE) { file.inputStream() } ?: return null
        return save(context, rotate(bmp, file.inputStream()), info, true)
    }

    fun processUri(context: Context, uri: Uri, info: Watermark.Info, applyWatermark: Boolean): Result? {
        val open = { context.contentResolver.openInputStream(uri) ?: throw java.io.FileNotFoundException(uri.toString()) }
        val bmp = decode(MAX_SIDE, open) ?: return null
        return save(context, rotate(bmp, open()), info, applyWatermark)
    }

    /** 上传用的压缩副本；文件不存在或解不开时返回 null。 */
    fun compressForUpload(context: Context, name: String, maxSide: Int, quality: Int): ByteArray? {
        val bmp = thumbnail(context, name, maxSide) ?: return null
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
    }

    /** 把云端下载的照片按原文件名落盘。 */
    fun restoreFile(context: Context, name: String, stream: InputStream) {
        stream.use { input -> file(context, name).outputStream().use { input.copyTo(it) } }
    }

    fun delete(context: Context, name: String): Boolean = name.isNotBlank() && file(context, name).delete()

    private fun save(context: Context, src: Bitmap, info: Watermark.Info, watermark: Boolean): Result {
        val bmp = scale(src, MAX_SIDE).copy(Bitmap.Config.ARGB_8888, true)
        if (watermark) Watermark.draw(Canvas(bmp), bmp.width, bmp.height, info)
        val uuid = UUID.randomUUID().toString()
        val name = "$uuid.jpg"
        file(context, name).outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Result(uuid, name, info.timeMillis, info.latitude, info.longitude, bmp.width, bmp.height)
    }

    /** 先读尺寸，按 2 的幂抽样解码，避免大图占满内存。 */
    private fun decode(maxSide: Int, open: () -> InputStream): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        return open().use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }

    private fun scale(bmp: Bitmap, maxSide: Int): Bitmap {
        val side = maxOf(bmp.width, bmp.height)
        if (side <= maxSide) return bmp
        val k = maxSide.toFloat() / side
        return Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt().coerceAtLeast(1), (bmp.height * k).toInt().coerceAtLeast(1), true)
    }

    private fun rotate(bmp: Bitmap, exif: InputStream): Bitmap {
        val degrees = try {
            when (exif.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (_: Exception) { 0f }
        if (degrees == 0f) return bmp
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(degrees) }, true)
    }
}
