/*
 * Fetches place suggestions for a keyword from two services at once and appends them to a list the
 * caller owns. Nominatim runs in one async job. A second job asks Photon for results near the
 * given GCJ-02 point, turns each GeoJSON feature into a tip and converts its coordinates back to
 * GCJ-02. Both jobs start before either is awaited, so the two requests overlap. The Photon job
 * turns a non-200 reply or any exception into an empty list.
 */
package cn.net.ralbenor.app.widget.sport

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.json.JSONObject

/**
 * 合并策略：
 * - Nominatim + Photon 并发查询。
 * - 结果按 Nominatim、Photon 的顺序追加到 [combined]。
 * - 单个来源失败时该来源无结果。
 */
suspend fun searchCombinedTips(
    combined: ArrayList<AmapPoiTip>,
    cityHint: String,
    kw: String,
    nearGcjLat: Double,
    nearGcjLng: Double,
): Boolean = coroutineScope {
    val nomJob = async { nominatimSearch(cityHint, kw) }
    val phoJob = async {
        // Declared outside the try so that finally can disconnect it even when the read or the
        // JSON parse throws.
        var pConn: HttpURLConnection? = null
        try {
            // Photon 使用 WGS84 坐标，请求前后分别与 GCJ-02 互转
            val nearWgs = Wgs84ToGcj02Util.gcj02ToWgs84(nearGcjLat, nearGcjLng)
            val pEnc = URLEncoder.encode(kw, "UTF-8")
            // Locale.US keeps a dot as the decimal separator whatever the device locale is, and
            // each coordinate gets five decimals.
            val pUrl = String.format(
                Locale.US,
                "https://photon.komoot.io/api/?q=%s&lat=%.5f&lon=%.5f&limit=8",
                pEnc,
                nearWgs.lat,
                nearWgs.lng,
            )
            pConn = (URL(pUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Both timeouts are in milliseconds, so a slow connect or read throws after about
                // two seconds and the catch returns no Photon tips.
                connectTimeout = 2000
                readTimeout = 2000
                setRequestProperty(
                    "User-Agent",
                    "ExampleAndroidApp/5.98 (https://www.app.example)",
                )
                setRequestProperty("Accept", "application/json")
            }
            if (pConn.responseCode != 200) {
                emptyList<AmapPoiTip>()
            } else {
                val body = pConn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(body)
                val arr = root.optJSONArray("features")
                val out = mutableListOf<AmapPoiTip>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val f = arr.optJSONObject(i) ?: continue
                        val geom = f.optJSONObject("geometry") ?: continue
                        val coords = geom.optJSONArray("coordinates") ?: continue
                        if (coords.length() < 2) continue
                        // GeoJSON stores longitude first and latitude second.
                        val lon = coords.optDouble(0, Double.NaN)
                        val lat = coords.optDouble(1, Double.NaN)
                        if (lat.isNaN() || lon.isNaN()) continue
                        val props = f.optJSONObject("properties")
                        val name = props?.optString("name", "")?.trim().orEmpty()
                        if (name.isEmpty()) continue
                        val gcj = Wgs84ToGcj02Util.wgs84ToGcj02(lat, lon)
                        val district = listOfNotNull(
                            props?.optString("city", "")?.takeIf { it.isNotBlank() },
                            props?.optString("district", "")?.takeIf { it.isNotBlank() },
                        ).joinToString("")
                        out.add(
                            AmapPoiTip(
                                id = "pho_$i",
                                name = name,
                                district = district,
                                address = props?.optString("street", "") ?: "",
                                gcjLat = gcj.lat,
                                gcjLng = gcj.lng,
                            ),
                        )
                    }
                }
                out.toList()
            }
        } catch (e: Exception) {
            emptyList<AmapPoiTip>()
        } finally {
            pConn?.disconnect()
        }
    }
    // Awaiting in this order puts Nominatim tips before Photon tips. The function returns the
    // result of the last addAll, which is true only when Photon added at least one tip.
    combined.addAll(nomJob.await())
    combined.addAll(phoJob.await())
}
