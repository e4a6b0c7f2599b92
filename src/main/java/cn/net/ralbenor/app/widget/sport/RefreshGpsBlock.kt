/*
 * This suspending entry point passes every argument, in the same order, to refreshGpsNow and adds
 * no logic of its own. Because it is a suspend function, it must be called from a coroutine. Any
 * change to loading, the status tip, the current and target positions, the map centre and zoom,
 * the walk distance or the route line comes from refreshGpsNow acting on these shared holders.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private suspend fun refreshGpsBlock(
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
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
) {
    refreshGpsNow(
        appCtx,
        loading,
        statusTip,
        curLat,
        curLng,
        activeTab,
        mapCenterLat,
        mapCenterLng,
        mapZoom,
        curName,
        targetName,
        targetLat,
        targetLng,
        walkMeters,
        routePolyline,
    )
}
