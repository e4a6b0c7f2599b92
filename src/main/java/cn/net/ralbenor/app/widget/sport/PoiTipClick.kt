/*
 * Handles a tap on one entry of the search results by clearing the result list and sending the
 * tip's coordinates to one of two helpers. The helper is chosen by the calibrate-mode flag:
 * calibrateCurrentPoint when it is set, pickTargetPoint otherwise. The class captures the tip
 * together with the shared screen state holders, the coroutine scope and the route job holder, and
 * forwards them to whichever helper runs. Because it is a function object, an instance can be
 * passed wherever a no-argument callback is expected.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class PoiTipClick(
    private val tip: AmapPoiTip,
    private val searchResults: MutableState<List<AmapPoiTip>>,
    private val calibrateCurrentMode: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val curLat: MutableDoubleState,
    private val curLng: MutableDoubleState,
    private val activeTab: MutableState<MapFocusTab>,
    private val mapCenterLat: MutableDoubleState,
    private val mapCenterLng: MutableDoubleState,
    private val curName: MutableState<String>,
    private val appCtx: Context,
    private val statusTip: MutableState<String>,
    private val targetName: MutableState<String>,
    private val targetLat: MutableDoubleState,
    private val targetLng: MutableDoubleState,
    private val routeJob: MutableState<Job?>,
    private val loading: MutableState<Boolean>,
    private val walkMeters: MutableFloatState,
    private val routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    private val mapZoom: MutableFloatState,
    private val targetAddress: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The results are cleared before the branch, so the list is already empty when either
        // helper runs.
        searchResults.value = emptyList()
        // The flag is read when the callback is invoked, not when it is built, so a mode switch
        // made after construction still takes effect.
        if (calibrateCurrentMode.value) {
            calibrateCurrentPoint(
                scope = scope,
                curLat = curLat,
                curLng = curLng,
                calibrateCurrentMode = calibrateCurrentMode,
                activeTab = activeTab,
                mapCenterLat = mapCenterLat,
                mapCenterLng = mapCenterLng,
                curName = curName,
                appCtx = appCtx,
                statusTip = statusTip,
                targetName = targetName,
                targetLat = targetLat,
                targetLng = targetLng,
                routeJob = routeJob,
                loading = loading,
                walkMeters = walkMeters,
                routePolyline = routePolyline,
                gLat = tip.gcjLat,
                gLng = tip.gcjLng
            )
        } else {
            // Trimming drops the joining space when one part is empty, so an empty district with
            // address "12 Main St" gives "12 Main St", and two empty parts give an empty string.
            val addrParts = "${tip.district} ${tip.address}".trim()
            // Unlike the calibrate branch, this call also passes mapZoom, targetAddress, the tip
            // name and applyFlowMode set to true.
            pickTargetPoint(
                scope = scope,
                targetLat = targetLat,
                targetLng = targetLng,
                activeTab = activeTab,
                calibrateCurrentMode = calibrateCurrentMode,
                mapCenterLat = mapCenterLat,
                mapCenterLng = mapCenterLng,
                mapZoom = mapZoom,
                targetName = targetName,
                targetAddress = targetAddress,
                curLat = curLat,
                curLng = curLng,
                routeJob = routeJob,
                appCtx = appCtx,
                loading = loading,
                walkMeters = walkMeters,
                routePolyline = routePolyline,
                statusTip = statusTip,
                lat = tip.gcjLat,
                lng = tip.gcjLng,
                opName = tip.name,
                addr = addrParts,
                applyFlowMode = true
            )
        }
    }
}
