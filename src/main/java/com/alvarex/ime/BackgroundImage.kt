package com.alvarex.ime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import java.io.File
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * 照片背景的文件（filesDir 下的相对路径）：原图与草稿原图、生成的背景图与草稿背景图。
 * 生成时按裁剪框取图，再做模糊、亮度、对比度、饱和度与暗角；暗化与不透明度由 CoverBitmap 绘制时叠加。
 */
object BackgroundImage {
    private const val DRAFT = "theme/bg-draft.jpg"
    private const val SOURCE_DRAFT = "theme/bg-src-draft.jpg"
    private const val IMAGE = "theme/bg.jpg"
    private const val SOURCE = "theme/bg-src.jpg"
    /** Longest side of a decoded source and width of a rendered background, in pixels. */
    private const val MAX_SIDE = 2048
    private const val MAX_WIDTH = 1440

    private fun file(c: Context, path: String) = File(c.filesDir, path)

    /** The draft source while one is being edited, else the saved one. */
    fun source(c: Context): File = file(c, SOURCE_DRAFT).takeIf { it.isFile } ?: file(c, SOURCE)

    fun hasSource(c: Context): Boolean = source(c).isFile

    /** Copies the picked image to the draft source; false when it is not a decodable image. */
    fun importSource(c: Context, uri: Uri): Boolean {
        val out = file(c, SOURCE_DRAFT).apply { parentFile?.mkdirs() }
        c.contentResolver.openInputStream(uri)?.use { input -> out.outputStream().use { input.copyTo(it) } } ?: return false
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(out.path, bounds)
        if (bounds.outWidth > 0 && bounds.outHeight > 0) return true
        out.delete()
        return false
    }

    /** The centred largest rectangle of [aspect] (width / height), normalised to 0..1. */
    fun defaultCrop(bw: Int, bh: Int, aspect: Float): RectF {
        if (bw <= 0 || bh <= 0 || !(aspect > 0f)) return RectF(0f, 0f, 1f, 1f)
        val image = bw / bh.toFloat()
        return if (image > aspect) {
            val w = aspect / image
            RectF((1f - w) / 2f, 0f, (1f + w) / 2f, 1f)
        } else {
            val h = image / aspect
            RectF(0f, (1f - h) / 2f, 1f, (1f + h) / 2f)
        }
    }

    /** "left,top,right,bottom" in 0..1; null or anything else gives null. */
    fun parseCrop(s: String?): RectF? {
        val v = s?.split(',')?.mapNotNull { it.trim().toFloatOrNull() }?.takeIf { it.size == 4 } ?: return null
        val r = RectF(v[0].coerceIn(0f, 1f), v[1].coerceIn(0f, 1f), v[2].coerceIn(0f, 1f), v[3].coerceIn(0f, 1f))
        return r.takeIf { it.right > it.left && it.bottom > it.top }
    }

    fun formatCrop(r: RectF): String = String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f", r.left, r.top, r.right, r.bottom)

