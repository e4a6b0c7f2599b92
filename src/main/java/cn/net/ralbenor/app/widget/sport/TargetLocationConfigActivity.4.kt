/*
 * Three private helpers drive a map dialog by writing into Compose state holders that the caller
 * owns and passes in. pickTargetPoint and calibrateCurrentPoint set either the target or the
 * current coordinates, switch the focused tab, leave calibration mode and start a reverse-geocode
 * coroutine to label the point. Each then calls recalculateWalkingRoute, which fills in the
 * distance, polyline and status text. Only one route request runs at a time because each one is
 * stored in routeJob. Callers must pass the same holders on every call, or cancelling the earlier
 * route job has no effect.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Helpers of the free map dialog: walking-route recalculation, target picking and
// current-position calibration.
private fun recalculateWalkingRoute(
    scope: CoroutineScope,
    routeJob: MutableState<Job?>,
    appCtx: Context,
    loading: MutableState<Boolean>,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    statusTip: MutableState<String>,
    cLat: Double,
    cLng: Double,
    tLat: Double,
    tLng: Double,
) {
    // The pending request is cancelled before a new one is stored, so a slow earlier response
    // cannot overwrite the route for a newer pair of points.
    routeJob.value?.cancel()
    routeJob.value = scope.launch {
        loading.value = true
        // The client takes longitude before latitude, unlike the parameter order of this function.
        val res = AmapWebApiClient.fetchFreeWalkingRoute(appCtx, cLng, cLat, tLng, tLat)
        if (res != null) {
            walkMeters.value = res.distanceMeters
            routePolyline.value = res.polylineGcj
            statusTip.value = "已规划步行路线：约 ${SportCalculator.formatRemainDistance(res.distanceMeters)}"
        } else {
            // No route from the service: draw a straight line and show an estimated distance
            val fb = SportCalculator.computeStraightLineFallbackMeters(cLat, cLng, tLat, tLng)
            // A value of -1 marks the walking distance as not computed, and the estimate fb
            // appears only in the status text. Downstream readers of walkMeters must treat
            // negative values as missing.
            walkMeters.value = -1f
            // The fallback route is just the two endpoints, so the map draws a straight segment.
            routePolyline.value = listOf(
                Wgs84ToGcj02Util.GcjPoint(cLat, cLng),
                Wgs84ToGcj02Util.GcjPoint(tLat, tLng),
            )
            statusTip.value = "已按路网系数估算步行距离：约 ${SportCalculator.formatRemainDistance(fb)}"
        }
        // A cancelled job never reaches this line, but the job that replaced it has already set
        // loading to true and clears it itself.
        loading.value = false
    }
}

/**
 * When centerOnIt is false, the map center and zoom are left unchanged.
 */
private fun pickTargetPoint(
    scope: CoroutineScope,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    activeTab: MutableState<MapFocusTab>,
    calibrateCurrentMode: MutableState<Boolean>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    targetName: MutableState<String>,
    targetAddress: MutableState<String>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    routeJob: MutableState<Job?>,
    appCtx: Context,
    loading: MutableState<Boolean>,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    statusTip: MutableState<String>,
    lat: Double,
    lng: Double,
    knownName: String? = null,
    knownAddr: String = "",
    centerOnIt: Boolean = true,
) {
    targetLat.value = lat
    targetLng.value = lng
    activeTab.value = MapFocusTab.TARGET
    calibrateCurrentMode.value = false
    if (centerOnIt) {
        mapCenterLat.value = lat
        mapCenterLng.value = lng
        // Zoom is only raised, never lowered. For example, 12 becomes 15.5, while 16 stays at 16.
        if (mapZoom.value < 14.5f) mapZoom.value = 15.5f
    }
    // A non-blank known name skips reverse geocoding, and the name and address are used as given.
    if (!knownName.isNullOrBlank()) {
        targetName.value = knownName
        targetAddress.value = knownAddr
        recalculateWalkingRoute(scope, routeJob, appCtx, loading, walkMeters, routePolyline, statusTip, curLat.doubleValue, curLng.doubleValue, lat, lng)
    } else {
        targetName.value = "正在识别地点…"
        targetAddress.value = ""
        // This lookup is not stored in routeJob, so re-planning the route does not cancel it.
        scope.launch {
            val rn = AmapWebApiClient.reverseGeocodePlaceName(lat, lng, appCtx)
            targetName.value = rn
        }
        // The origin is whatever current position the state holds at the time of this call.
        recalculateWalkingRoute(scope, routeJob, appCtx, loading, walkMeters, routePolyline, statusTip, curLat.doubleValue, curLng.doubleValue, lat, lng)
    }
}

/**
 * Unlike a target pick, this always recenters the map and never changes the zoom.
 */
private fun calibrateCurrentPoint(
    scope: CoroutineScope,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    calibrateCurrentMode: MutableState<Boolean>,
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
    lat: Double,
    lng: Double,
) {
    curLat.value = lat
    curLng.value = lng
    calibrateCurrentMode.value = false
    activeTab.value = MapFocusTab.CURRENT
    mapCenterLat.value = lat
    mapCenterLng.value = lng
    curName.value = "正在识别当前位置…"
    scope.launch {
        // A blank geocode result falls back to a generic label, so the status line always names
        // something.
        val rn = AmapWebApiClient.reverseGeocodePlaceName(lat, lng, appCtx).ifBlank { "当前位置" }
        curName.value = rn
        statusTip.value = "已手动校准当前位置：${curName.value}"
    }
    // Re-plan the route only when a target has already been chosen
    if (targetName.value.isNotBlank() && (targetLat.doubleValue != 0.0 || targetLng.doubleValue != 0.0)) {
        // The new lat and lng become the route origin, paired with the existing target.
        recalculateWalkingRoute(scope, routeJob, appCtx, loading, walkMeters, routePolyline, statusTip, lat, lng, targetLat.doubleValue, targetLng.doubleValue)
    }
}
