/*
 * Gathers the home-screen widget's data: current weather from the Open-Meteo forecast service, an
 * article to show, and an article search. Each is persisted as a JSON or plain string in the one
 * shared-preferences file mindu_online_prefs. fetchOpenMeteoWeather makes a request and fills any
 * field the response lacks from loadCachedWeather. It writes the result back through
 * saveCachedWeather, and on a second failure returns the cache instead. Article picking and search
 * draw from loadCachedHomeArticles plus the built-in fallback lists and store what they chose.
 * They reuse it on later calls until a refresh or clear removes the stored key.
 */
package cn.net.ralbenor.app.data

import android.content.Context
import cn.net.ralbenor.app.model.ContentBlock
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.OpenMeteoWeatherInfo
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no instance state; every method reads or writes the preferences reached through the
 * Context it is given, so separate instances see the same data.
 */
class MinduRepository {

    companion object {
        /**
         * Candidate stations for resolveNearestChinaWeatherStation; each entry supplies lat, lng
         * and baseElevationMeters.
         */
        private val CHINA_WEATHER_STATIONS = emptyList<ChinaWeatherStation>()
    }

    /**
     * Codes without a branch, such as 1 and 2, land in the else branch and read as 多云, which
     * mapChineseConditionToWmoCode turns back into 2.
     */
    fun mapWmoWeatherCode(code: Int): String {
        return when (code) {
            0 -> "晴"
            3 -> "阴"
            45, 48 -> "雾"
            51, 53, 55, 56, 57 -> "细雨"
            61 -> "小雨"
            63 -> "中雨"
            65 -> "大雨"
            66, 67 -> "冻雨"
            71, 73, 75, 77 -> "降雪"
            80, 81, 82 -> "阵雨"
            85, 86 -> "阵雪"
            95, 96, 99 -> "雷阵雨"
            else -> "多云"
        }
    }

    /**
     * Returns a default OpenMeteoWeatherInfo when nothing is stored or the JSON cannot be parsed;
     * fields that are missing or out of range are replaced one at a time, so a partly damaged
     * entry still yields usable values.
     */
    fun loadCachedWeather(context: Context): OpenMeteoWeatherInfo {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val saved = prefs.getString("widget_open_meteo_weather_v1", null) ?: return OpenMeteoWeatherInfo()
        return try {
            val json = JSONObject(saved)

            // A stored empty zone id is treated like a missing one, because optString returns the
            // stored empty string rather than the default when the key is present.
            val timeZoneId = json.optString("timeZoneId", "Asia/Shanghai")
                .takeIf { it.isNotBlank() } ?: "Asia/Shanghai"

            // 距上次拉取不超过 90 分钟时，按已逝去的时长推进缓存的时刻，否则直接使用当前时间。
            val fetchedAt = json.optLong("fetchedAtMillis", 0L)
            val originalEpoch = json.optLong("epochMillis", System.currentTimeMillis())
            val nowMillis = System.currentTimeMillis()
            val projectedEpoch = if (fetchedAt > 0) {
                val deltaSinceFetch = nowMillis - fetchedAt
                // Example: fetched at 10:00 with epochMillis 10:00 and now 10:40, the delta is 40
                // minutes and the result is 10:40; a negative delta, from the device clock moving
                // backwards, fails the range check and falls through to nowMillis.
                if (deltaSinceFetch in 0..(90L * 60L * 1000L)) {
                    originalEpoch + (nowMillis - fetchedAt)
                } else {
                    nowMillis
                }
            } else {
                // A fetchedAt of 0 means the entry carried no fetch time, so no offset can be
                // computed.
                nowMillis
            }

            val cachedElev = if (json.has("elevationMeters") && !json.isNull("elevationMeters")) {
                // Values outside -200..9000 become null rather than being clamped, which makes
                // fetchOpenMeteoWeather look the elevation up again.
                json.optInt("elevationMeters").takeIf { it in -200..9000 }
            } else {
                null
            }

            // Pressure outside 850..1100 hPa reverts to the standard-atmosphere value 1013.25.
            OpenMeteoWeatherInfo(
                temperatureCelsius = json.optInt("temperatureCelsius", 23),
                weatherCode = json.optInt("weatherCode", 2),
                conditionText = json.optString("conditionText", "多云").takeIf { it.isNotBlank() } ?: "多云",
                seaLevelPressureHpa = json.optDouble("seaLevelPressureHpa", 1013.25).toFloat()
                    .takeIf { it in 850f..1100f } ?: 1013.25f,
                elevationMeters = cachedElev,
                timeZoneId = timeZoneId,
                apiIsoTime = json.optString("apiIsoTime", ""),
                epochMillis = projectedEpoch,
                fetchedAtMillis = fetchedAt
            )
        } catch (_: Exception) {
            // Any parse or type failure yields the all-default object instead of propagating to
            // the widget.
            OpenMeteoWeatherInfo()
        }
    }

