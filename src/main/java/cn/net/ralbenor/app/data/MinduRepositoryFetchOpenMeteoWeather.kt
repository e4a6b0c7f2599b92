/*
 * Fetches current weather for a coordinate by trying three sources in order and stopping at the
 * first that succeeds: the Open-Meteo forecast API, then two domestic endpoints keyed by the
 * nearest Chinese city station, then the cached record. Each attempt runs inside a `run` block
 * that yields null on a non-200 status, missing fields or any exception, so control falls through
 * to the next source. Every successful network result is written back through `saveCachedWeather`
 * before it is returned. Fields a source lacks (pressure, elevation) are filled from that cache or
 * from station and regional estimates.
 */
package cn.net.ralbenor.app.data

import android.content.Context

import cn.net.ralbenor.app.model.OpenMeteoWeatherInfo

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * Always returns a value and never throws, because every network stage catches `Exception` and the
 * last step needs no network.
 */
private suspend fun fetchOpenMeteoWeatherData(
    latitude: Double,
    longitude: Double,
    context: Context
): OpenMeteoWeatherInfo {
    // 优先尝试 Open-Meteo 接口。
    var openMeteoConn: HttpURLConnection? = null
    val openMeteoResult: OpenMeteoWeatherInfo? = run {
        try {
            val tsNow = System.currentTimeMillis()
            // The `_t` timestamp query parameter, together with `useCaches = false` and the
            // no-cache header, keeps each request from being answered by a stored copy.
            val url = URL(
                "https://api.open-meteo.com/v1/forecast?latitude=$latitude&longitude=$longitude&current=temperature_2m,weather_code,pressure_msl&timezone=Asia%2FShanghai&_t=$tsNow"
            )
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                useCaches = false
                connectTimeout = 3200
                readTimeout = 3500
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("User-Agent", "RalbeNorAndroidApp/6.17")
            }.also { openMeteoConn = it }
            if (openMeteoConn!!.responseCode != 200) return@run null
            // `HttpURLConnection.date` is 0 when the server sends no Date header, which the
            // threshold check below treats as missing.
            val headerDateMillis = openMeteoConn!!.date
            val body = BufferedReader(InputStreamReader(openMeteoConn!!.inputStream, Charsets.UTF_8)).use { it.readText() }
            val root = JSONObject(body)
            val tzId = root.optString("timezone", "Asia/Shanghai").ifBlank { "Asia/Shanghai" }
            val rawElev = root.optDouble("elevation", Double.NaN)
            // A NaN or infinite elevation is replaced by a separate point lookup. A finite one is
            // rounded and clamped, so 9500.4 becomes 9000 and -350 becomes -200.
            val apiElevationMeters = if (rawElev.isNaN() || rawElev.isInfinite()) {
                MinduRepository.fetchOpenMeteoPointElevation(latitude, longitude)
            } else {
                rawElev.roundToInt().coerceIn(-200, 9000)
            }
            val currentObj = root.optJSONObject("current") ?: return@run null
            // Without a temperature the whole response is rejected, while the other current fields
            // fall back to fixed defaults.
            if (!currentObj.has("temperature_2m")) return@run null
            val tempC = currentObj.optDouble("temperature_2m", 23.0).roundToInt()
            val wmoCode = currentObj.optInt("weather_code", 2)
            val pressureRaw = currentObj.optDouble("pressure_msl", 1013.25).toFloat()
            // Pressures outside 850–1100 hPa are replaced by 1013.25. For example, a reading of
            // 780 becomes 1013.25.
            val pressureMsl = if (pressureRaw in 850f..1100f) pressureRaw else 1013.25f
            val isoTime = currentObj.optString("time", "")
            // Only the first 16 characters (date, 'T', hours and minutes) are parsed, so any
            // trailing seconds are dropped. The text is read in the response's own time zone.
            val parsedApiMillis = if (isoTime.length >= 16) {
                runCatching {
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone(tzId) }
                        .parse(isoTime.substring(0, 16))
                        ?.time
                }.getOrNull()
            } else {
                null
            }
            // 优先采用响应头时间，其次是接口返回的时间，都无效时用本机时间。
            val resolvedMillis = when {
                // Timestamps at or below this threshold count as invalid, so an absent header (0)
                // moves on to the API time and then to the device clock.
                headerDateMillis > 1_700_000_000_000L -> headerDateMillis
                parsedApiMillis != null && parsedApiMillis > 1_700_000_000_000L -> parsedApiMillis
                else -> System.currentTimeMillis()
            }
            val status = MinduRepository.mapWmoWeatherCode(wmoCode)
            // The elevation chain is the API or point lookup, then the cached value, then the
            // regional estimate.
            val finalElev = apiElevationMeters
                ?: MinduRepository.loadCachedWeather(context).elevationMeters
                ?: MinduRepository.estimateRegionalElevationMeters(latitude, longitude)
            OpenMeteoWeatherInfo(
                temperatureC = tempC,
                weatherCode = wmoCode,
                weatherStatus = status,
                seaLevelPressureHpa = pressureMsl,
                elevationMeters = finalElev,
                timeZoneId = tzId,
                currentTimeIso = isoTime,
                startupSyncTimeMillis = resolvedMillis,
                savedAtMillis = System.currentTimeMillis()
            ).also { MinduRepository.saveCachedWeather(context, it) }
        } catch (_: Exception) {
            null
        } finally {
            // Disconnecting in `finally` releases the connection on the success, early-return and
            // exception paths alike.
            openMeteoConn?.disconnect()
            openMeteoConn = null
        }
    }
    if (openMeteoResult != null) return openMeteoResult

    // Open-Meteo 不可用时，按最近的国内城市站点依次尝试国内天气接口。
    val chinaStation = MinduRepository.resolveNearestChinaWeatherStation(latitude, longitude)
    // The cache is read once here and supplies pressure and elevation to both domestic sources and
    // to the final fallback.
    val cachedForFallback = MinduRepository.loadCachedWeather(context)
    // A cached elevation takes precedence over the station's base elevation.
    val stationFallbackElev = cachedForFallback.elevationMeters ?: chinaStation.baseElevationMeters

    var cnConn: HttpURLConnection? = null
    // The first domestic source provides only temperature and a condition label, so pressure comes
    // from the cache and the time zone is fixed.
    val chinaItboyResult: OpenMeteoWeatherInfo? = run {
        try {
            (URL("http://t.weather.itboy.net/api/weather/city/${chinaStation.cityCode}")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                useCaches = false
                connectTimeout = 2600
                readTimeout = 2800
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) RalbeNor/6.17")
            }.also { cnConn = it }
            if (cnConn!!.responseCode != 200) return@run null
            val hdrMillis = cnConn!!.date
            val body = BufferedReader(InputStreamReader(cnConn!!.inputStream, Charsets.UTF_8)).use { it.readText() }
            val dataObj = JSONObject(body).optJSONObject("data") ?: return@run null
            // The temperature arrives as text. Blank or non-numeric text rejects this source, and
            // "21.6" becomes 22.
            val tempC = dataObj.optString("wendu", "").trim().toDoubleOrNull()?.roundToInt() ?: return@run null
            // The condition comes from the first forecast entry. When it is missing or blank, a
            // fixed default label is used.
            val todayType = dataObj.optJSONArray("forecast")?.optJSONObject(0)?.optString("type", "")?.trim()
                .orEmpty().ifBlank { "多云" }
            val wmoCode = MinduRepository.mapChineseConditionToWmoCode(todayType)
            // Labels are cut to at most four characters, so a six-character label keeps only its
            // first four.
            val status = todayType.take(4)
            OpenMeteoWeatherInfo(
                temperatureC = tempC,
                weatherCode = wmoCode,
                weatherStatus = status,
                seaLevelPressureHpa = cachedForFallback.seaLevelPressureHpa,
                elevationMeters = stationFallbackElev,
                timeZoneId = "Asia/Shanghai",
                currentTimeIso = "",
                startupSyncTimeMillis = if (hdrMillis > 1_700_000_000_000L) hdrMillis else System.currentTimeMillis(),
                savedAtMillis = System.currentTimeMillis()
            ).also { MinduRepository.saveCachedWeather(context, it) }
        } catch (_: Exception) {
            null
        } finally {
            cnConn?.disconnect()
            cnConn = null
        }
    }
    if (chinaItboyResult != null) return chinaItboyResult

    var backupConn: HttpURLConnection? = null
    // The second domestic source is tried only when the first returns null. It follows the same
    // shape and reads the first element of `value`.
    val chinaMeizuResult: OpenMeteoWeatherInfo? = run {
        try {
            (URL("http://aider.meizu.com/app/weather/listWeather?cityIds=${chinaStation.cityCode}")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                useCaches = false
                connectTimeout = 2600
                readTimeout = 2800
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) RalbeNor/6.17")
            }.also { backupConn = it }
            if (backupConn!!.responseCode != 200) return@run null
            val hdrMillis = backupConn!!.date
            val body = BufferedReader(InputStreamReader(backupConn!!.inputStream, Charsets.UTF_8)).use { it.readText() }
            // A missing array, element or `realtime` object rejects this source.
            val realtime = JSONObject(body).optJSONArray("value")?.optJSONObject(0)?.optJSONObject("realtime")
                ?: return@run null
            val tempC = realtime.optString("temp", "").trim().toDoubleOrNull()?.roundToInt() ?: return@run null
            val weatherTxt = realtime.optString("weather", "").trim().ifBlank { "多云" }
            val wmoCode = MinduRepository.mapChineseConditionToWmoCode(weatherTxt)
            OpenMeteoWeatherInfo(
                temperatureC = tempC,
                weatherCode = wmoCode,
                weatherStatus = weatherTxt.take(4),
                seaLevelPressureHpa = cachedForFallback.seaLevelPressureHpa,
                elevationMeters = stationFallbackElev,
                timeZoneId = "Asia/Shanghai",
                currentTimeIso = "",
                startupSyncTimeMillis = if (hdrMillis > 1_700_000_000_000L) hdrMillis else System.currentTimeMillis(),
                savedAtMillis = System.currentTimeMillis()
            ).also { MinduRepository.saveCachedWeather(context, it) }
        } catch (_: Exception) {
            null
        } finally {
            backupConn?.disconnect()
            backupConn = null
        }
    }
    if (chinaMeizuResult != null) return chinaMeizuResult

    // When every network source fails, the cached record is returned without being saved again.
    // Its elevation is filled from `stationFallbackElev` only when it is null.
    return cachedForFallback.let {
        if (it.elevationMeters == null) it.copy(elevationMeters = stationFallbackElev) else it
    }
}
