/*
 * Draws an interactive tile map in Compose: map tiles, a route line, a dot at the current position
 * and an optional target pin, with pan, pinch, double-tap and tap handling. Each composition takes
 * the caller's GCJ center and fractional zoom and chooses a tile source, either "cn" inside China
 * or "osm" elsewhere. It splits the zoom into an integer tile level and a scale factor, and works
 * out which tiles are visible. A LaunchedEffect fills a shared state map with the missing tiles,
 * and the Canvas draws whatever that map holds. Gestures only compute a new viewport and report it
 * through onViewportChange, because drawing uses the parameters, so the view moves only after the
 * caller passes the new values back in.
 */
package cn.net.ralbenor.app.widget.sport

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import cn.net.ralbenor.app.widget.sport.Wgs84ToGcj02Util.GcjPoint
import kotlinx.coroutines.coroutineScope
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * One missing tile for loadTiles: column x already wrapped into 0 until 2^zoom, row y, and the
 * same cache key the Canvas uses to look the tile up.
 */
private data class Req(val x: Int, val y: Int, val key: String)

/**
 * Every latitude and longitude passed in or reported back through the callbacks is GCJ; the
 * fractional zoom is kept within 4..18 by the gesture code. Marker taps take priority over
 * onTapMapCoordinate.
 */
