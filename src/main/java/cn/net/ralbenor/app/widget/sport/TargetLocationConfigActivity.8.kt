/*
 * Event handlers for a map dialog where the user views their current position, picks a target and
 * searches by keyword. Each handler reads and writes Compose state holders that the caller owns
 * and passes in. The active tab, the calibration flag, the map centre and zoom, the status tip,
 * and the current and target points are all shared across the handlers. The simple handlers change
 * that state directly. Taps, locating, overview fitting, external maps and search are passed on,
 * with the state they need, to helpers such as pickTargetPoint, calibrateCurrentPoint,
 * refreshCurrentLocation, fitOverviewBounds, openExternalGeoMap and triggerFreeSearch.
 */
package cn.net.ralbenor.app.widget.sport

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Handlers of the free map dialog: tab focus, map viewport and taps, zoom,
// locating, start point calibration, external maps, clearing and keyword search.

internal fun onCloseClick(onClose: () -> Unit) {
    onClose()
}

/**
 * Switches to the current-position tab, leaves calibration mode and centres the map on the current
 * point. The zoom is only raised, never lowered: a zoom of 14 becomes 16, while 15.7 or 17 is
 * kept. The status tip then shows the current place name.
 */
internal fun focusCurrentTab(
    activeTab: MutableState<MapFocusTab>,
    calibrateCurrentMode: MutableState<Boolean>,
    curLat: MutableDoubleState,
    mapCenterLat: MutableDoubleState,
    curLng: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    curName: MutableState<String>,
    statusTip: MutableState<String>
) {
    activeTab.value = MapFocusTab.CURRENT
    calibrateCurrentMode.value = false
    mapCenterLat.doubleValue = curLat.doubleValue
    mapCenterLng.doubleValue = curLng.doubleValue
    if (mapZoom.floatValue < 15.5f) {
        mapZoom.floatValue = 16f
    }
    statusTip.value = "当前位置：" + curName.value
}

/**
 * Whether a target exists is decided by the caller. With a target, the map centres on it, and any
 * zoom below 15 is raised to 15.5, so 12 becomes 15.5 and 15.2 is kept. Without a target, the
 * viewport is left as it is and the tip asks the user to tap the map to choose one.
 */
internal fun focusTargetTab(
    hasTarget: Boolean,
    activeTab: MutableState<MapFocusTab>,
    calibrateCurrentMode: MutableState<Boolean>,
    targetLat: MutableDoubleState,
    mapCenterLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    targetName: MutableState<String>,
    statusTip: MutableState<String>
) {
    activeTab.value = MapFocusTab.TARGET
    calibrateCurrentMode.value = false
    if (hasTarget) {
        mapCenterLat.doubleValue = targetLat.doubleValue
        mapCenterLng.doubleValue = targetLng.doubleValue
        if (mapZoom.floatValue < 15f) {
            mapZoom.floatValue = 15.5f
        }
        statusTip.value = "目标位置：" + targetName.value
    } else {
        statusTip.value = "轻点下方地图任意街道/公园，即可设为目标位置"
    }
}

/**
 * Leaves calibration mode and lets fitOverviewBounds compute the viewport. It receives the canvas
 * size last stored by onMapCanvasSized and the density, along with the route and both endpoints.
 */
internal fun focusOverviewTab(
    activeTab: MutableState<MapFocusTab>,
    calibrateCurrentMode: MutableState<Boolean>,
    hasTarget: Boolean,
    density: Density,
    curLat: MutableDoubleState,
    mapCenterLat: MutableDoubleState,
    curLng: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    mapCanvasSize: MutableState<IntSize>
) {
    activeTab.value = MapFocusTab.OVERVIEW
    calibrateCurrentMode.value = false
    fitOverviewBounds(
        hasTarget, density, curLat, mapCenterLat, curLng, mapCenterLng, mapZoom,
        routePolyline, targetLat, targetLng, mapCanvasSize
    )
}

/**
 * Stores the viewport the map reports after the user pans or zooms. This lets the zoom checks in
 * the focus handlers and zoomIn/zoomOut start from what is on screen. Unlike zoomIn and zoomOut,
 * this value is not clamped here.
 */
internal fun onMapViewportChange(
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    newLat: Double,
    newLng: Double,
    newZoom: Float
) {
    mapCenterLat.doubleValue = newLat
    mapCenterLng.doubleValue = newLng
    mapZoom.floatValue = newZoom
}

internal fun onMapCanvasSized(mapCanvasSize: MutableState<IntSize>, size: IntSize) {
    mapCanvasSize.value = size
}

/**
 * Unlike focusCurrentTab, this keeps the current zoom and does not touch calibration mode.
 */
internal fun centerOnCurrent(
    activeTab: MutableState<MapFocusTab>,
    curLat: MutableDoubleState,
    mapCenterLat: MutableDoubleState,
    curLng: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    curName: MutableState<String>,
    statusTip: MutableState<String>
) {
    activeTab.value = MapFocusTab.CURRENT
    mapCenterLat.doubleValue = curLat.doubleValue
    mapCenterLng.doubleValue = curLng.doubleValue
    statusTip.value = "当前位置：" + curName.value
}

/**
 * Unlike focusTargetTab, this does not check hasTarget and does not adjust zoom or calibration
 * mode.
 */
internal fun centerOnTarget(
    activeTab: MutableState<MapFocusTab>,
    targetLat: MutableDoubleState,
    mapCenterLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    targetName: MutableState<String>,
    statusTip: MutableState<String>
) {
    activeTab.value = MapFocusTab.TARGET
    mapCenterLat.doubleValue = targetLat.doubleValue
    mapCenterLng.doubleValue = targetLng.doubleValue
    statusTip.value = "目标位置：" + targetName.value
}

