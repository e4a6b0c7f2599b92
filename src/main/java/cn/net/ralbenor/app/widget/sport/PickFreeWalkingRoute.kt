/*
 * Converts the current and target GCJ-02 points to WGS-84 and asks two OSRM foot-routing endpoints
 * for a walking route between them. The whole request runs on Dispatchers.IO and is capped at 2400
 * ms. Only a non-null result has its GCJ-02 polyline cached through AmapWebApiClient. On timeout
 * or when neither endpoint gives a usable answer, it returns null and leaves the cache alone.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * OSM 步行路径：两路端点并发（见 [raceRouteEndpoints]），整体 withTimeoutOrNull 2400ms，在 Dispatchers.IO 上执行；
 * 成功时缓存 GCJ-02 折线。
 */
internal suspend fun pickFreeWalkingRoute(
    curGcjLat: Double,
    curGcjLng: Double,
    targetGcjLat: Double,
    targetGcjLng: Double,
    context: Context
): FreeWalkingRouteResult? {
    val curWgs = Wgs84ToGcj02Util.gcj02ToWgs84(curGcjLat, curGcjLng)
    val dstWgs = Wgs84ToGcj02Util.gcj02ToWgs84(targetGcjLat, targetGcjLng)
    // OSRM expects longitude before latitude in each pair. Locale.US keeps the decimal separator a
    // dot whatever the device locale is.
    val c =
        String.format(
            Locale.US,
            "%.6f,%.6f;%.6f,%.6f",
            curWgs.lng,
            curWgs.lat,
            dstWgs.lng,
            dstWgs.lat
        )
    val endpoints = listOf(
        "https://routing.openstreetmap.de/routed-foot/route/v1/foot/$c?overview=full&geometries=geojson",
        "https://router.project-osrm.org/route/v1/foot/$c?overview=full&geometries=geojson"
    )
    return withContext(Dispatchers.IO) {
        val out = withTimeoutOrNull(2400L) {
            raceRouteEndpoints(endpoints, curGcjLat, curGcjLng, targetGcjLat, targetGcjLng)
        }
        if (out != null) {
            AmapWebApiClient.saveCachedRoutePolyline(context, out.polylineGcj)
        }
        out
    }
}
