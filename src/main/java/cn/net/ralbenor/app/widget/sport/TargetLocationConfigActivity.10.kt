/*
 * Draws a slippy map onto the native Android canvas behind a Compose DrawScope, and keeps the
 * map's size, center and zoom in Compose state holders. The size handler stores the canvas size
 * and passes it on only when both sides are positive. The draw routine paints in a fixed order:
 * raster tiles around a world-pixel center, then an optional route or straight line, then the
 * current-position dot, then the target pin, so each later layer sits on top. Points arrive in
 * GCJ-02. They are projected to world pixels through Wgs84ToGcj02Util and offset by the viewport's
 * top-left corner. Each marker gets a pill-shaped text tag from drawNativeMapTag.
 */
package cn.net.ralbenor.app.widget.sport

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Rect
import android.graphics.Typeface
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.IntSize
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * These are thin wrappers over Compose state holders. Reading them during composition or drawing
 * registers the read, so later writes trigger an update.
 */
private fun readBoxSize(boxSize: MutableState<IntSize>): IntSize = boxSize.value

private fun writeBoxSize(boxSize: MutableState<IntSize>, value: IntSize) {
    boxSize.value = value
}

/**
 * The lat and lng helpers have identical bodies, so which value changes depends only on the state
 * object the caller passes in.
 */
private fun readLatestCenterLat(state: MutableDoubleState): Double = state.doubleValue

private fun writeLatestCenterLat(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}

private fun readLatestCenterLng(state: MutableDoubleState): Double = state.doubleValue

private fun writeLatestCenterLng(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}

private fun readLatestZoom(state: MutableFloatState): Float = state.floatValue

