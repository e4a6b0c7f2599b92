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

class MinduRepository {

    companion object {
        /**
         * Candidate stations for resolveNearestChinaWeatherStation; each entry supplies lat, lng
         * and baseElevationMeters.
         */
        private val CHINA_WEATHER_STATIONS = emptyList<ChinaWeatherStation>()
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
