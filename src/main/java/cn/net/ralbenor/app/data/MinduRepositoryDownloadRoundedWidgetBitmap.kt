package cn.net.ralbenor.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MinduRepository.downloadRoundedWidgetBitmap(
        url: String,
        targetWidthPx: Int,
        targetHeightPx: Int,
        cornerRadiusPx: Float
    ): android.graphics.Bitmap? = withContext(Dispatchers.IO) {
        if (url.isBlank()) return@withContext null
        val urls = buildCandidateImageUrls(url, true)
        for (u in urls) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(u).openConnection() as HttpURLConnection
                conn.connectTimeout = 9000
                conn.readTimeout = 10000
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", "RalbeNorAndroidApp/6.17")
                conn.setRequestProperty("Referer", "https://www.portal.example/")
                val bytes = conn.inputStream.use { it.readBytes() }
                if (bytes.isEmpty()) continue
                val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
                val out = Bitmap.createBitmap(targetWidthPx, targetHeightPx, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(out)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                val rect = RectF(0f, 0f, targetWidthPx.toFloat(), targetHeightPx.toFloat())
                canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint)
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                val targetRatio = targetWidthPx.toFloat() / targetHeightPx.toFloat()
                val srcRatio = src.width.toFloat() / src.height.toFloat()
                val srcRect = if (srcRatio > targetRatio) {
                    val cropW = (src.height * targetRatio).roundToInt().coerceIn(1, src.width)
                    val left = (src.width - cropW) / 2
                    Rect(left, 0, left + cropW, src.height)
                } else {
                    val cropH = (src.width / targetRatio).roundToInt().coerceIn(1, src.height)
                    val top = (src.height - cropH) / 2
                    Rect(0, top, src.width, top + cropH)
                }
                val dstRect = Rect(0, 0, targetWidthPx, targetHeightPx)
                canvas.drawBitmap(src, srcRect, dstRect, paint)
                if (src != out) src.recycle()
                return@withContext out
            } catch (_: Exception) {
                // try next candidate
            } finally {
                conn?.disconnect()
            }
        }
        null
    }