private fun writeLatestZoom(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun onSlippyMapCanvasSizeChanged(
    onCanvasSizeChanged: (IntSize) -> Unit,
    boxSize: MutableState<IntSize>,
    sz: IntSize
) {
    // Zero-sized measurements are ignored, so boxSize keeps its last usable value and the callback
    // never receives an empty size.
    if (sz.width > 0 && sz.height > 0) {
        writeBoxSize(boxSize, sz)
        onCanvasSizeChanged(sz)
    }
}

private fun DrawScope.drawSlippyMapLayers(
    cxWorld: Double,
    cyWorld: Double,
    intZoom: Int,
    tileScreenPx: Double,
    loadedTiles: SnapshotStateMap<String, Bitmap>,
    modeTag: String,
    hasTarget: Boolean,
    routePolylineGcj: List<Wgs84ToGcj02Util.GcjPoint>,
    curGcjLat: Double,
    curGcjLng: Double,
    targetGcjLat: Double,
    targetGcjLng: Double,
    useCnTiles: Boolean,
    targetLabel: String,
) {
    val nc = drawContext.canvas.nativeCanvas
    val w = size.width
    val h = size.height
    // cxWorld and cyWorld are the world-pixel position of the canvas center. Subtracting half the
    // canvas gives the top-left corner, and every screen coordinate below is measured from it.
    val leftW = cxWorld - w / 2f
    val topW = cyWorld - h / 2f
    // n is the tile count per axis at this zoom; for example, 1 shl 5 gives 32.
    val n = 1 shl intZoom
    val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    val gridPaint = Paint().apply {
        color = 0xFFE2E8F0.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 1.2f
    }
    // These are the visible tile index ranges. With tileScreenPx 256 and leftW -100, floor(-100 /
    // 256) gives -1, so a column left of index 0 is included and wrapped below.
    val sMinTx = floor(leftW / tileScreenPx).toInt()
    val sMaxTx = floor((leftW + w) / tileScreenPx).toInt()
    val sMinTy = floor(topW / tileScreenPx).toInt()
    val sMaxTy = floor((topW + h) / tileScreenPx).toInt()
    for (ty in sMinTy..sMaxTy) {
        // Rows outside 0 until n are skipped because only the x axis wraps.
        if (ty !in 0 until n) continue
        for (tx in sMinTx..sMaxTx) {
            // Tiles wrap horizontally around the world
            val wx = ((tx % n) + n) % n
            // dstL uses the unwrapped tx, so with n = 32 a tile at tx -1 is placed left of the
            // viewport while its bitmap comes from column wx 31.
            val dstL = (tx * tileScreenPx - leftW).toFloat()
            val dstT = (ty * tileScreenPx - topW).toFloat()
            // The extra 0.6 px on the right and bottom edges overlaps neighbouring tiles, so
            // fractional positions leave no visible seams.
            val dstRect = RectF(dstL, dstT, (dstL + tileScreenPx).toFloat() + 0.6f, (dstT + tileScreenPx).toFloat() + 0.6f)
            val exactBmp = loadedTiles["$modeTag/$intZoom/$wx/$ty"]
            // Recycled bitmaps are skipped, because drawing a recycled Bitmap throws.
            if (exactBmp != null && !exactBmp.isRecycled) {
                nc.drawBitmap(exactBmp, Rect(0, 0, exactBmp.width, exactBmp.height), dstRect, bmpPaint)
            } else {
                // Fall back to the matching quadrant of the parent tile, or a grid cell
                val parentBmp = if (intZoom > 4) loadedTiles["$modeTag/${intZoom - 1}/${wx shr 1}/${ty shr 1}"] else null
                // The parent fallback is tried only above zoom 4. The child (wx, ty) lies in
                // parent (wx shr 1, ty shr 1).
                if (parentBmp != null && !parentBmp.isRecycled) {
                    val hw = parentBmp.width / 2
                    val hh = parentBmp.height / 2
                    // The low bits choose the quadrant: wx 5 and ty 2 select parent (2, 1), right
                    // half, top half.
                    val qx = (wx and 1) * hw
                    val qy = (ty and 1) * hh
                    nc.drawBitmap(parentBmp, Rect(qx, qy, qx + hw, qy + hh), dstRect, bmpPaint)
                } else {
                    // With no bitmap at either zoom, an outlined cell is drawn as a placeholder.
                    nc.drawRect(dstRect, gridPaint)
                }
            }
        }
    }
    if (hasTarget) {
        // A route with fewer than two points is replaced by a straight segment from the current
        // position to the target.
        val rawPts: List<Wgs84ToGcj02Util.GcjPoint> =
            if (routePolylineGcj.size >= 2) routePolylineGcj
            else listOf(
                Wgs84ToGcj02Util.GcjPoint(curGcjLat, curGcjLng),
                Wgs84ToGcj02Util.GcjPoint(targetGcjLat, targetGcjLng),
            )
        val path = Path()
        rawPts.forEachIndexed { i, gc ->
            val wg = if (useCnTiles) gc else Wgs84ToGcj02Util.gcj02ToWgs84(gc.lat, gc.lng)
            val sx = (Wgs84ToGcj02Util.lonToWorldPx(wg.lng, intZoom, tileScreenPx) - leftW).toFloat()
            val sy = (Wgs84ToGcj02Util.latToWorldPx(wg.lat, intZoom, tileScreenPx) - topW).toFloat()
            if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
        }
        val casingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xE6FFFFFF.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 11f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val routePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF97316.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 6.5f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            // A straight line without a real route is drawn dashed
            if (rawPts.size <= 2) {
                pathEffect = DashPathEffect(floatArrayOf(14f, 10f), 0f)
            }
        }
        // The wide white casing is drawn first so the narrower orange stroke shows a light
        // outline.
        nc.drawPath(path, casingPaint)
        nc.drawPath(path, routePaint)
    }
    val curP = if (useCnTiles) Wgs84ToGcj02Util.GcjPoint(curGcjLat, curGcjLng)
               else Wgs84ToGcj02Util.gcj02ToWgs84(curGcjLat, curGcjLng)
    val curSx = (Wgs84ToGcj02Util.lonToWorldPx(curP.lng, intZoom, tileScreenPx) - leftW).toFloat()
    val curSy = (Wgs84ToGcj02Util.latToWorldPx(curP.lat, intZoom, tileScreenPx) - topW).toFloat()
    val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x443B82F6; style = Paint.Style.FILL }
    val whiteFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); style = Paint.Style.FILL }
    val blueFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2563EB.toInt(); style = Paint.Style.FILL }
    // Three concentric circles, drawn in order, form a translucent halo, a white ring and a blue
    // core.
    nc.drawCircle(curSx, curSy, 26f, haloPaint)
    nc.drawCircle(curSx, curSy, 14f, whiteFill)
    nc.drawCircle(curSx, curSy, 10f, blueFill)
    // The tag's bottom sits 22 px above the dot's center, which is just clear of the 14 px white
    // ring.
    drawNativeMapTag(
        nc = nc,
        anchorX = curSx,
        anchorY = curSy - 22f,
        text = "当前位置",
        textColor = 0xFF1E3A8A.toInt(),
        canvasW = w
    )

    if (hasTarget) {
        val dstP = if (useCnTiles) Wgs84ToGcj02Util.GcjPoint(targetGcjLat, targetGcjLng)
                   else Wgs84ToGcj02Util.gcj02ToWgs84(targetGcjLat, targetGcjLng)
        val dstSx = (Wgs84ToGcj02Util.lonToWorldPx(dstP.lng, intZoom, tileScreenPx) - leftW).toFloat()
        val dstSy = (Wgs84ToGcj02Util.latToWorldPx(dstP.lat, intZoom, tileScreenPx) - topW).toFloat()
        val orangeFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF97316.toInt(); style = Paint.Style.FILL }
        val r = 17f
        // The pin's head is centered 24 px above the target, and its triangle ends at (dstSx,
        // dstSy), so the tip marks the exact point.
        val pinCy = dstSy - 24f
        nc.drawCircle(dstSx, pinCy, r + 2.5f, whiteFill)
        nc.drawCircle(dstSx, pinCy, r, orangeFill)
        val tri = Path().apply { moveTo(dstSx - r * 0.8f, pinCy + r * 0.42f); lineTo(dstSx + r * 0.8f, pinCy + r * 0.42f); lineTo(dstSx, dstSy); close() }
        nc.drawPath(tri, orangeFill)
        nc.drawCircle(dstSx, pinCy, 6f, whiteFill)
        val label = targetLabel.trim().ifBlank { "目标位置" }
        // Labels longer than 9 characters become 8 characters plus an ellipsis, so a 12-character
        // name shows as 9.
        val shortDst = if (label.length > 9) label.take(8) + "…" else label
        drawNativeMapTag(
            nc = nc,
            anchorX = dstSx,
            anchorY = pinCy - r - 8f,
            text = shortDst,
            textColor = 0xFF9A3412.toInt(),
            canvasW = w
        )
    }
}