    /**
     * Writes under the same key loadCachedWeather reads; apply() updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    internal fun saveCachedWeather(context: Context, info: OpenMeteoWeatherInfo) {
        val json = JSONObject().apply {
            put("temperatureCelsius", info.temperatureCelsius)
            put("weatherCode", info.weatherCode)
            put("conditionText", info.conditionText)
            put("seaLevelPressureHpa", info.seaLevelPressureHpa)
            // Elevation is omitted when null, so the loader's has() check restores null instead of
            // reading a default 0.
            info.elevationMeters?.let { put("elevationMeters", it) }
            put("timeZoneId", info.timeZoneId)
            put("apiIsoTime", info.apiIsoTime)
            put("epochMillis", info.epochMillis)
            put("fetchedAtMillis", info.fetchedAtMillis)
        }
        context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("widget_open_meteo_weather_v1", json.toString())
            .apply()
    }

    /**
     * At most two attempts are made: the first checked exception waits 900 ms and loops, and the
     * second returns the cached weather. RuntimeExceptions are the only failures passed to the
     * caller.
     */
    suspend fun fetchOpenMeteoWeather(
        context: Context,
        latitude: Double = 26.0745,
        longitude: Double = 119.2965
    ): OpenMeteoWeatherInfo = withContext(Dispatchers.IO) {
        var retryCount = 0
        while (true) {
            var connection: HttpURLConnection? = null
            try {
                val url = buildString {
                    append("https://api.open-meteo.com/v1/forecast")
                    append("?latitude=").append(latitude)
                    append("&longitude=").append(longitude)
                    // Requests only the three current fields read below; timezone=auto makes the
                    // response carry the location's zone name read into timezoneId.
                    append("&current=temperature_2m,weather_code,pressure_msl")
                    append("&timezone=auto")
                }
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    useCaches = false
                    // Each attempt is bounded by 4-second connect and read timeouts, so two failed
                    // attempts plus the pause take roughly 17 seconds at worst.
                    connectTimeout = 4000
                    readTimeout = 4000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "RalbeNorAndroidApp/6.17")
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(body)
                val current = root.optJSONObject("current") ?: JSONObject()
                val temperature = current.optDouble("temperature_2m", Double.NaN)
                val weatherCode = current.optInt("weather_code", -1)
                val pressureHpa = current.optDouble("pressure_msl", Double.NaN)
                val apiTime = current.optString("time", "")
                // Read once per successful response and used for every field the response lacks;
                // its own defaults apply when nothing is cached.
                val fallback = loadCachedWeather(context)

                // timezone=auto 时接口返回 IANA 时区标识（如 Asia/Shanghai），缺失时沿用缓存值。
                val timezoneId = root.optString("timezone", "")
                    .takeIf { it.isNotBlank() }
                    ?: fallback.timeZoneId

                // 海拔优先取接口返回值，其次取缓存值，最后单独查询海拔接口。
                val latestHyps: Int? = run {
                    val apiElev = root.optDouble("elevation", Double.NaN)
                    if (!apiElev.isNaN() && apiElev in -200.0..9000.0) {
                        // roundToInt rounds half up, e.g. an elevation of 12.5 m becomes 13.
                        return@run apiElev.roundToInt()
                    }
                    val currentElev = fallback.elevationMeters
                    if (currentElev != null) {
                        currentElev
                    } else {
                        // Reached only when neither the response nor the cache has an elevation;
                        // this is a second blocking request, run on the IO dispatcher this block
                        // already uses.
                        fetchOpenMeteoPointElevation(latitude, longitude)
                    }
                }

                val resolvedWeatherCode = when {
                    // optInt returned -1 for a missing code, and WMO codes are non-negative, so a
                    // negative value selects the cached code.
                    weatherCode >= 0 -> weatherCode
                    else -> fallback.weatherCode
                }

                // The label is recomputed from the resolved code rather than taken from the cache,
                // so on this path text and code always agree.
                val resolvedConditionText = mapWmoWeatherCode(resolvedWeatherCode)

                // Temperature rounds to whole degrees, e.g. 23.6 becomes 24, and NaN from a
                // missing field selects the cached value. epochMillis and fetchedAtMillis are both
                // set to now, the pair loadCachedWeather later uses to project the time forward.
                val info = OpenMeteoWeatherInfo(
                    temperatureCelsius = if (temperature.isNaN()) fallback.temperatureCelsius else temperature.roundToInt(),
                    weatherCode = resolvedWeatherCode,
                    conditionText = resolvedConditionText,
                    seaLevelPressureHpa = if (pressureHpa.isNaN()) fallback.seaLevelPressureHpa else pressureHpa.toFloat(),
                    elevationMeters = latestHyps ?: run {
                        // 均不可用时按最近气象站估算。
                        val lv = estimateRegionalElevationMeters(latitude, longitude)
                        lv
                    },
                    timeZoneId = timezoneId,
                    apiIsoTime = apiTime,
                    epochMillis = System.currentTimeMillis(),
                    fetchedAtMillis = System.currentTimeMillis()
                ).also { saveCachedWeather(context, it) }
                return@withContext info
            } catch (e: RuntimeException) {
                // CancellationException is a RuntimeException, so cancelling the calling coroutine
                // stops the loop here instead of triggering a retry.
                throw e
            } catch (e: Exception) {
                // Network errors and JSONException land here; the first schedules a retry and the
                // second returns the cache.
                if (retryCount >= 1) {
                    return@withContext loadCachedWeather(context)
                }
                retryCount++
                try {
                    Thread.sleep(900L)
                } catch (_: InterruptedException) {
                    // Restoring the interrupt flag lets callers on this thread still see the
                    // interruption after the early return.
                    Thread.currentThread().interrupt()
                    return@withContext loadCachedWeather(context)
                }
            } finally {
                // Releases each attempt's connection before the loop starts the next attempt or
                // the method returns.
                connection?.disconnect()
            }
        }
        loadCachedWeather(context)
    }

    /**
     * Ranks stations by squared difference in degrees, a flat comparison with no longitude
     * correction. Example: (26.0, 119.0) against a station at (26.1, 119.3) scores 0.01 + 0.09 =
     * 0.10. NaN coordinates or exactly (0, 0) count as an unknown position and get the first
     * station.
     */
    internal fun resolveNearestChinaWeatherStation(lat: Double, lng: Double): ChinaWeatherStation {
        if (lat.isNaN() || lng.isNaN() || (lat == 0.0 && lng == 0.0)) {
            return CHINA_WEATHER_STATIONS.first()
        }
        return CHINA_WEATHER_STATIONS.minByOrNull { station ->
            val dLat = lat - station.lat
            val dLng = lng - station.lng
            dLat * dLat + dLng * dLng
        } ?: CHINA_WEATHER_STATIONS.first()
    }

    /**
     * 取最近气象站的基准海拔作为所在地区的估算海拔。
     */
    internal fun estimateRegionalElevationMeters(lat: Double, lng: Double): Int {
        val baseElev = resolveNearestChinaWeatherStation(lat, lng).baseElevationMeters
        return baseElev
    }

    /**
     * Matches keywords by substring in a fixed order, so the first hit wins. 雷阵雨 hits 雷 and gives
     * 95 before 阵雨 is checked; 雨夹雪 gives 71; 中到大雨 gives 65 because 大雨 is tested before 中雨. Text
     * with no known keyword maps to 2.
     */
    internal fun mapChineseConditionToWmoCode(cond: String): Int {
        return if (cond.contains("雷")) 95
               else if (cond.contains("雪")) 71
               else if (cond.contains("大雨") || cond.contains("暴雨")) 65
               else if (cond.contains("中雨")) 63
               else if (cond.contains("阵雨")) 80
               else if (cond.contains("雨")) 61
               else if (cond.contains("雾") || cond.contains("霾")) 45
               else if (cond.contains("阴")) 3
               else if (cond.contains("多云")) 2
               else if (cond.contains("晴")) 0
               else 2
    }

    /**
     * 通过 Open-Meteo 海拔接口查询指定坐标的海拔（米），结果取整并限制在 -200..9000 之间，失败时返回 null。
     * 请求地址：https://api.open-meteo.com/v1/elevation
     */
    internal fun fetchOpenMeteoPointElevation(latitude: Double, longitude: Double): Int? {
        var connection: HttpURLConnection? = null
        return try {
            val url = "https://api.open-meteo.com/v1/elevation?latitude=$latitude&longitude=$longitude"
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                useCaches = false
                // These 2.5-second timeouts are shorter than the 4 seconds used for the forecast
                // request.
                connectTimeout = 2500
                readTimeout = 2500
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "RalbeNorAndroidApp/6.17")
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            // The service answers with an elevation array, one entry per requested point; only the
            // first is read because one point is requested.
            val elevationArr = root.optJSONArray("elevation")
            if (elevationArr != null && elevationArr.length() > 0) {
                val altitude = elevationArr.optDouble(0, Double.NaN)
                if (!altitude.isNaN() && !altitude.isInfinite()) {
                    // Example: 9500.4 rounds to 9500 and clamps to 9000, whereas loadCachedWeather
                    // discards out-of-range values instead.
                    altitude.roundToInt().coerceIn(-200, 9000)
                } else {
                    null
                }
            } else {
                null
            }
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Builds the widget's body text. Whitespace runs in each paragraph collapse to single spaces,
     * and paragraphs that are empty or equal to the author's name are dropped. The first four are
     * joined with spaces. If nothing is left, the excerpt and then a fixed blurb stand in. The
     * result is cut to 150 characters.
     */
    fun extractWidgetTwoLineContent(article: MinduArticle): String {
        val paragraphTexts = article.blocks
            .filterIsInstance<ContentBlock.Paragraph>()
            .map { Regex("\\s+").replace(it.text, " ").trim() }
            .filter { it.isNotBlank() && it != article.author }
        val merged = paragraphTexts.take(4).joinToString(" ")
        val source = when {
            merged.isNotBlank() -> merged
            else -> Regex("\\s+").replace(article.excerpt, " ").trim()
        }
        val safeSource = if (source.isNotBlank()) source else "慢品三山坊巷烟火，细读十邑平话乡音。走进福州古村老巷，留住闽都大地的真性情与旧时光。"
        return safeSource.take(150)
    }

    /**
     * Returns the stored widget article if the stored list deserializes to at least one entry;
     * otherwise picks a random one and saves it, so repeated calls show the same article until
     * refreshRandomWidgetArticle removes the key.
     */
    fun loadOrPickWidgetArticle(context: Context): MinduArticle {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val cached = prefs.getString("widget_random_article_v3", null)
        if (!cached.isNullOrBlank()) {
            val list = deserializeArticleList(cached)
            if (list.isNotEmpty()) {
                return list.first()
            }
        }
        // distinctBy keeps the first article with each id, so a cached home copy takes precedence
        // over a built-in one with the same id.
        val all = (loadCachedHomeArticles(context) + getFallbackStickyArticles() + getFallbackArticles())
            .distinctBy { it.id }
            .filter { it.id != 2139 }
        // randomOrNull gives null only when the combined list is empty after filtering.
        val picked = all.randomOrNull() ?: getFallbackArticles().first()
        saveWidgetArticle(context, picked)
        return picked
    }

    fun saveWidgetArticle(context: Context, article: MinduArticle) {
        context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("widget_random_article_v3", serializeArticleList(listOf(article)))
            .apply()
    }

    /**
     * A missing key yields the empty string, and the stored text is trimmed again on read.
     */
    fun loadWidgetSearchKeyword(context: Context): String {
        return context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
            .getString("widget_search_keyword_v1", "")
            ?.trim().orEmpty()
    }

    fun saveWidgetSearchKeyword(context: Context, keyword: String) {
        context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("widget_search_keyword_v1", keyword.trim())
            .apply()
    }

    /**
     * Removing the last query along with the results and index means the next searchWidgetArticles
     * call runs a fresh search even for the same keyword.
     */
    fun clearWidgetSearch(context: Context) {
        context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("widget_search_keyword_v1")
            .remove("widget_search_results_v3")
            .remove("widget_search_result_idx_v3")
            .remove("widget_search_last_query_v3")
            .apply()
    }

    fun loadCachedWidgetSearchResults(context: Context): List<MinduArticle> {
        val raw = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
            .getString("widget_search_results_v3", null)
            ?: return emptyList()
        return deserializeArticleList(raw)
    }

    /**
     * Returns the full result list and the article to display. A query equal to the stored last
     * query, ignoring case, reuses the stored results, and advanceIfSameQuery steps the display
     * index with wrap-around. Any other query searches anew, stores results, query and index 0,
     * and shows the first result.
     */
    suspend fun searchWidgetArticles(
        context: Context,
        query: String,
        advanceIfSameQuery: Boolean = false
    ): Pair<List<MinduArticle>, MinduArticle?> = withContext(Dispatchers.IO) {
        val trimmedQuery = query.trim()
        if (trimmedQuery.isEmpty()) {
            return@withContext emptyList<MinduArticle>() to null
        }

        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val lastQuery = prefs.getString("widget_search_last_query_v3", "")?.trim().orEmpty()
        val sameQuery = lastQuery.equals(trimmedQuery, ignoreCase = true)
        val cached = prefs.getString("widget_search_results_v3", null)

        if (sameQuery && !cached.isNullOrBlank()) {
            val cachedArticles = deserializeArticleList(cached)
            if (cachedArticles.isNotEmpty()) {
                val currentIndex = prefs.getInt("widget_search_result_idx_v3", 0)
                // Example: with 3 results and stored index 2, advancing gives (2 + 1) % 3 = 0; not
                // advancing keeps 2, and a stale index such as 5 is clamped to 2.
                val nextIndex = if (advanceIfSameQuery && cachedArticles.size > 1) {
                    (currentIndex + 1) % cachedArticles.size
                } else {
                    currentIndex.coerceIn(0, cachedArticles.lastIndex)
                }
                val nextArticle = cachedArticles[nextIndex]
                prefs.edit()
                    .putInt("widget_search_result_idx_v3", nextIndex)
                    .apply()
                return@withContext cachedArticles to nextArticle
            }
        }

        // Search the cached home articles and the built-in articles
        val qLower = trimmedQuery.lowercase()
        val cachedHome = loadCachedHomeArticles(context)
        val combined = (cachedHome + getFallbackStickyArticles() + getFallbackArticles())
            .distinctBy { it.id }
            .filter {
                it.title.lowercase().contains(qLower) ||
                    it.excerpt.lowercase().contains(qLower) ||
                    (it.author?.lowercase()?.contains(qLower) ?: false) ||
                    (it.spaceTitle.lowercase().contains(qLower))
            }
        // When nothing matches, the built-in list is stored and shown instead of an empty result,
        // and the same query later reuses that list.
        val results = if (combined.isNotEmpty()) combined else getFallbackArticles()
        prefs.edit()
            .putString("widget_search_results_v3", serializeArticleList(results))
            .putString("widget_search_last_query_v3", trimmedQuery)
            .putInt("widget_search_result_idx_v3", 0)
            .apply()
        results to results.firstOrNull()
    }

    /**
     * Removing the key first sends loadOrPickWidgetArticle down its random-pick path, which stores
     * the new choice; nothing excludes the previous article, so it can be picked again.
     */
    suspend fun refreshRandomWidgetArticle(context: Context): MinduArticle = withContext(Dispatchers.IO) {
        // Drop the saved article so a new one gets picked
        context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("widget_random_article_v3")
            .apply()
        loadOrPickWidgetArticle(context)
    }

}
