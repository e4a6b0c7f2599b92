/*
 * Asks the public OSRM foot-routing service for the walking distance between the points in a
 * coordinate string and returns the first route's distance in meters. It returns null on a non-200
 * response, a network or JSON error, or a missing route.
 */
package cn.net.ralbenor.app.widget.sport

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONObject

/** 公网 OSRM 步行距离（米）；[coordPair] 形如 `lng1,lat1;lng2,lat2` */
suspend fun fetchWalkingDistanceMeters(coordPair: String): Float? {
    var conn: HttpURLConnection? = null
    return try {
        val url =
            "https://routing.openstreetmap.de/routed-foot/route/v1/foot/$coordPair?overview=false"
        conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 2200
            readTimeout = 2200
            setRequestProperty(
                "User-Agent",
                "SampleAndroidApp/5.98 (https://www.sample.example)",
            )
        }
        // This early return still runs the finally block, which disconnects.
        if (conn.responseCode != 200) return null
        val raw = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use {
            it.readText()
        }
        // The -1 default makes a missing distance field fail takeIf, so the result becomes null
        // rather than a negative length.
        JSONObject(raw).optJSONArray("routes")?.optJSONObject(0)?.optDouble("distance", -1.0)
            ?.toFloat()?.takeIf { it >= 0f }
    } catch (_: Exception) {
        null
    } finally {
        conn?.disconnect()
    }
}
