/*
 * Builds a route preview map. It picks a route, chooses the tile source from the current position,
 * fits a zoom to the bounding box of the route, start and target, and stitches a 640×400 bitmap
 * centered on that box. It then draws the route, the current-location dot and the target pin, and
 * saves the result to the static-map cache file. Every drawn point is converted to world pixels at
 * the chosen zoom, then shifted by the viewport's top-left corner. A null stitched bitmap or any
 * exception but a cancellation returns false.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import kotlin.coroutines.cancellation.CancellationException

/**
 * 按路线包围盒选取缩放级别拼接地图，绘制路线、当前位置蓝点与目标点后写入缓存文件；成功返回 true。
 * 路线依次取传入的点、已缓存折线，都不足两点时用当前位置到目标的直线。
 */
suspend fun downloadAndCacheStaticMap(
    routePointsOverride: List<Wgs84ToGcj02Util.GcjPoint>?,
    context: Context,
    curGcjLat: Double,
    curGcjLng: Double,
    targetGcjLat: Double,
    targetGcjLng: Double,
): Boolean =
    try {
        // An override with fewer than two points is ignored, like a short cached polyline. The
        // last fallback is the two-point straight line from the current position to the target.
        val routePts =
            routePointsOverride?.takeIf { it.size >= 2 }
                ?: run {
                    val cached = AmapWebApiClient.loadCachedRoutePolyline(context)
                    if (cached.size >= 2) {
                        cached
                    } else {
                        listOf(
                            Wgs84ToGcj02Util.GcjPoint(curGcjLat, curGcjLng),
                            Wgs84ToGcj02Util.GcjPoint(targetGcjLat, targetGcjLng),
                        )
                    }
                }
        // Only the current position decides the tile source. Route, start and target are then
        // converted the same way, so all of them share the tiles' coordinate system.
        val useCnTiles = !Wgs84ToGcj02Util.isOutOfChina(curGcjLat, curGcjLng)
        val projectedPts =
            routePts.map { p ->
                if (!useCnTiles) {
                    Wgs84ToGcj02Util.gcj02ToWgs84(p.lat, p.lng)
                } else {
                    p
                }
            }
        val startProj =
            if (useCnTiles) {
                Wgs84ToGcj02Util.GcjPoint(curGcjLat, curGcjLng)
            } else {
                Wgs84ToGcj02Util.gcj02ToWgs84(curGcjLat, curGcjLng)
            }
        val endProj =
            if (useCnTiles) {
                Wgs84ToGcj02Util.GcjPoint(targetGcjLat, targetGcjLng)
            } else {
                Wgs84ToGcj02Util.gcj02ToWgs84(targetGcjLat, targetGcjLng)
            }
        // Start and target are always added, so these lists are never empty and the elvis
        // fallbacks never apply. Adding them also keeps both markers inside the box when the route
        // does not reach them.
        val minLat = (projectedPts.map { it.lat } + startProj.lat + endProj.lat).minOrNull() ?: startProj.lat
        val maxLat = (projectedPts.map { it.lat } + startProj.lat + endProj.lat).maxOrNull() ?: startProj.lat
        val minLng = (projectedPts.map { it.lng } + startProj.lng + endProj.lng).minOrNull() ?: startProj.lng
        val maxLng = (projectedPts.map { it.lng } + startProj.lng + endProj.lng).maxOrNull() ?: startProj.lng
        val outW = 640
        val outH = 400
        val tileVisualPx = 512.0
        var chosenZoom = 15
        // Tries zooms from 16 down to 5 and keeps the first at which the box fits in 371.2×176 px
        // (58% of 640, 44% of 400). If none fits, zoom stays 15.
        for (z in 16 downTo 5) {
            val x1 = Wgs84ToGcj02Util.lonToWorldPx(minLng, z, tileVisualPx)
            val x2 = Wgs84ToGcj02Util.lonToWorldPx(maxLng, z, tileVisualPx)
            // The vertical span is measured as y(minLat) minus y(maxLat), with maxLat as the upper
            // edge.
            val y1 = Wgs84ToGcj02Util.latToWorldPx(maxLat, z, tileVisualPx)
            val y2 = Wgs84ToGcj02Util.latToWorldPx(minLat, z, tileVisualPx)
            if (x2 - x1 <= outW * 0.58 && y2 - y1 <= outH * 0.44) {
                chosenZoom = z
                break
            }
        }
        val cx =
            (
                Wgs84ToGcj02Util.lonToWorldPx(minLng, chosenZoom, tileVisualPx) +
                    Wgs84ToGcj02Util.lonToWorldPx(maxLng, chosenZoom, tileVisualPx)
                ) / 2.0
        val cy =
            (
                Wgs84ToGcj02Util.latToWorldPx(maxLat, chosenZoom, tileVisualPx) +
                    Wgs84ToGcj02Util.latToWorldPx(minLat, chosenZoom, tileVisualPx)
                ) / 2.0
        val baseBmp =
            AmapWebApiClient.stitchMapViewportBitmap(
                context,
                outW,
                outH,
                chosenZoom,
                cx,
                cy,
                tileVisualPx,
                useCnTiles,
            )
                ?: return false
        val canvas = Canvas(baseBmp)
        // This is the world pixel of the bitmap's top-left corner, since the viewport was stitched
        // centered on cx, cy. Subtracting it maps any point into bitmap coordinates; for example,
        // a point at cx lands at x = 320.
        val originX = cx - outW / 2.0
        val originY = cy - outH / 2.0
        val routePath = Path()
        projectedPts.forEachIndexed { idx, pt ->
            val wx = Wgs84ToGcj02Util.lonToWorldPx(pt.lng, chosenZoom, tileVisualPx)
            val wy = Wgs84ToGcj02Util.latToWorldPx(pt.lat, chosenZoom, tileVisualPx)
            val px = (wx - originX).toFloat()
            val py = (wy - originY).toFloat()
            if (idx == 0) {
                routePath.moveTo(px, py)
            } else {
                routePath.lineTo(px, py)
            }
        }
        // The 11 px casing is drawn before the 6.5 px stroke, so 2.25 px of it shows on each side
        // as an outline.
        val casing =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xE6FFFFFF.toInt()
                style = Paint.Style.STROKE
                strokeWidth = 11f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
        val stroke =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFF97316.toInt()
                style = Paint.Style.STROKE
                strokeWidth = 6.5f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                // Two or fewer points means a straight segment, including the current-to-target
                // fallback and a two-point override. It is drawn dashed, 14 px on and 10 px off.
                if (projectedPts.size <= 2) pathEffect = DashPathEffect(floatArrayOf(14f, 10f), 0f)
            }
        canvas.drawPath(routePath, casing)
        canvas.drawPath(routePath, stroke)
        val sx = (Wgs84ToGcj02Util.lonToWorldPx(startProj.lng, chosenZoom, tileVisualPx) - originX).toFloat()
        val sy = (Wgs84ToGcj02Util.latToWorldPx(startProj.lat, chosenZoom, tileVisualPx) - originY).toFloat()
        AmapWebApiClient.drawCurrentBlueDot(canvas, sx, sy)
        val ex = (Wgs84ToGcj02Util.lonToWorldPx(endProj.lng, chosenZoom, tileVisualPx) - originX).toFloat()
        val ey = (Wgs84ToGcj02Util.latToWorldPx(endProj.lat, chosenZoom, tileVisualPx) - originY).toFloat()
        AmapWebApiClient.drawTargetOrangePin(canvas, ex, ey)
        AmapWebApiClient.saveBitmapAtomically(baseBmp, AmapWebApiClient.getStaticMapCacheFile(context))
        baseBmp.recycle()
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