private fun drawNativeMapTag(
    nc: Canvas,
    anchorX: Float,
    anchorY: Float,
    text: String,
    textColor: Int,
    canvasW: Float
) {
    val tp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = textColor
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        textSize = 25f
    }
    val tw = tp.measureText(text)
    val fm = tp.fontMetrics
    val padH = 14f
    val padV = 6f
    val boxW = tw + padH * 2f
    val boxH = (fm.descent - fm.ascent) + padV * 2f
    // The tag is clamped to an 8 px margin on both sides. If the box is too wide, the upper bound
    // is raised to 8 so coerceIn never gets min above max. For example, canvasW 300 and boxW 320
    // give 300 - 320 - 8 = -28, which is raised to 8, so left becomes 8.
    val left = (anchorX - boxW / 2f).coerceIn(8f, (canvasW - boxW - 8f).coerceAtLeast(8f))
    // The bottom is pushed down to at least boxH + 6, so a tag anchored near the top edge still
    // starts 6 px below it.
    val bottom = max(anchorY, boxH + 6f)
    val top = bottom - boxH
    // The right edge is capped at canvasW - 8, which trims a box wider than the canvas.
    val rect = RectF(left, top, min(canvasW - 8f, left + boxW), bottom)
    val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xEBFFFFFF.toInt()
        style = Paint.Style.FILL
    }
    val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFCBD5E1.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 1.6f
    }
    nc.drawRoundRect(rect, boxH / 2f, boxH / 2f, bgPaint)
    nc.drawRoundRect(rect, boxH / 2f, boxH / 2f, borderPaint)
    // ascent is negative, so subtracting the midpoint of ascent and descent from centerY centers
    // the text's full height vertically in the pill.
    val baseline = rect.centerY() - (fm.ascent + fm.descent) / 2f
    nc.drawText(text, rect.left + padH, baseline, tp)
}