// In calibration mode a tap moves the start point, otherwise it picks the target.
internal fun onMapTap(
    calibrateCurrentMode: MutableState<Boolean>,
    scope: CoroutineScope,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    activeTab: MutableState<MapFocusTab>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    curName: MutableState<String>,
    appCtx: Context,
    statusTip: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    routeJob: MutableState<Job?>,
    loading: MutableState<Boolean>,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    mapZoom: MutableFloatState,
    targetAddress: MutableState<String>,
    tappedLat: Double,
    tappedLng: Double
) {
    // Both branches get the tapped coordinates along with the target and route state. Only the
    // target branch also receives mapZoom and targetAddress.
    if (calibrateCurrentMode.value) {
        calibrateCurrentPoint(
            scope, curLat, curLng, calibrateCurrentMode, activeTab, mapCenterLat, mapCenterLng,
            curName, appCtx, statusTip, targetName, targetLat, targetLng, routeJob, loading,
            walkMeters, routePolyline, tappedLat, tappedLng
        )
    } else {
        // A tap passes recenter = false, unlike any other caller that might ask pickTargetPoint to
        // move the map.
        pickTargetPoint(
            scope, targetLat, targetLng, activeTab, calibrateCurrentMode, mapCenterLat, mapCenterLng,
            mapZoom, targetName, targetAddress, curLat, curLng, routeJob, appCtx, loading,
            walkMeters, routePolyline, statusTip, tappedLat, tappedLng,
            recenter = false
        )
    }
}

internal fun zoomIn(mapZoom: MutableFloatState) {
    // Steps one zoom level and clamps to 4..18: 17.5 + 1 = 18.5 becomes 18.
    mapZoom.floatValue = (mapZoom.floatValue + 1f).coerceIn(4f, 18f)
}

internal fun zoomOut(mapZoom: MutableFloatState) {
    // Same clamp going down: 4.3 - 1 = 3.3 becomes 4.
    mapZoom.floatValue = (mapZoom.floatValue - 1f).coerceIn(4f, 18f)
}

// Locates the user when permission is granted, otherwise asks for it.
internal fun locateCurrent(
    appCtx: Context,
    scope: CoroutineScope,
    locPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    loading: MutableState<Boolean>,
    statusTip: MutableState<String>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    activeTab: MutableState<MapFocusTab>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    curName: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>
) {
    if (SportHardwareHelper.hasForegroundLocationPermission(appCtx)) {
        // The refresh runs in a coroutine on the given scope, so the click returns at once and the
        // work ends with that scope.
        scope.launch {
            refreshCurrentLocation(
                appCtx, loading, statusTip, curLat, curLng, activeTab, mapCenterLat, mapCenterLng,
                mapZoom, curName, targetName, targetLat, targetLng, walkMeters, routePolyline
            )
        }
    } else {
        // Asks for both fine and coarse location. The result goes to the launcher's own callback;
        // this branch does not locate by itself afterwards.
        locPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }
}

internal fun toggleCalibrateMode(
    calibrateCurrentMode: MutableState<Boolean>,
    statusTip: MutableState<String>
) {
    calibrateCurrentMode.value = !calibrateCurrentMode.value
    // The tip is chosen after the flip, so it describes the mode just entered. Entering asks for a
    // tap on the map; leaving confirms the exit.
    statusTip.value = if (calibrateCurrentMode.value)
        "请点击上方地图中的精确位置作为当前起点"
    else
        "已退出起点校准模式"
}

internal fun openCurrentInExternalMap(
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    curName: MutableState<String>,
    context: Context,
    appCtx: Context
) {
    // Coordinates and name are read when clicked, so the latest located or calibrated point is
    // opened.
    openExternalGeoMap(context, appCtx, curLat.doubleValue, curLng.doubleValue, curName.value)
}

internal fun openTargetInExternalMap(
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    targetName: MutableState<String>,
    context: Context,
    appCtx: Context
) {
    // Uses the target values as they stand, without checking whether a target was set.
    openExternalGeoMap(context, appCtx, targetLat.doubleValue, targetLng.doubleValue, targetName.value)
}

internal fun clearTarget(
    targetName: MutableState<String>,
    targetAddress: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    statusTip: MutableState<String>
) {
    // Blanks the name and address, zeroes both coordinates, sets the walking distance to -1 and
    // empties the route. Nothing is saved here; the tip tells the user to press save to sync the
    // change to the desktop.
    targetName.value = ""
    targetAddress.value = ""
    targetLat.doubleValue = 0.0
    targetLng.doubleValue = 0.0
    walkMeters.floatValue = -1f
    routePolyline.value = emptyList()
    statusTip.value = "已清除目标位置，点击保存即可同步到桌面"
}

internal fun onKeywordChange(keyword: MutableState<String>, value: String) {
    // The keyword is only stored; searching waits for onKeywordSearch.
    keyword.value = value
}

internal fun KeyboardActionScope.onKeywordSearch(
    focusManager: FocusManager,
    scope: CoroutineScope,
    keyword: MutableState<String>,
    statusTip: MutableState<String>,
    appCtx: Context,
    loading: MutableState<Boolean>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    searchResults: MutableState<List<TargetSearchResult>>
) {
    // Written as a KeyboardActionScope extension so it can serve as the keyboard's action
    // callback, though the scope is not used. It passes the keyword and the current position to
    // triggerFreeSearch, which fills searchResults.
    triggerFreeSearch(focusManager, scope, keyword, statusTip, appCtx, loading, curLat, curLng, searchResults)
}