    /** Renders the source for [theme] into the draft background and returns its path. */
    fun render(c: Context, theme: KeyboardTheme, aspect: Float): String {
        val src = source(c)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeFile(src.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalStateException("无法读取背景原图")
        val crop = parseCrop(theme.imageCrop) ?: defaultCrop(bitmap.width, bitmap.height, aspect)
        val from = Rect(
            (crop.left * bitmap.width).roundToInt(), (crop.top * bitmap.height).roundToInt(),
            (crop.right * bitmap.width).roundToInt().coerceAtLeast((crop.left * bitmap.width).roundToInt() + 1),
            (crop.bottom * bitmap.height).roundToInt().coerceAtLeast((crop.top * bitmap.height).roundToInt() + 1),
        )
        val scale = minOf(1f, MAX_WIDTH / from.width().toFloat())
        val w = (from.width() * scale).roundToInt().coerceAtLeast(1)
        val h = (from.height() * scale).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawBitmap(bitmap, from, Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
        bitmap.recycle()
        val radius = theme.backgroundBlur.roundToInt()
        if (radius > 0) blur(out, radius)
        // Saturation first, then contrast around mid-grey, then brightness as an offset.
        val matrix = ColorMatrix().apply { setSaturation(theme.imageSaturation) }
        val k = theme.imageContrast
        val offset = 128f * (1f - k) + 255f * theme.imageBrightness
        matrix.postConcat(ColorMatrix(floatArrayOf(
            k, 0f, 0f, 0f, offset,
            0f, k, 0f, 0f, offset,
            0f, 0f, k, 0f, offset,
            0f, 0f, 0f, 1f, 0f,
        )))
        val adjusted = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val result = Canvas(adjusted)
        result.drawBitmap(out, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
        out.recycle()
        if (theme.imageVignette > 0f) {
            val edge = (theme.imageVignette.coerceIn(0f, 1f) * 255).roundToInt() shl 24
            result.drawRect(0f, 0f, w.toFloat(), h.toFloat(), Paint().apply {
                shader = RadialGradient(w / 2f, h / 2f, hypot(w / 2f, h / 2f), intArrayOf(0, 0, edge),
                    floatArrayOf(0f, .45f, 1f), Shader.TileMode.CLAMP)
            })
        }
        val target = file(c, DRAFT).apply { parentFile?.mkdirs() }
        target.outputStream().use { adjusted.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        adjusted.recycle()
        return DRAFT
    }

    /** Three box-blur passes each way, close to a gaussian of about [radius] / 2. */
    private fun blur(bitmap: Bitmap, radius: Int) {
        val w = bitmap.width; val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val r = (radius / 3).coerceAtLeast(1)
        val line = IntArray(maxOf(w, h))
        repeat(3) {
            for (y in 0 until h) boxLine(pixels, y * w, 1, w, r, line)
            for (x in 0 until w) boxLine(pixels, x, w, h, r, line)
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    private fun boxLine(p: IntArray, start: Int, step: Int, n: Int, r: Int, line: IntArray) {
        for (i in 0 until n) line[i] = p[start + i * step]
        var sr = 0; var sg = 0; var sb = 0
        // The window is clamped at the ends, so edge pixels repeat.
        for (j in -r..r) line[j.coerceIn(0, n - 1)].let { sr += (it shr 16) and 0xff; sg += (it shr 8) and 0xff; sb += it and 0xff }
        val size = 2 * r + 1
        for (i in 0 until n) {
            p[start + i * step] = (0xff shl 24) or ((sr / size) shl 16) or ((sg / size) shl 8) or (sb / size)
            val add = line[(i + r + 1).coerceAtMost(n - 1)]
            val drop = line[(i - r).coerceAtLeast(0)]
            sr += ((add shr 16) and 0xff) - ((drop shr 16) and 0xff)
            sg += ((add shr 8) and 0xff) - ((drop shr 8) and 0xff)
            sb += (add and 0xff) - (drop and 0xff)
        }
    }

    /**
     * On save: copies a draft, imported or scheme image to the saved background, promotes a draft
     * source, and returns the saved path. A null path removes the saved files.
     */
    fun commitDraft(c: Context, path: String?): String? {
        if (path == null) {
            discardDraft(c)
            file(c, IMAGE).delete()
            file(c, SOURCE).delete()
            return null
        }
        if (path != IMAGE) {
            val from = file(c, path).takeIf { it.isFile } ?: return path
            from.copyTo(file(c, IMAGE), true)
            file(c, SOURCE_DRAFT).takeIf { it.isFile }?.copyTo(file(c, SOURCE), true)
        }
        discardDraft(c)
        return IMAGE
    }

    fun discardDraft(c: Context) {
        file(c, DRAFT).delete()
        file(c, SOURCE_DRAFT).delete()
    }

    /**
     * Removes the photo background's drafts. The saved files stay until a save without an image
     * (commitDraft(null)), so leaving without saving keeps the saved background.
     */
    fun clear(c: Context) = discardDraft(c)
}
