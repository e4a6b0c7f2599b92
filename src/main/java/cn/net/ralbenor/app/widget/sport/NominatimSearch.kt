/*
 * Searches Nominatim for a keyword, optionally prefixed with a city hint, and maps up to eight
 * hits into AmapPoiTip entries. Each entry's coordinates are converted from WGS-84 to GCJ-02. Both
 * a failed request and an empty reply yield an empty list.
 */
package cn.net.ralbenor.app.widget.sport

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

/**
 * OSM Nominatim 关键词搜索（短超时）。
 * 返回 GCJ-02 坐标（从 WGS-84 转换）。
 */
suspend fun nominatimSearch(
    cityHint: String,
    kw: String
): List<AmapPoiTip> {
    var conn: HttpURLConnection? = null
    return try {
        // The hint is prepended only if the keyword lacks it. For example, hint "Fuzhou" with kw
        // "West Lake" gives "Fuzhou West Lake", while kw "Fuzhou West Lake" is sent unchanged.
        val q = if (cityHint.isNotBlank() && !kw.contains(cityHint)) "$cityHint $kw" else kw
        val enc = URLEncoder.encode(q, "UTF-8")
        val apiUrl = "https://nominatim.openstreetmap.org/search" +
                "?format=jsonv2&q=$enc&accept-language=zh-CN&addressdetails=1&limit=8"
        conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 2_000
            readTimeout = 2_000
            setRequestProperty("User-Agent",
                "ExampleSportApp/5.98 (https://www.sport-app.example)")
            setRequestProperty("Accept", "application/json")
        }
        if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); return emptyList() }
        val json = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
            .use { it.readText() }
        val arr = JSONArray(json)
        val result = mutableListOf<AmapPoiTip>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // Nominatim returns lat and lon as strings, so they are read as text and parsed.
            // Entries whose coordinates do not parse are skipped.
            val wgsLat = obj.optString("lat", "").toDoubleOrNull() ?: continue
            val wgsLng = obj.optString("lon", "").toDoubleOrNull() ?: continue
            val gcj = Wgs84ToGcj02Util.wgs84ToGcj02(wgsLat, wgsLng)
            val dispName = obj.optString("display_name", "")
            // When name is blank, the first comma segment of display_name is used instead, and
            // entries still blank are dropped.
            val name = obj.optString("name", "").ifBlank { dispName.split(',').firstOrNull()?.trim() ?: "" }
            if (name.isBlank()) continue
            val addrObj = obj.optJSONObject("address")
            // City, county and suburb are concatenated without a separator, skipping blanks, so
            // city "A" with suburb "B" gives "AB".
            val district = listOfNotNull(
                addrObj?.optString("city", "")?.ifBlank { null },
                addrObj?.optString("county", "")?.ifBlank { null },
                addrObj?.optString("suburb", "")?.ifBlank { null }
            ).joinToString("")
            val road = addrObj?.optString("road", "")?.ifBlank { null }
            val neighbourhood = addrObj?.optString("neighbourhood", "")?.ifBlank { null }
            // Road and neighbourhood are joined with a space. When both are missing, the first 36
            // characters of display_name are used.
            val address = listOfNotNull(road, neighbourhood).joinToString(" ").ifBlank { dispName.take(36) }
            // The id is "nom_" plus place_id, or the array index when place_id is absent, for
            // example "nom_3".
            result.add(AmapPoiTip(
                "nom_${obj.optLong("place_id", i.toLong())}",
                name,
                district,
                address,
                gcj.lat,
                gcj.lng
            ))
        }
        conn.disconnect()
        result
    } catch (e: Exception) {
        conn?.disconnect()
        emptyList()
    } finally {
        conn?.disconnect()
    }
}
