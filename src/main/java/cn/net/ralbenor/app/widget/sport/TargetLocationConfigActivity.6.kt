/*
 * Helpers for a target-location screen that read and write Compose state holders passed in by the
 * caller. A location-permission result either launches a GPS refresh or leaves a tip that the map
 * can still be used by hand. A fresh fix is folded into a widget snapshot. Points stored in GCJ-02
 * are converted to WGS-84 before being handed to an external map app. A keyword search runs a POI
 * lookup near the current position and publishes the results and a status tip.
 */
package cn.net.ralbenor.app.widget.sport

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.net.ralbenor.app.model.OpenMeteoWeatherInfo
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Copies the snapshot with the freshly located position; the altitude falls back to the
// weather elevation and then to the previous value.
internal fun refreshGpsNowSnapshot(
    gcj: Wgs84ToGcj02Util.GcjPoint,
    alt: Int?,
    weather: OpenMeteoWeatherInfo,
    curNameDelegate: MutableState<String>,
    walkMetersDelegate: MutableFloatState,
    s: SportWidgetSnapshot,
): SportWidgetSnapshot {
    val name = getCurName(curNameDelegate)
    // Example: alt null with a weather elevation of 52 gives 52; if both are null, the snapshot's
    // earlier altitude is kept.
    val altitude = alt ?: weather.elevationMeters ?: s.altitudeMeters
    return s.copy(
        updatedAtMillis = System.currentTimeMillis(),
        altitudeMeters = altitude,
        locationName = name,
        lat = gcj.lat,
        lng = gcj.lng,
        walkMeters = getWalkMeters(walkMetersDelegate),
    )
}

internal fun onLocPermissionResult(
    scope: CoroutineScope,
    appCtx: Context,
    loadingDelegate: MutableState<Boolean>,
    statusTipDelegate: MutableState<String>,
    curLatDelegate: MutableDoubleState,
    curLngDelegate: MutableDoubleState,
    activeTabDelegate: MutableState<TargetLocationTabMode>,
    mapCenterLatDelegate: MutableDoubleState,
    mapCenterLngDelegate: MutableDoubleState,
    mapZoomDelegate: MutableFloatState,
    curNameDelegate: MutableState<String>,
    targetNameDelegate: MutableState<String>,
    targetLatDelegate: MutableDoubleState,
    targetLngDelegate: MutableDoubleState,
    walkMetersDelegate: MutableFloatState,
    routePolylineDelegate: MutableState<List<cn.net.ralbenor.app.model.CoachLatLng>>,
    grantedMap: Map<String, Boolean>,
) {
    // Either a fine or a coarse grant is enough; a missing key counts as denied because null never
    // equals true.
    val ok = grantedMap[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grantedMap[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (ok) {
        // The refresh runs in the given scope, so the permission callback itself returns at once.
        scope.launch {
            refreshGpsNow(appCtx, loadingDelegate, statusTipDelegate, curLatDelegate, curLngDelegate, activeTabDelegate, mapCenterLatDelegate, mapCenterLngDelegate, mapZoomDelegate, curNameDelegate, targetNameDelegate, targetLatDelegate, targetLngDelegate, walkMetersDelegate, routePolylineDelegate)
        }
    } else {
        setStatusTip(statusTipDelegate, "未授予定位权限，您仍可直接在地图上拖动或点击选点")
    }
}

private fun openExternalGeoMap(context: Context, appCtx: Context, gcjLat: Double, gcjLng: Double, label: String) {
    // Stored points are GCJ-02, so they are converted back before building the geo URI.
    val out = Wgs84ToGcj02Util.gcj02ToWgs84(gcjLat, gcjLng)
    val safeName = label.ifBlank { "位置" }
    // Locale.US keeps a decimal point (31.230416, not 31,230416), which the URI needs. The label
    // is URI-encoded so spaces or parentheses cannot break the query.
    val geo = String.format(
        Locale.US,
        "geo:%.6f,%.6f?q=%.6f,%.6f(%s)",
        out.lat,
        out.lng,
        out.lat,
        out.lng,
        Uri.encode(safeName)
    )
    // FLAG_ACTIVITY_NEW_TASK lets the launch work even when the context is not an Activity.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(geo)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    // If no app can handle the intent, or the launch throws, the user gets a toast instead of a
    // crash.
    runCatching { context.startActivity(intent) }.onFailure {
        Toast.makeText(appCtx, "已在内置免费地图中展示：$label", Toast.LENGTH_SHORT).show()
    }
}

private fun triggerFreeSearch(
    focusManager: FocusManager,
    scope: CoroutineScope,
    keywordDelegate: MutableState<String>,
    statusTipDelegate: MutableState<String>,
    appCtx: Context,
    loadingDelegate: MutableState<Boolean>,
    curLatDelegate: MutableDoubleState,
    curLngDelegate: MutableDoubleState,
    searchResultsDelegate: MutableState<List<AmapPoiTip>>,
) {
    // Whitespace-only input counts as empty, and the trimmed text is what gets searched.
    val q = getKeyword(keywordDelegate).trim()
    if (q.isEmpty()) {
        setStatusTip(statusTipDelegate, "请输入要搜索的地点、公园或路名")
        return
    }
    focusManager.clearFocus()
    scope.launch {
        setLoading(loadingDelegate, true)
        setStatusTip(statusTipDelegate, "正在免费检索“$q”…")
        val res = AmapWebApiClient.searchPoiTips(
            query = q,
            lat = getCurLat(curLatDelegate), lng = getCurLng(curLngDelegate),
            appCtx = appCtx
        )
        // Loading is cleared before the result is checked, so it resets on both success and
        // failure.
        setLoading(loadingDelegate, false)
        res.onSuccess { list ->
            setSearchResults(searchResultsDelegate, list)
            // An empty list still replaces any earlier results.
            setStatusTip(statusTipDelegate, if (list.isEmpty()) "未找到同名地点，可直接拖动缩放下方地图点击选点" else "找到 ${list.size} 个地点，点击即可在地图上定位")
        }
        // On failure, earlier results stay in place and only the tip changes.
        res.onFailure {
            setStatusTip(statusTipDelegate, "网络波动，可直接拖动下方地图点击选点")
        }
    }
}
