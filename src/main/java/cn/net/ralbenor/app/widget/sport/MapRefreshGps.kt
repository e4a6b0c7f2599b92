/*
 * Forwards a GPS refresh to refreshGpsNow, passing every map screen state holder through
 * unchanged: loading flag, status text, current and target positions and names, map center and
 * zoom, active tab, walking distance and route points. Because these are mutable state holders
 * rather than plain values, anything refreshGpsNow writes into them is seen by all readers of the
 * same holders.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private suspend fun refreshGps(
    appCtx: Context,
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
    // Named arguments keep the many same-typed state parameters from being swapped by position.
    refreshGpsNow(
        appCtx = appCtx,
        loading = loading,
        statusTip = statusTip,
        curLat = curLat,
        curLng = curLng,
        activeTab = activeTab,
        mapCenterLat = mapCenterLat,
        mapCenterLng = mapCenterLng,
        mapZoom = mapZoom,
        curName = curName,
        targetName = targetName,
        targetLat = targetLat,
        targetLng = targetLng,
        walkMeters = walkMeters,
        routePolyline = routePolyline
    )
}
