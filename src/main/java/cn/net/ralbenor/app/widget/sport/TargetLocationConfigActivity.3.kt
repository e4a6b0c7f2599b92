/*
 * Holds the state of a Compose dialog for choosing a target location on a tile map. Every value is
 * kept with remember so it survives recomposition. fitOverviewBounds reads the current position,
 * the target, the route and the canvas size, then writes the map center and zoom.
 */
package cn.net.ralbenor.app.widget.sport

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

/**
 * Tile edge in dp. It is turned into pixels through density before the zoom search.
 */
private const val MAP_TILE_SIZE = 256
/**
 * Zoom used when there is no target, so the map centers on the current position alone.
 */
private const val MAP_HOME_ZOOM = 15.5f

// Map dialog for choosing the target location; holds the current position, the target,
// the planned route and the map viewport state.
@Composable
fun TargetLocationFreeMapDialog() {
    val density = LocalDensity.current

    var curName by remember { mutableStateOf("") }
    var curLat by remember { mutableDoubleStateOf(0.0) }
    var curLng by remember { mutableDoubleStateOf(0.0) }
    var targetName by remember { mutableStateOf("") }
    var targetAddress by remember { mutableStateOf("") }
    var targetLat by remember { mutableDoubleStateOf(0.0) }
    var targetLng by remember { mutableDoubleStateOf(0.0) }
    var walkMeters by remember { mutableFloatStateOf(0f) }
    var routePolyline by remember { mutableStateOf<List<Wgs84ToGcj02Util.GcjPoint>>(emptyList()) }
    var activeTab by remember { mutableStateOf(MapFocusTab.TARGET) }
    var calibrateCurrentMode by remember { mutableStateOf(false) }
    var mapCenterLat by remember { mutableDoubleStateOf(0.0) }
    var mapCenterLng by remember { mutableDoubleStateOf(0.0) }
    var mapZoom by remember { mutableFloatStateOf(14f) }
    var mapCanvasSize by remember { mutableStateOf(IntSize.Zero) }
    var keyword by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var statusTip by remember { mutableStateOf("") }
    var searchResults by remember { mutableStateOf<List<AmapPoiTip>>(emptyList()) }
    var routeJob by remember { mutableStateOf<Job?>(null) }

    // Centers the map on the current position, or on the bounds of the route and both
    // endpoints, choosing the highest zoom whose bounds fit within the canvas margins.
    fun fitOverviewBounds(hasTarget: Boolean) {
        if (!hasTarget) {
            mapCenterLat = curLat
            mapCenterLng = curLng
            mapZoom = MAP_HOME_ZOOM
            return
        }
        // The route counts only with at least two points. Both endpoints are always added, so pts
        // is never empty and minOf and maxOf cannot throw.
        val pts = (routePolyline.takeIf { it.size >= 2 } ?: emptyList()) +
            Wgs84ToGcj02Util.GcjPoint(curLat, curLng) +
            Wgs84ToGcj02Util.GcjPoint(targetLat, targetLng)
        val minLat = pts.minOf { it.lat }
        val maxLat = pts.maxOf { it.lat }
        val minLng = pts.minOf { it.lng }
        val maxLng = pts.maxOf { it.lng }
        mapCenterLat = (minLat + maxLat) / 2.0
        mapCenterLng = (minLng + maxLng) / 2.0
        // Floors cover a canvas not yet measured. IntSize.Zero gives 480 by 320 pixels.
        val wPx = mapCanvasSize.width.coerceAtLeast(480)
        val hPx = mapCanvasSize.height.coerceAtLeast(320)
        val tilePx = with(density) { MAP_TILE_SIZE.dp.toPx() }.toDouble()
        var z = 15f
        // Zoom levels are tested from 16 down to 5, and the first span that fits wins, so the
        // closest view is chosen. At 480 px width the span may be at most 316.8 px. If no level
        // fits, z keeps 15.
        for (test in 16 downTo 5) {
            val x1 = Wgs84ToGcj02Util.lonToWorldPx(minLng, test, tilePx)
            val x2 = Wgs84ToGcj02Util.lonToWorldPx(maxLng, test, tilePx)
            val y1 = Wgs84ToGcj02Util.latToWorldPx(maxLat, test, tilePx)
            val y2 = Wgs84ToGcj02Util.latToWorldPx(minLat, test, tilePx)
            if (x2 - x1 <= wPx * 0.66 && y2 - y1 <= hPx * 0.6) {
                z = test.toFloat()
                break
            }
        }
        // Zoom is always a whole level here, unlike MAP_HOME_ZOOM.
        mapZoom = z
    }
}