@Composable
private fun FreeInteractiveSlippyMap(
    centerGcjLat: Double,
    centerGcjLng: Double,
    zoom: Float,
    curGcjLat: Double,
    curGcjLng: Double,
    curLabel: String,
    hasTarget: Boolean,
    targetGcjLat: Double,
    targetGcjLng: Double,
    targetLabel: String,
    routePolylineGcj: List<Wgs84ToGcj02Util.GcjPoint>,
    onViewportChange: (Double, Double, Float) -> Unit,
    onCanvasSizeChanged: (IntSize) -> Unit,
    onTapCurrentMarker: () -> Unit,
    onTapTargetMarker: () -> Unit,
    onTapMapCoordinate: (Double, Double) -> Unit
) {
    /**
     * Handed to loadTiles together with the cache map that receives the results.
     */
    val appCtx = LocalContext.current.applicationContext
    val density = LocalDensity.current
    /**
     * On-screen tile edge at an exact integer zoom: 256dp converted to pixels for this screen's
     * density.
     */
    val baseTilePx = with(density) { 256.dp.toPx() }
    val markerHitRadiusPx = with(density) { 26.dp.toPx() }
    /**
     * Placeholder size until onSizeChanged reports the real canvas size; the tile range computed
     * below depends on it.
     */
    val boxSize = remember { mutableStateOf(IntSize(800, 500)) }

    /**
     * Tile cache keyed "mode/zoom/x/y". It is a snapshot state map, so each entry added makes the
     * Canvas that reads it redraw. Nothing here removes entries, so tiles from earlier zooms and
     * modes stay cached.
     */
    val loadedTiles = remember { mutableStateMapOf<String, Bitmap>() }
    /**
     * pointerInput(Unit) starts its gesture block only once, so reading the parameters directly
     * there would freeze them at their first values; these holders always carry the current ones.
     */
    val latestCenterLat = remember { mutableDoubleStateOf(centerGcjLat) }
    val latestCenterLng = remember { mutableDoubleStateOf(centerGcjLng) }
    val latestZoom = remember { mutableFloatStateOf(zoom) }
    // Mirror the latest viewport so the gesture handlers read current values.
    latestCenterLat.doubleValue = centerGcjLat
    latestCenterLng.doubleValue = centerGcjLng
    latestZoom.floatValue = zoom

    /**
     * The tile domain follows the map center only, so the whole view switches source when the
     * center crosses the boundary that isOutOfChina tests.
     */
    val useCnTiles = !Wgs84ToGcj02Util.isOutOfChina(centerGcjLat, centerGcjLng)
    val modeTag = if (useCnTiles) "cn" else "osm"
    /**
     * Example: zoom 12.4 gives intZoom 12 and zFactor 2^0.4 ≈ 1.32, so each tile is drawn about
     * 1.32 times its base size. Zoom 12.6 rounds up to 13 with zFactor ≈ 0.76, which shrinks the
     * tiles instead.
     */
    val intZoom = zoom.roundToInt().coerceIn(4, 18)
    val zFactor = 2.0.pow((zoom - intZoom).toDouble()).toFloat()
    val tileScreenPx = (baseTilePx * zFactor).toDouble()

    /**
     * CN tiles use GCJ coordinates directly; for the other tiles the center is converted to WGS84
     * before it is projected.
     */
    val centerProj = if (useCnTiles) GcjPoint(centerGcjLat, centerGcjLng) else Wgs84ToGcj02Util.gcj02ToWgs84(centerGcjLat, centerGcjLng)
    val cxWorld = Wgs84ToGcj02Util.lonToWorldPx(centerProj.lng, intZoom, tileScreenPx)
    val cyWorld = Wgs84ToGcj02Util.latToWorldPx(centerProj.lat, intZoom, tileScreenPx)
    /**
     * The minimums keep a usable tile range even if the measured size is zero or tiny.
     */
    val viewW = boxSize.value.width.coerceAtLeast(320)
    val viewH = boxSize.value.height.coerceAtLeast(220)
    val viewLeft = cxWorld - viewW / 2.0
    val viewTop = cyWorld - viewH / 2.0
    /**
     * Example: viewLeft 1000 px, viewW 800 px, tile 256 px gives columns floor(1000/256)=3 through
     * floor(1800/256)=7. The last partly visible tile is included.
     */
    val minTx = floor(viewLeft / tileScreenPx).toInt()
    val maxTx = floor((viewLeft + viewW) / tileScreenPx).toInt()
    val minTy = floor(viewTop / tileScreenPx).toInt()
    val maxTy = floor((viewTop + viewH) / tileScreenPx).toInt()

    /**
     * Compose cancels and relaunches this effect whenever the integer zoom, the visible tile
     * rectangle or the tile source changes, so a pan within the same tiles starts no new loading.
     */
    LaunchedEffect(intZoom, minTx, maxTx, minTy, maxTy, useCnTiles) {
        val n = 1 shl intZoom
        val reqs = ArrayList<Req>()
        for (ty in minTy..maxTy) {
            // Rows above the top or below the bottom of the world are skipped, while columns wrap
            // around horizontally.
            if (ty !in 0 until n) continue
            for (tx in minTx..maxTx) {
                // This modulo keeps negative columns in range. Example: with n=16, tx=-1 gives
                // ((-1)+16)%16 = 15.
                val wx = ((tx % n) + n) % n
                val k = "$modeTag/$intZoom/$wx/$ty"
                if (!loadedTiles.containsKey(k)) reqs.add(Req(wx, ty, k))
            }
        }
        // Keep existing tiles and only enqueue missing ones.
        if (reqs.isNotEmpty()) {
            // coroutineScope suspends until every coroutine started inside it has finished, and it
            // is cancelled along with the effect when the keys change.
            coroutineScope {
                loadTiles(reqs, appCtx, intZoom, useCnTiles, loadedTiles)
            }
        }
    }

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF1F5F9))
            .clipToBounds()
            .onSizeChanged {
                // Storing the real size causes a recomposition, which recomputes the visible tile
                // range and may relaunch the loader.
                boxSize.value = it
                onCanvasSizeChanged(it)
            }
            .pointerInput(Unit) {
                // Runs once for each gesture event with that event's pan delta and zoom factor, so
                // it builds on the viewport left by the previous event.
                detectTransformGestures { _, pan, gestureZoom, _ ->
                    var nextZoom = latestZoom.floatValue
                    if (gestureZoom != 1f) {
                        // The factor for one event is clamped, then turned into whole zoom levels
                        // with log2. A factor of 1.5 adds about 0.585 levels, and any factor of 2
                        // or more adds exactly 1.
                        val clampedZoom = gestureZoom.coerceIn(0.5f, 2.0f)
                        val zoomDelta = ln(clampedZoom.toDouble()).toFloat() / ln(2.0).toFloat()
                        nextZoom = (nextZoom + zoomDelta).coerceIn(4f, 18f)
                    }
                    // Recomputes the same projection the composition would use at the new zoom, so
                    // that the pan is measured in pixels at that zoom.
                    val nextIntZoom = nextZoom.roundToInt().coerceIn(4, 18)
                    val nextScreenPx = (baseTilePx * 2.0.pow((nextZoom - nextIntZoom).toDouble()).toFloat()).toDouble()
                    val nextUseCn = !Wgs84ToGcj02Util.isOutOfChina(latestCenterLat.doubleValue, latestCenterLng.doubleValue)
                    val nextCenterProj = if (nextUseCn) {
                        GcjPoint(latestCenterLat.doubleValue, latestCenterLng.doubleValue)
                    } else {
                        Wgs84ToGcj02Util.gcj02ToWgs84(latestCenterLat.doubleValue, latestCenterLng.doubleValue)
                    }
                    // Subtracting the pan moves the center opposite to the finger: dragging right
                    // by 50 px shifts the center 50 world px to the left, which makes the content
                    // follow the finger.
                    val nextCxWorld = Wgs84ToGcj02Util.lonToWorldPx(
                        nextCenterProj.lng,
                        nextIntZoom,
                        nextScreenPx
                    ) - pan.x
                    val nextCyWorld = Wgs84ToGcj02Util.latToWorldPx(
                        nextCenterProj.lat,
                        nextIntZoom,
                        nextScreenPx
                    ) - pan.y
                    // In CN mode these results are really GCJ because the projection was fed GCJ,
                    // which is why the branch below skips the conversion in that case.
                    val centerWgsLng = Wgs84ToGcj02Util.worldPxToLon(
                        nextCxWorld,
                        nextIntZoom,
                        nextScreenPx
                    )
                    val centerWgsLat = Wgs84ToGcj02Util.worldPxToLat(
                        nextCyWorld,
                        nextIntZoom,
                        nextScreenPx
                    )
                    val nextCenterGcj = if (nextUseCn) {
                        GcjPoint(centerWgsLat, centerWgsLng)
                    } else {
                        Wgs84ToGcj02Util.wgs84ToGcj02(centerWgsLat, centerWgsLng)
                    }
                    // Writing the holders immediately lets the next event in the same gesture
                    // build on this result before any recomposition happens.
                    latestCenterLat.doubleValue = nextCenterGcj.lat
                    latestCenterLng.doubleValue = nextCenterGcj.lng
                    latestZoom.floatValue = nextZoom
                    onViewportChange(nextCenterGcj.lat, nextCenterGcj.lng, nextZoom)
                }
            }
            .pointerInput(curGcjLat, curGcjLng, hasTarget, targetGcjLat, targetGcjLng) {
                // The keys restart tap detection whenever a marker moves or the target appears or
                // goes away, so the hit tests below see the current marker positions.
                detectTapGestures(
                    onDoubleTap = {
                        val nextZoom = (latestZoom.floatValue + 1f).coerceIn(4f, 18f)
                        latestZoom.floatValue = nextZoom
                        onViewportChange(
                            latestCenterLat.doubleValue,
                            latestCenterLng.doubleValue,
                            nextZoom
                        )
                    },
                    onTap = { tap ->
                        val nextZoom = latestZoom.floatValue
                        val nextIntZoom = nextZoom.roundToInt().coerceIn(4, 18)
                        val nextScreenPx = (baseTilePx * 2.0.pow((nextZoom - nextIntZoom).toDouble()).toFloat()).toDouble()
                        val nextUseCn = !Wgs84ToGcj02Util.isOutOfChina(latestCenterLat.doubleValue, latestCenterLng.doubleValue)
                        val nextCenterProj = if (nextUseCn) {
                            GcjPoint(latestCenterLat.doubleValue, latestCenterLng.doubleValue)
                        } else {
                            Wgs84ToGcj02Util.gcj02ToWgs84(latestCenterLat.doubleValue, latestCenterLng.doubleValue)
                        }
                        val cxWorld = Wgs84ToGcj02Util.lonToWorldPx(nextCenterProj.lng, nextIntZoom, nextScreenPx)
                        val cyWorld = Wgs84ToGcj02Util.latToWorldPx(nextCenterProj.lat, nextIntZoom, nextScreenPx)
                        val viewLeft = cxWorld - size.width / 2.0
                        val viewTop = cyWorld - size.height / 2.0
                        val curProj = if (nextUseCn) GcjPoint(curGcjLat, curGcjLng) else Wgs84ToGcj02Util.gcj02ToWgs84(curGcjLat, curGcjLng)
                        val curSx = (Wgs84ToGcj02Util.lonToWorldPx(curProj.lng, nextIntZoom, nextScreenPx) - viewLeft).toFloat()
                        val curSy = (Wgs84ToGcj02Util.latToWorldPx(curProj.lat, nextIntZoom, nextScreenPx) - viewTop).toFloat()
                        val hitCur = hypot(tap.x - curSx, tap.y - curSy) <= markerHitRadiusPx
                        if (hitCur) {
                            // The current-position dot is checked first, so it wins whenever both
                            // markers lie under the tap.
                            onTapCurrentMarker()
                            return@detectTapGestures
                        }
                        if (hasTarget) {
                            // Projected the same way as in the Canvas, so the hit test lines up
                            // with the drawn pin.
                            val dstProj = if (nextUseCn) GcjPoint(targetGcjLat, targetGcjLng) else Wgs84ToGcj02Util.gcj02ToWgs84(targetGcjLat, targetGcjLng)
                            val dstSx = (Wgs84ToGcj02Util.lonToWorldPx(dstProj.lng, nextIntZoom, nextScreenPx) - viewLeft).toFloat()
                            val dstSy = (Wgs84ToGcj02Util.latToWorldPx(dstProj.lat, nextIntZoom, nextScreenPx) - viewTop).toFloat()
                            // Hit test should cover the pin head, not only the anchor point.
                            val hitDst = hypot(tap.x - dstSx, tap.y - (dstSy - 16f)) <= markerHitRadiusPx
                            if (hitDst) {
                                onTapTargetMarker()
                                return@detectTapGestures
                            }
                        }
                        // Convert tapped screen px -> world px -> lon/lat (map projection), then
                        // back to GCJ coordinates (the tile domain may be WGS84).
                        val tapWorldX = viewLeft + tap.x
                        val tapWorldY = viewTop + tap.y
                        val wgsLng = Wgs84ToGcj02Util.worldPxToLon(tapWorldX, nextIntZoom, nextScreenPx)
                        val wgsLat = Wgs84ToGcj02Util.worldPxToLat(tapWorldY, nextIntZoom, nextScreenPx)
                        val gcjPoint = if (nextUseCn) GcjPoint(wgsLat, wgsLng) else Wgs84ToGcj02Util.wgs84ToGcj02(wgsLat, wgsLng)
                        onTapMapCoordinate(gcjPoint.lat, gcjPoint.lng)
                    }
                )
            }
    ) {
        // Drawing uses the real canvas size instead of the clamped viewW and viewH, so this range
        // can differ from the loaded one; tiles missing from the cache are skipped and the
        // background shows through.
        val drawLeft = cxWorld - size.width / 2.0
        val drawTop = cyWorld - size.height / 2.0
        val z = intZoom
        val drawMinTx = floor(drawLeft / tileScreenPx).toInt()
        val drawMaxTx = floor((drawLeft + size.width) / tileScreenPx).toInt()
        val drawMinTy = floor(drawTop / tileScreenPx).toInt()
        val drawMaxTy = floor((drawTop + size.height) / tileScreenPx).toInt()
        for (ty in drawMinTy..drawMaxTy) {
            if (ty !in 0 until (1 shl z)) continue
            for (tx in drawMinTx..drawMaxTx) {
                val wx = ((tx % (1 shl z)) + (1 shl z)) % (1 shl z)
                val bmp = loadedTiles["$modeTag/$z/$wx/$ty"]
                // The unwrapped tx is used for placement, so a wrapped tile drawn left of column 0
                // lands at a negative x.
                val drawX = (tx * tileScreenPx - drawLeft).toFloat()
                val drawY = (ty * tileScreenPx - drawTop).toFloat()
                if (bmp != null) {
                    drawImage(
                        image = bmp.asImageBitmap(),
                        dstOffset = IntOffset(drawX.roundToInt(), drawY.roundToInt()),
                        dstSize = IntSize(tileScreenPx.toInt().coerceAtLeast(1), tileScreenPx.toInt().coerceAtLeast(1))
                    )
                }
            }
        }

        // Route polyline is stored as GCJ; convert it to WGS84 unless the CN tiles are shown.
        if (routePolylineGcj.size >= 2) {
            // The route is drawn only when it has at least two points. The first point starts the
            // path and each later point adds a straight segment.
            val path = Path()
            var started = false
            for (pt in routePolylineGcj) {
                val proj = if (useCnTiles) GcjPoint(pt.lat, pt.lng) else Wgs84ToGcj02Util.gcj02ToWgs84(pt.lat, pt.lng)
                val sx = (Wgs84ToGcj02Util.lonToWorldPx(proj.lng, z, tileScreenPx) - drawLeft).toFloat()
                val sy = (Wgs84ToGcj02Util.latToWorldPx(proj.lat, z, tileScreenPx) - drawTop).toFloat()
                if (!started) {
                    path.moveTo(sx, sy)
                    started = true
                } else {
                    path.lineTo(sx, sy)
                }
            }
            if (started) {
                drawPath(
                    path = path,
                    color = Color(0xCC2563EB),
                    style = Stroke(
                        width = 6.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
            }
        }

        // The current position is a filled 10dp dot. Over it sits a white ring of radius 7dp with
        // a 3dp stroke, which covers roughly 5.5dp to 8.5dp from the center.
        val curProj = if (useCnTiles) GcjPoint(curGcjLat, curGcjLng) else Wgs84ToGcj02Util.gcj02ToWgs84(curGcjLat, curGcjLng)
        val curSx = (Wgs84ToGcj02Util.lonToWorldPx(curProj.lng, z, tileScreenPx) - drawLeft).toFloat()
        val curSy = (Wgs84ToGcj02Util.latToWorldPx(curProj.lat, z, tileScreenPx) - drawTop).toFloat()
        drawCircle(
            color = Color(0xFF1D4ED8),
            radius = 10.dp.toPx(),
            center = Offset(curSx, curSy)
        )
        drawCircle(
            color = Color.White,
            radius = 10.dp.toPx() - 3.dp.toPx(),
            center = Offset(curSx, curSy),
            style = Stroke(width = 3.dp.toPx())
        )

        if (hasTarget) {
            val dstProj = if (useCnTiles) GcjPoint(targetGcjLat, targetGcjLng) else Wgs84ToGcj02Util.gcj02ToWgs84(targetGcjLat, targetGcjLng)
            val dstSx = (Wgs84ToGcj02Util.lonToWorldPx(dstProj.lng, z, tileScreenPx) - drawLeft).toFloat()
            val dstSy = (Wgs84ToGcj02Util.latToWorldPx(dstProj.lat, z, tileScreenPx) - drawTop).toFloat()
            // Pin geometry: the tip sits on the target coordinate, and the head circle is centered
            // 16dp above it with an 8dp radius.
            val pinHeight = 16.dp.toPx()
            val pinRadius = 8.dp.toPx()
            val circleCenterY = dstSy - pinHeight
            val pin = Path().apply {
                // Use target coordinate as pin tip, then a circle as pin head.
                moveTo(dstSx, dstSy)
                // The line runs from the tip to the left edge of the head, the ovals form the
                // head, and lineTo and close bring the shape back to the tip on the right side.
                lineTo(dstSx - pinRadius, circleCenterY)
                addOval(
                    androidx.compose.ui.geometry.Rect(
                        left = dstSx - pinRadius,
                        top = circleCenterY - pinRadius,
                        right = dstSx + pinRadius,
                        bottom = circleCenterY + pinRadius
                    )
                )
                addOval(
                    androidx.compose.ui.geometry.Rect(
                        left = dstSx - pinHeight / 3f,
                        top = circleCenterY - pinHeight / 3f,
                        right = dstSx + pinHeight / 3f,
                        bottom = circleCenterY + pinHeight / 3f
                    )
                )
                lineTo(dstSx + pinRadius, circleCenterY)
                close()
            }
            drawPath(path = pin, color = Color(0xFFEF4444))
            // A darker dot marks the center of the pin head.
            drawCircle(color = Color(0xFFB91C1C), radius = 3.dp.toPx(), center = Offset(dstSx, circleCenterY))
            // The label bitmap is built again on every draw. A null result simply skips the label,
            // which is placed 24dp left of the tip and 40dp above it.
            val dstLabelBmp = createTextBitmap(this, targetLabel, 13.dp.toPx(), textColor = android.graphics.Color.WHITE, bgColor = android.graphics.Color.parseColor("#EF4444"))
            dstLabelBmp?.let { bm ->
                drawImage(
                    image = bm.asImageBitmap(),
                    dstOffset = IntOffset(
                        (dstSx - 24.dp.toPx()).roundToInt(),
                        (dstSy - 40.dp.toPx()).roundToInt()
                    ),
                    dstSize = IntSize(bm.width, bm.height)
                )
            }
        }
    }

}
