/*
 * Renders an outW by outH snapshot of a map around a world-pixel center. It finds every square
 * tile the view rectangle touches, fetches them all concurrently in the caller's coroutine scope,
 * and paints each one at its offset from the view's top-left corner. World coordinates and
 * tileVisualPx share one pixel unit, so tile (tx, ty) spans tx*tileVisualPx to (tx+1)*tileVisualPx
 * on each axis.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlin.math.floor

internal suspend fun CoroutineScope.stitchMapViewportBitmap(
    centerWorldX: Double,
    outW: Int,
    centerWorldY: Double,
    outH: Int,
    tileVisualPx: Double,
    context: Context,
    zoom: Int,
    useChineseGcjTiles: Boolean,
): Bitmap? {
    val viewLeft = centerWorldX - outW / 2.0
    val viewTop = centerWorldY - outH / 2.0
    // Floor keeps edge tiles that are only partly visible. For example, centerWorldX 1000, outW
    // 400 and tileVisualPx 256 give viewLeft 800 and fetch columns 3 through 4.
    val minTx = floor(viewLeft / tileVisualPx).toInt()
    val maxTx = floor((viewLeft + outW) / tileVisualPx).toInt()
    val minTy = floor(viewTop / tileVisualPx).toInt()
    val maxTy = floor((viewTop + outH) / tileVisualPx).toInt()
    val jobs = ArrayList<TileJob>()
    for (ty in minTy..maxTy) {
        for (tx in minTx..maxTx) {
            jobs.add(TileJob(tx, ty))
        }
    }
    val results = jobs.map { job ->
        async { fetchTileTriple(job, context, zoom, useChineseGcjTiles) }
    }.awaitAll()
    // The result is null only when no tile bitmap came back at all; a partial set still draws.
    if (results.all { it.third == null }) return null
    val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    canvas.drawColor(0xFFF3F4F6.toInt())
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    for ((tx, ty, bmp) in results) {
        if (bmp == null || bmp.isRecycled) continue
        val left = (tx * tileVisualPx - viewLeft).toFloat()
        val top = (ty * tileVisualPx - viewTop).toFloat()
        val right = (left + tileVisualPx).toFloat()
        val bottom = (top + tileVisualPx).toFloat()
        canvas.drawBitmap(
            bmp,
            Rect(0, 0, bmp.width, bmp.height),
            RectF(left, top, right, bottom),
            paint,
        )
    }
    return out
}
