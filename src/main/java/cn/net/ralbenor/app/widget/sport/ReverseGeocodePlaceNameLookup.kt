/*
 * Turns a GCJ-02 coordinate into a readable place name by trying sources in order and returning
 * the first non-blank result. A built-in landmark list is checked first using GCJ-02 distances.
 * Only after that is the point converted to WGS-84, which both the system Geocoder and the
 * Nominatim reverse request receive. The Nominatim reply is built into a label from its name and
 * address fields. A non-200 status, a blank label or any exception falls back to the offline area
 * label for the original GCJ-02 point.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import android.location.Geocoder
import android.location.Location
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * 将 GCJ-02 坐标转换为可读地名（多级回退）：
 *
 * 1. 内置福建地标本地匹配（420m 内直接返回）
 * 2. Android 系统 Geocoder（1.8 秒超时）
 * 3. Nominatim OSM（WGS-84 坐标）
 * 4. [AmapWebApiClient.resolveOfflineAreaLabel]
 */
suspend fun reverseGeocodePlaceNameLookup(
    gcjLat: Double, gcjLng: Double, context: Context?
): String {
    // ① 内置福建地标本地匹配
    var nearestLandmark: AmapPoiTip? = null
    // Starting at Float.MAX_VALUE makes the first landmark the initial candidate, and the strict
    // comparison keeps the earlier landmark on ties. dist is reused as the output buffer that
    // Location.distanceBetween fills with metres at index 0.
    var bestDist = Float.MAX_VALUE
    val dist = FloatArray(1)
    for (lm in AmapWebApiClient.BUILTIN_FUJIAN_LANDMARKS) {
        Location.distanceBetween(gcjLat, gcjLng, lm.gcjLat, lm.gcjLng, dist)
        if (dist[0] < bestDist) { bestDist = dist[0]; nearestLandmark = lm }
    }
    // Only a landmark within 420 m is accepted, so a nearest landmark at 430 m falls through to
    // the other lookups.
    if (nearestLandmark != null && bestDist <= 420f) return nearestLandmark.name

    // Landmarks are compared in GCJ-02, but Geocoder and Nominatim take WGS-84, so conversion is
    // done only after the local match fails.
    val wgs = Wgs84ToGcj02Util.gcj02ToWgs84(gcjLat, gcjLng)

    // ② Android 系统 Geocoder（首选）
    if (context != null && Geocoder.isPresent()) {
        // A lookup that does not finish within 1.8 s yields null, and a null or blank result moves
        // on to Nominatim.
        val sysLabel = withTimeoutOrNull(1_800L) { reverseGeocodeSysLabel(context, wgs) }
        if (!sysLabel.isNullOrBlank()) return sysLabel
    }

    // ③ Nominatim OSM
    var conn: HttpURLConnection? = null
    return try {
        // Locale.US keeps a dot decimal separator whatever the device locale, so the coordinate is
        // written as 26.074508 and not 26,074508.
        val apiUrl = "https://nominatim.openstreetmap.org/reverse" +
                "?format=jsonv2&lat=%.6f&lon=%.6f&zoom=18&accept-language=zh-CN".format(
                    Locale.US, wgs.lat, wgs.lng)
        conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 1_800
            readTimeout = 1_800
            setRequestProperty("User-Agent",
                "ExampleSportApp/5.98 (https://www.sport-app.example)")
            setRequestProperty("Accept", "application/json")
        }
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            conn.disconnect()
            return AmapWebApiClient.resolveOfflineAreaLabel(gcjLat, gcjLng)
        }
        val json = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
            .use { it.readText() }
        val root = JSONObject(json)
        val directName = root.optString("name", "").trim()
        val addr = root.optJSONObject("address")
        // The suburb falls back to the county when the suburb is blank or absent.
        val suburb = (addr?.optString("suburb", "") ?: "")
            .ifBlank { addr?.optString("county", "") ?: "" }
        val road = addr?.optString("road", "") ?: ""
        // The POI name is the first non-blank value among name, amenity, leisure, tourism and
        // neighbourhood, with both capitalisations of neighbourhood tried.
        val poi = directName.ifBlank {
            addr?.optString("amenity", "") ?: ""
        }.ifBlank { addr?.optString("leisure", "") ?: "" }
            .ifBlank { addr?.optString("tourism", "") ?: "" }
            .ifBlank { addr?.optString("Neighbourhood", "") ?: "" }
            .ifBlank { addr?.optString("neighbourhood", "") ?: "" }
        // With poi "X Park" and road "Y Rd" the label is "X Park(Y Rd)". With only poi and suburb
        // "Z" it is "Z·X Park", unless the poi already starts with "Z". With only a road it is
        // suburb+road. Otherwise it is the first comma segment of display_name.
        val label = when {
            poi.isNotBlank() && road.isNotBlank() && poi != road -> "$poi($road)"
            poi.isNotBlank() -> if (suburb.isNotBlank() && !poi.startsWith(suburb))
                "$suburb·$poi" else poi
            road.isNotBlank() -> if (suburb.isNotBlank()) "$suburb$road" else road
            else -> root.optString("display_name", "").split(',').firstOrNull()?.trim() ?: ""
        }
        if (label.isBlank()) {
            conn.disconnect()
            return AmapWebApiClient.resolveOfflineAreaLabel(gcjLat, gcjLng)
        }
        conn.disconnect()
        label
    } catch (e: Exception) {
        conn?.disconnect()
        AmapWebApiClient.resolveOfflineAreaLabel(gcjLat, gcjLng)
    } finally {
        conn?.disconnect()
    }
}
