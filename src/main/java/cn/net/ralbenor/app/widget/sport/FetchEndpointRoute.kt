/*
 * Makes one blocking HTTP GET per call and parses the OSRM JSON reply into a
 * FreeWalkingRouteResult with the distance in metres and GCJ-02 points. Every early exit and
 * exception yields null, and finally always disconnects.
 */
package cn.net.ralbenor.app.widget.sport

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * 请求单个 OSRM 端点，把 WGS-84 路径坐标转为 GCJ-02；坐标不足两点时退化为起终点直线。
 * 出错或响应无效时返回 null。
 */
internal fun fetchEndpointRoute(
    urlStr: String,
    curGcjLat: Double,
    curGcjLng: Double,
    targetGcjLat: Double,
    targetGcjLng: Double
): FreeWalkingRouteResult? {
    var conn: HttpURLConnection? = null
    return try {
        conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Both limits are 2200 ms, below the caller's 2400 ms budget, because coroutine
            // cancellation does not interrupt this blocking IO.
            connectTimeout = 2200
            readTimeout = 2200
            setRequestProperty("User-Agent", "ExampleAndroidApp/5.98 (https://www.app.example)")
            setRequestProperty("Accept", "application/json")
        }
        if (conn.responseCode != 200) return null
        val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
        val root = JSONObject(body)
        // OSRM reports success as code "Ok", compared here case-insensitively.
        if (!root.optString("code").equals("Ok", true)) return null
        val routes = root.optJSONArray("routes") ?: return null
        val firstRoute = routes.optJSONObject(0) ?: return null
        // A missing distance defaults to -1 and is rejected, while 0 is accepted.
        val distM = firstRoute.optDouble("distance", -1.0).toFloat()
        if (distM < 0f) return null
        val coords = firstRoute.optJSONObject("geometry")?.optJSONArray("coordinates")
        val pts = mutableListOf<Wgs84ToGcj02Util.GcjPoint>()
        if (coords != null) {
            for (i in 0 until coords.length()) {
                // GeoJSON pairs are [lon, lat]. Entries that are not arrays or have fewer than two
                // values are skipped.
                val pair = coords.optJSONArray(i) ?: continue
                if (pair.length() < 2) continue
                val lon = pair.optDouble(0)
                val lat = pair.optDouble(1)
                pts.add(Wgs84ToGcj02Util.wgs84ToGcj02(lat, lon))
            }
        }
        // With, say, one valid coordinate, the list is replaced by the original GCJ start and
        // target, a straight line that keeps the reported distance.
        if (pts.size < 2) {
            pts.clear()
            pts.add(Wgs84ToGcj02Util.GcjPoint(curGcjLat, curGcjLng))
            pts.add(Wgs84ToGcj02Util.GcjPoint(targetGcjLat, targetGcjLng))
        }
        FreeWalkingRouteResult(distM, pts)
    } catch (e: Exception) {
        null
    } finally {
        conn?.disconnect()
    }
}
