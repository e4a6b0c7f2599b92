/*
 * Renders a 640×400 map at zoom 15 centered on the given position, draws the location dot at its
 * center and writes it to the current-location cache file. A null stitched bitmap or any exception
 * yields false.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import android.graphics.Canvas

/**
 * 以当前位置为中心拼接小地图，绘制蓝点后写入缓存文件；成功返回 true。
 */
suspend fun cacheCurrentLocationMiniMap(
    curGcjLat: Double,
    curGcjLng: Double,
    context: Context,
): Boolean =
    try {
        val useCnTiles = !Wgs84ToGcj02Util.isOutOfChina(curGcjLat, curGcjLng)
        // Inside China the GCJ-02 point is used unchanged with the China tiles. Elsewhere it is
        // converted to WGS-84 before projection, so it matches the other tile source.
        val proj =
            if (useCnTiles) {
                Wgs84ToGcj02Util.GcjPoint(curGcjLat, curGcjLng)
            } else {
                Wgs84ToGcj02Util.gcj02ToWgs84(curGcjLat, curGcjLng)
            }
        val outW = 640
        val outH = 400
        val zoom = 15
        val tileVisualPx = 512.0
        val cx = Wgs84ToGcj02Util.lonToWorldPx(proj.lng, zoom, tileVisualPx)
        val cy = Wgs84ToGcj02Util.latToWorldPx(proj.lat, zoom, tileVisualPx)
        val baseBmp =
            AmapWebApiClient.stitchMapViewportBitmap(
                context,
                outW,
                outH,
                zoom,
                cx,
                cy,
                tileVisualPx,
                useCnTiles,
            )
                ?: return false
        val canvas = Canvas(baseBmp)
        // The dot goes at (320, 200), the bitmap center, because the viewport was stitched around
        // cx, cy.
        AmapWebApiClient.drawCurrentBlueDot(canvas, outW / 2f, outH * 0.5f)
        AmapWebApiClient.saveBitmapAtomically(baseBmp, AmapWebApiClient.getCurrentMapCacheFile(context))
        baseBmp.recycle()
        true
    } catch (e: Exception) {
        false
    }
