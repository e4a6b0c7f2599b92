/*
 * Suspend helper that refreshes the screen's location by writing each result into Compose state
 * passed in by the caller, then stores the same fix in the sport widget. The steps run in order:
 * location read, conversion to GCJ-02, place name, weather and altitude, then a walking route or a
 * mini map, and finally the widget update.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository

// Refreshes the current position from the phone's GPS and network location, then updates the map
// state, the walking route to the target (or the current-location mini map) and the sport widget.
private suspend fun refreshGpsNow(
    appCtx: Context?,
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
    loading.value = true
    statusTip.value = "正在获取手机实时 GPS / 网络定位…"
    // The caller must supply a non-null context, since the !! throws otherwise; a null fix ends
    // the call early with loading cleared.
    val loc = SportHardwareHelper.readBestLocation(appCtx!!, true)
    if (loc == null) {
        loading.value = false
        statusTip.value = "暂未获取到实时卫星/网络定位，也可点击「点图校准」手动指定起点"
        return
    }
    // Map, geocoding and route calls get the converted GCJ-02 point, while the weather lookup
    // below still uses the raw WGS-84 loc.
    val gcj = Wgs84ToGcj02Util.wgs84ToGcj02(loc.latitude, loc.longitude)
    curLat.doubleValue = gcj.lat
    curLng.doubleValue = gcj.lng
    activeTab.value = MapFocusTab.CURRENT
    mapCenterLat.doubleValue = gcj.lat
    mapCenterLng.doubleValue = gcj.lng
    mapZoom.floatValue = 16f

    val rev = AmapWebApiClient.reverseGeocodePlaceName(gcj.lat, gcj.lng, appCtx)
    // A blank reverse-geocode result keeps the previous curName.
    if (rev.isNotBlank()) curName.value = rev

    val weather = MinduRepository.fetchOpenMeteoWeather(appCtx, loc.latitude, loc.longitude)
    val alt = SportHardwareHelper.readCurrentAltitudeMeters(appCtx, weather.seaLevelPressureHpa, weather.elevationMeters)

    // A target at exactly (0.0, 0.0) or with a blank name counts as unset. Note that the route
    // call takes longitude before latitude.
    if (targetName.value.isNotBlank() && (targetLat.doubleValue != 0.0 || targetLng.doubleValue != 0.0)) {
        val route = AmapWebApiClient.fetchFreeWalkingRoute(appCtx, gcj.lng, gcj.lat, targetLng.doubleValue, targetLat.doubleValue)
        // On a null route, walkMeters and routePolyline keep their earlier values.
        if (route != null) {
            walkMeters.floatValue = route.distanceMeters
            routePolyline.value = route.polylineGcj
        }
    } else {
        AmapWebApiClient.cacheCurrentLocationMiniMap(appCtx, gcj.lat, gcj.lng, curName.value)
    }

    // Each field falls back to the stored value: walkMeters of 0f keeps given.walkMeters, a null
    // alt keeps heightMeters, and a blank name falls back to the stored name, then to the fixed
    // label.
    SportWidgetStore.updateStateAndRefresh(appCtx) { given ->
        given.toBuilder()
            .setCurLat(gcj.lat)
            .setCurLng(gcj.lng)
            .setCurLocName(curName.value.ifBlank { given.curLocName.ifBlank { "当前 GPS 位置" } })
            .setCurAreaName(curName.value.ifBlank { given.curAreaName.ifBlank { "当前 GPS 位置" } })
            .setWalkMeters(if (walkMeters.floatValue > 0f) walkMeters.floatValue else given.walkMeters)
            .setHeightMeters(alt ?: given.heightMeters)
            .setWeatherText(weather.weatherText.ifBlank { given.weatherText })
            .setTempText(weather.tempText.ifBlank { given.tempText })
            .setWindText(weather.windText.ifBlank { given.windText })
            .setRainText(weather.rainText.ifBlank { given.rainText })
            .setAqiText(weather.aqiText.ifBlank { given.aqiText })
            .setLocationUpdateTime(java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.CHINA).format(java.util.Date()))
            .build()
    }
    loading.value = false
    statusTip.value = "已更新当前位置：${curName.value}"
}
