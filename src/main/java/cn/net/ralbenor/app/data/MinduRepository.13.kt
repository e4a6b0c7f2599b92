package cn.net.ralbenor.app.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import cn.net.ralbenor.app.model.ContentBlock
import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

object MinduRepository {

    /**
     * Returns null when downloadBitmap yields null; otherwise returns a new targetWidthPx by
     * targetHeightPx bitmap whose pixels outside the rounded corners stay transparent.
     */
    suspend fun downloadRoundedWidgetBitmap(
        url: String?,
        targetWidthPx: Int,
        targetHeightPx: Int,
        cornerRadiusPx: Float
    ): Bitmap? = withContext(Dispatchers.IO) {
        // The early return leaves withContext with null, so no output bitmap is allocated when no
        // source is available.
        val original = downloadBitmap(url) ?: return@withContext null
        // Center-crop the source to the target aspect ratio.
        val sourceRatio = original.width.toFloat() / original.height.toFloat()
        val targetRatio = targetWidthPx.toFloat() / targetHeightPx.toFloat()
        // A source wider than the target keeps its full height and trims equal strips from left
        // and right; otherwise it keeps its full width and trims top and bottom.
        val srcRect = if (sourceRatio > targetRatio) {
            // Example: a 2000x1000 source into a 400x400 target gives sourceRatio 2 and
            // targetRatio 1, so ratioScale is 0.5 and the rect spans x 500 to 1500, a 1000x1000
            // square.
            val ratioScale = targetRatio / sourceRatio
            Rect(
                (original.width * (1 - ratioScale) / 2).roundToInt(),
                0,
                (original.width - original.width * (1 - ratioScale) / 2).roundToInt(),
                original.height
            )
        } else {
            // Example: a 1000x2000 source into 400x200 gives sourceRatio 0.5, targetRatio 2 and
            // ratioScale 0.25, so rows 750 to 1250 are kept, a 1000x500 strip matching 2:1.
            val ratioScale = sourceRatio / targetRatio
            Rect(
                0,
                (original.height * (1 - ratioScale) / 2).roundToInt(),
                original.width,
                (original.height - original.height * (1 - ratioScale) / 2).roundToInt()
            )
        }
        // ARGB_8888 has an alpha channel, so the corners cut away by the clip stay transparent.
        val output = Bitmap.createBitmap(targetWidthPx, targetHeightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val path = Path().apply {
            addRoundRect(
                RectF(0f, 0f, targetWidthPx.toFloat(), targetHeightPx.toFloat()),
                cornerRadiusPx,
                cornerRadiusPx,
                Path.Direction.CW
            )
        }
        // The clip must be set before drawBitmap; drawing first would leave square corners.
        canvas.clipPath(path)
        canvas.drawBitmap(
            original,
            srcRect,
            RectF(0f, 0f, targetWidthPx.toFloat(), targetHeightPx.toFloat()),
            paint
        )
        output
    }
}
