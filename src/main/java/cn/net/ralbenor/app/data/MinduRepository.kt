/*
 * Picks one random image per category and a random article for the widget, all on the IO
 * dispatcher. Category images are fetched concurrently, merged into the stored pools, and saved
 * before any pick is made. Each refresh avoids repeating the caller's previous pick where the pool
 * allows.
 */
package cn.net.ralbenor.app.data

import android.app.NotificationManager
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.text.Html
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import cn.net.ralbenor.app.MainActivity
import cn.net.ralbenor.app.R
import cn.net.ralbenor.app.model.AppUpdateInfo
import cn.net.ralbenor.app.model.ContentBlock
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.MinduCategory
import cn.net.ralbenor.app.model.MinduComment
import cn.net.ralbenor.app.model.MinduPresetCategories
import cn.net.ralbenor.app.model.OpenMeteoWeatherInfo
import cn.net.ralbenor.app.model.SeasonalWellnessData
import cn.net.ralbenor.app.util.AndroidCompatHelper
import cn.net.ralbenor.app.util.SolarTermCalculator
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a Kotlin object this is created once, on first access, and every caller shares the same maps
 * and lazy values below. Any state added here is therefore process-wide.
 */
object MinduRepository {
    /*
     * Holds the app's shared data-layer state: the REST base address, the version string, the names of
     * saved preference and cache keys, a fixed table of article thumbnails, a lazily built set of
     * category banner images, per-category scan state and a list of weather stations. For each home
     * channel, a banner is either a known cover or the most common usable hero image among that
     * category's posts and sticky picks. The caches are ConcurrentHashMaps, so the IO coroutine scope
     * and callers on other threads can use them at the same time. The one fetch function shown moves
     * sticky-article loading onto the IO dispatcher and returns its Result unchanged.
     */
    /**
     * Routes are appended as the value of the rest_route query parameter, not as a URL path. The ?
     * is already used, so any further parameters on a route must be joined with &.
     */
    private const val BASE_API = "https://www.newsportal.example/index.php?rest_route="
    /**
     * This is the only public constant here. Being const, its value is inlined into the classes
     * that read it.
     */
    const val CURRENT_APP_VERSION = "6.17"
    /**
     * Lookups match the exact key string, including the version suffix. Editing a key leaves any
     * values saved under the old name unreachable.
     */
    private const val KEY_BOOKMARKS = "bookmarked_articles_v1"
    private const val KEY_CACHED_HOME_ARTICLES = "cached_home_articles_v3"
    private const val KEY_CACHED_SOLAR_TERM = "cached_solar_term_v3"
    private const val KEY_CACHED_WELLNESS_POST_ID = "cached_wellness_post_id_v3"
    private const val KEY_CACHED_WELLNESS_SUMMARY = "cached_wellness_summary_v3"
    private const val KEY_CACHED_WELLNESS_TIME = "cached_wellness_time_v3"
    private const val KEY_CACHED_WELLNESS_URL = "cached_wellness_url_v3"
    private const val KEY_CATEGORY_IMAGE_POOLS = "category_image_pools_v1"
    /**
     * This ends in an underscore and, unlike its neighbours, is not a whole key on its own. It
     * reads as a prefix that must be completed with more text.
     */
    private const val KEY_CATEGORY_TOP20_PREFIX = "category_top20_pool_v1_"
    private const val KEY_FONT_SCALE = "font_scale_v1"
    private const val KEY_HISTORY = "reading_history_v1"
    private const val KEY_HOME_CHANNELS = "custom_home_channels_v1"
    private const val KEY_LAST_NOTIFIED_POST_ID = "last_notified_post_id_v1"
    private const val KEY_LAST_PIN_SUCCESS_AT = "last_widget_pin_success_at_v1"
    private const val KEY_LAST_READ_ARTICLE_ID = "last_read_article_id_v1"
    private const val KEY_LIKED_POST_IDS = "liked_post_ids_v1"
    private const val KEY_LOCAL_COMMENTS = "local_comments_v1"
    private const val KEY_LOCAL_LIKE_COUNTS = "local_like_counts_v1"
    private const val KEY_NAV_OPACITY = "nav_bar_opacity_v1"
    private const val KEY_NOTIFY_ENABLED = "notify_enabled_v1"
    private const val KEY_SEARCH_HISTORY = "search_history_v1"
    private const val KEY_THEME = "reading_theme_v1"
    private const val KEY_WIDGET_ARTICLE_JSON = "widget_random_article_v3"
    private const val KEY_WIDGET_SEARCH_KEYWORD = "widget_search_keyword_v1"
    private const val KEY_WIDGET_SEARCH_LAST_QUERY = "widget_search_last_query_v3"
    private const val KEY_WIDGET_SEARCH_RESULTS_JSON = "widget_search_results_v3"
    private const val KEY_WIDGET_SEARCH_RESULT_IDX = "widget_search_result_idx_v3"
    private const val KEY_WIDGET_WEATHER_JSON = "widget_open_meteo_weather_v1"
    /**
     * The byte limit is a Long so that it compares directly with file and stream lengths, which
     * are Long. This avoids Int overflow.
     */
    private const val MAX_OTA_APK_BYTES = 157286400L
    private const val NOTIFICATION_CHANNEL_ID = "mindu_article_updates"
    /**
     * If this is passed to Android's notify for every update, each new notification replaces the
     * previous one with the same ID instead of stacking below it.
     */
    private const val NOTIFICATION_ID = 3201
    private const val PREFS_NAME = "mindu_online_prefs"

    // 已知文章 ID 对应的缩略图地址。
    internal val knownPostThumbnails = ConcurrentHashMap<Int, String>().apply {
        // The replace call rewrites the host of this one URL to the host the other entries use, so
        // every thumbnail in the table points at the same server. Entries are put once while the
        // map is built; if an ID appeared twice, the later put would overwrite the earlier URL.
        put(27713, "https://www.oldportal.example/wp-content/uploads/2026/11/nov202611061211-300x200.png".replace("www.oldportal.example", "www.newsportal.example"))
        put(27716, "https://www.newsportal.example/wp-content/uploads/2026/11/nov202611061212-300x200.png")
        put(27724, "https://www.newsportal.example/wp-content/uploads/2026/11/nov202611061219-300x200.png")
        put(27734, "https://www.newsportal.example/wp-content/uploads/2026/11/nov202611071211-300x200.png")
        put(12611, "https://www.newsportal.example/wp-content/uploads/2026/11/oct202611060123-300x200.png")
        put(27706, "https://www.newsportal.example/wp-content/uploads/2026/11/oct202611060122-300x200.png")
        put(27703, "https://www.newsportal.example/wp-content/uploads/2026/11/oct202611060121-300x200.png")
        put(27699, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110612185-300x200.png")
        put(27695, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110512184-300x200.png")
        put(27692, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110512183-300x200.png")
        put(27690, "https://www.newsportal.example/wp-content/uploads/2026/11/oct202611051421-300x200.png")
        put(27679, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110512181-300x200.png")
        put(27668, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110412185-300x200.png")
        put(27663, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110411243-300x200.png")
        put(27661, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110512182-300x200.png")
        put(27657, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110411242-300x200.png")
        put(27641, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110311243-300x200.png")
        put(27639, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110411241-300x200.png")
        put(27636, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110311242-300x200.png")
        put(27632, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110311245-300x200.png")
        put(27627, "https://www.newsportal.example/wp-content/uploads/2026/11/oct202611021471-300x200.png")
        put(27625, "https://www.newsportal.example/wp-content/uploads/2026/11/oct202611021472-300x200.png")
        put(27621, "https://www.newsportal.example/wp-content/uploads/2026/11/oct202611021247-300x200.png")
        put(27615, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110200124-300x200.png")
        put(27612, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110200123-300x200.png")
        put(27609, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110200122-300x200.png")
        put(27605, "https://www.newsportal.example/wp-content/uploads/2026/11/oct2026110100121-300x200.png")
        put(27584, "https://www.newsportal.example/wp-content/uploads/2026/10/oct2026103100141-300x200.png")
        put(27582, "https://www.newsportal.example/wp-content/uploads/2026/10/oct2026103100142-300x200.png")
        put(27580, "https://www.newsportal.example/wp-content/uploads/2026/10/oct2026103100143-300x200.png")
        put(27578, "https://www.newsportal.example/wp-content/uploads/2026/10/oct2026103100144-300x200.png")
        put(27569, "https://www.newsportal.example/wp-content/uploads/2026/10/oct2026103000145-300x200.png")
        // From here the sizes differ from the 300x200 entries above, first 608x350 and then
        // 380x220. Code that reads this table cannot assume a single thumbnail size.
        put(27566, "https://www.newsportal.example/wp-content/uploads/2026/10/oct2026103000144-608x350.png")
        put(27537, "https://www.newsportal.example/wp-content/uploads/2026/10/oct2026103000142-608x350.png")
        put(27534, "https://www.newsportal.example/wp-content/uploads/2026/10/oct2026103000141-608x350.png")
        put(27531, "https://www.newsportal.example/wp-content/uploads/2026/10/oct2026102912147-608x350.png")
        put(27513, "https://www.newsportal.example/wp-content/uploads/2026/10/oct2026102912144-380x220.png")
        put(27507, "https://www.newsportal.example/wp-content/uploads/2026/10/oct202610281217-380x220.png")
        put(27476, "https://www.newsportal.example/wp-content/uploads/2026/10/oct202610271210-300x200.png")
        put(27460, "https://www.newsportal.example/wp-content/uploads/2026/10/oct20261026001428-380x220.png")
        put(27457, "https://www.newsportal.example/wp-content/uploads/2026/10/oct20261026001429-300x200.png")
        put(27435, "https://www.newsportal.example/wp-content/uploads/2026/10/oct202610260217-300x200.png")
        put(27395, "https://www.newsportal.example/wp-content/uploads/2026/10/otc202610271511-300x200.png")
        put(27392, "https://www.newsportal.example/wp-content/uploads/2026/10/oct202610260046-380x220.png")
        put(27368, "https://www.newsportal.example/wp-content/uploads/2026/10/oct20261024012-380x220.png")
        put(27365, "https://www.newsportal.example/wp-content/uploads/2026/10/oct20261024011-380x220.png")
        put(27356, "https://www.newsportal.example/wp-content/uploads/2026/10/oct202610232251-300x200.png")
        put(27345, "https://www.newsportal.example/wp-content/uploads/2026/10/oct202610231212-300x200.png")
        put(27342, "https://www.newsportal.example/wp-content/uploads/2026/10/oct202610231211-300x200.png")
        put(27272, "https://www.newsportal.example/wp-content/uploads/2026/10/oct202610191022-300x200.png")
        put(27246, "https://www.newsportal.example/wp-content/uploads/2026/10/octo20261018121-300x200.png")
        put(26988, "https://www.newsportal.example/wp-content/uploads/2026/09/Sep2026093001454-300x200.png")
        put(26858, "https://www.newsportal.example/wp-content/uploads/2026/09/Sep20260924004121-300x200.png")
        put(26668, "https://www.newsportal.example/wp-content/uploads/2026/09/Sep20260915002459-300x200.png")
        put(26009, "https://www.newsportal.example/wp-content/uploads/2026/07/Jul2026053104PM-300x200.png")
        put(25950, "https://www.newsportal.example/wp-content/uploads/2026/07/Jun12026945AM-300x200.png")
        // Entries switch from .png to .jpg here, so the table holds both image formats.
        put(22101, "https://www.newsportal.example/wp-content/uploads/2025/09/ed22252-300x200.jpg")
        put(20079, "https://www.newsportal.example/wp-content/uploads/2025/03/p02503098-300x200.jpg")
        put(18807, "https://www.newsportal.example/wp-content/uploads/2024/09/p1606821889-300x200.jpg")
        put(18516, "https://www.newsportal.example/wp-content/uploads/2024/09/p4578964229G-300x200.jpg")
        put(18448, "https://www.newsportal.example/wp-content/uploads/2024/09/461083e9-300x200.jpg")
        put(17540, "https://www.newsportal.example/wp-content/uploads/2024/04/a3087267434-300x200.jpg")
        put(17523, "https://www.newsportal.example/wp-content/uploads/2024/04/a165642z-300x200.jpg")
        put(17314, "https://www.newsportal.example/wp-content/uploads/2026/04/G3314533223-300x200.jpg")
        put(17144, "https://www.newsportal.example/wp-content/uploads/2024/02/b646122336-300x200.jpg")
        put(17131, "https://www.newsportal.example/wp-content/uploads/2024/02/a114352-300x200.jpg")
        put(15994, "https://www.newsportal.example/wp-content/uploads/2025/04/b1885202043074EG-2-300x200.jpg")
        put(11786, "https://www.newsportal.example/wp-content/uploads/2026/08/Aug2026084546PM-300x200.png")
        put(6793, "https://www.newsportal.example/wp-content/uploads/2026/07/Jul2720260927003-300x200.png")
        put(4941, "https://www.newsportal.example/wp-content/uploads/2021/06/j0606-300x200.jpg")
        put(3210, "https://www.newsportal.example/wp-content/uploads/2026/04/G3314533222-300x200.jpg")
        put(294, "https://www.newsportal.example/wp-content/uploads/2018/07/z03-300x200.jpg")
        put(292, "https://www.newsportal.example/wp-content/uploads/2021/03/d877a-300x200.jpg")
        put(168, "https://www.newsportal.example/wp-content/uploads/2018/07/j011-300x200.jpg")
    }

    /**
     * Keyed by an Int, each value pairs a Long with a CategoryWebArchiveSync. ConcurrentHashMap
     * rejects null keys and values, so an absent entry can only mean there is no record.
     */
    private val categoryArchiveSyncCache = ConcurrentHashMap<Int, Pair<Long, CategoryWebArchiveSync>>()
    /**
     * Maps an Int key to a Long. This map is separate from the archive cache above, so the two are
     * read and written independently.
     */
    private val categoryDeepScannedAt = ConcurrentHashMap<Int, Long>()
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings or the scope
     * itself. Work launched here runs on the IO dispatcher, outside any caller's lifecycle.
     */
    private val categoryDeepScanScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 可选的天气站点列表。
    private val CHINA_WEATHER_STATIONS = listOf(
        ChinaWeatherStation("101230101", 26.0745, 119.2965, 14),
        ChinaWeatherStation("101230110", 25.963, 119.5235, 12),
        ChinaWeatherStation("101230103", 26.1486, 119.1332, 18),
        ChinaWeatherStation("101230105", 26.1975, 119.5393, 15),
        ChinaWeatherStation("101230104", 26.4892, 119.5498, 22),
        ChinaWeatherStation("101230102", 26.2211, 118.8634, 58),
        ChinaWeatherStation("101230107", 25.8669, 118.9326, 86),
        ChinaWeatherStation("101230111", 25.7207, 119.3842, 20),
        ChinaWeatherStation("101230108", 25.5037, 119.7912, 16),
        ChinaWeatherStation("101230305", 26.5775, 118.7458, 368),
        ChinaWeatherStation("101230306", 26.9126, 118.9863, 830),
        ChinaWeatherStation("101230201", 24.4798, 118.0894, 12),
        ChinaWeatherStation("101230301", 26.6657, 119.5479, 18),
        ChinaWeatherStation("101230401", 25.4541, 119.0078, 16),
        ChinaWeatherStation("101230501", 24.8741, 118.6757, 15),
        ChinaWeatherStation("101230601", 24.513, 117.6471, 18),
        ChinaWeatherStation("101230701", 25.0751, 117.0175, 348),
        ChinaWeatherStation("101230801", 26.2634, 117.6387, 138),
        ChinaWeatherStation("101230901", 27.3318, 118.1204, 196),
        ChinaWeatherStation("101010100", 39.9042, 116.4074, 44),
        ChinaWeatherStation("101020100", 31.2304, 121.4737, 6),
        ChinaWeatherStation("101280101", 23.1291, 113.2644, 18),
        ChinaWeatherStation("101280601", 22.5431, 114.0579, 15),
        ChinaWeatherStation("101210101", 30.2741, 120.1551, 19),
        ChinaWeatherStation("101190101", 32.0603, 118.7969, 22),
        ChinaWeatherStation("101240101", 28.6829, 115.8582, 25),
        ChinaWeatherStation("101250101", 28.2282, 112.9388, 52),
        ChinaWeatherStation("101200101", 30.5928, 114.3055, 24),
        ChinaWeatherStation("101270101", 30.5728, 104.0668, 505),
        ChinaWeatherStation("101040100", 29.563, 106.5516, 258),
        ChinaWeatherStation("101110101", 34.3416, 108.9398, 402)
    )

    // 分类归档同步：首波批次并发数、每批补全指标的条数及补全后入榜的条数。
    private const val CATEGORY_DEEP_SCAN_CONCURRENCY = 3
    private const val CATEGORY_ARCHIVE_ENRICH_COUNT = 6
    private const val CATEGORY_ARCHIVE_SYNC_WAVE_ONE_ENRICHED_LIMIT = 6

    /*
     * Requests up to seven sticky posts with embedded featured media and parses them in response
     * order. The list is then passed through resolveMissingArticleThumbnails before it is returned.
     */
    /**
     * withContext moves the sticky-article request off the caller's dispatcher and returns its Result as
     * is, so failures that it captures reach the caller as values. Callers must be in a coroutine,
     * and if that coroutine is cancelled, the call ends with a CancellationException.
     */
    suspend fun fetchStickyArticles(): Result<List<MinduArticle>> = withContext(Dispatchers.IO) {
        try {
            val url = "https://www.wellness-site.example/index.php?rest_route=/wp/v2/posts&sticky=true&per_page=7&_embed=wp:featuredmedia"
            val arr = JSONArray(httpGet(url))
            val articles = mutableListOf<MinduArticle>()
            for (i in 0 until arr.length()) {
                articles.add(parseArticleJson(arr.getJSONObject(i)))
            }
            // take(7) caps the list even if the server returns more than per_page. A parse error
            // in any single item fails the whole call.
            Result.success(resolveMissingArticleThumbnails(articles.take(7)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /*
     * Declares a singleton repository that holds a private weather-station record and a public bundle
     * of category archive sync results.
     */

    internal data class ChinaWeatherStation(
        val cityCode: String,
        val lat: Double,
        val lng: Double,
        val baseElevationMeters: Int,
    )

    /**
     * Every field defaults to empty, so a partial result can be built by naming only the known
     * fields. Both maps are keyed by post id.
     */
    data class CategoryWebArchiveSync(
        val topViewedArticles: List<MinduArticle> = emptyList(),
        val latestFeaturedImageUrl: String = "",
        val introDescription: String = "",
        val likesByPostId: Map<Int, Int> = emptyMap(),
        val viewsByPostId: Map<Int, Int> = emptyMap(),
    )

    /*
     * Exposes the app's loaders for wellness data, articles, pages, categories and comments as suspend
     * functions that move the blocking work onto Dispatchers.IO, so main-thread callers can await
     * results without stalling. Each public method only switches dispatcher and passes its arguments
     * to one private loader. Network reads go through httpGet, which returns the whole response body
     * or throws on any non-2xx status.
     */
    // ── Suspend 接口 ──
    /*
     * Builds the seasonal wellness card by scraping the site's home page for the solar-term widget,
     * then loading the post it links to through the WordPress REST API. Fallback data fills any field
     * the page lacks. The solar term name is chosen from several sources, and the locally computed
     * term is the last resort. A successful result is cached when a context is given. On any failure
     * the fallback article is fetched again and merged into the fallback data, so the result is always
     * a success.
     */
    suspend fun fetchSeasonalWellness(
        context: Context?
    ): Result<SeasonalWellnessData> {
        // All network and parsing work runs on Dispatchers.IO, so the caller only suspends.
        return withContext(Dispatchers.IO) {
            // 有 context 时读取初始数据作为兜底，否则用 defaultSeasonalWellness
            val fallback = if (context != null) loadInitialSeasonalWellness(context) else getDefaultSeasonalWellness()
            // This is computed outside the try block and is used only as a tie-breaker and final
            // default when choosing the term name.
            val localSolarTerm = computeCurrentSolarTerm()
            try {
                // 加时间戳避免命中缓存
                val ts = System.currentTimeMillis()
                val homeHtml = httpGet("https://www.wellness-site.example/?_sw=$ts", true)
                // Thumbnails are taken from this same download before the widget is parsed.
                harvestPostThumbnailsFromHtml(homeHtml)
                // Group 1 captures the anchor's opening-tag attributes, where href lives, and group 2
                // captures its inner HTML. The lazy (.*?) stops at the first </a>, and DOT_MATCHES_ALL
                // lets the match span lines.
                val anchorRegex = Regex(
                    "<a\\b([^>]*\\bclass\\s*=\\s*[\"'][^\"']*solar-widget-card[^\"']*[\"'][^>]*)>(.*?)</a>",
                    setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
                )
                // This covers a second layout: a widget wrapper div, found by id or class, whose first
                // anchor yields the same two groups, so the code below treats either match alike.
                val divRegex = Regex(
                    "<div\\b[^>]*(?:\\bid\\s*=\\s*[\"']dameiti-custom-text-5[\"']|\\bclass\\s*=\\s*[\"'][^\"']*(?:mobile-solar-widget|widget_custom_text)[^\"']*[\"'])[^>]*>\\s*<a\\b([^>]*)>(.*?)</a>",
                    setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
                )
                // If neither pattern matches, openTag and html are empty and every field below falls
                // back to a page-wide search or to fallback values.
                val match = anchorRegex.find(homeHtml) ?: divRegex.find(homeHtml)
                val openTag = match?.groupValues?.getOrNull(1).orEmpty()
                val html = match?.groupValues?.getOrNull(2).orEmpty()
                val rawHref = Regex("\\bhref\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                    .find(openTag)?.groupValues?.getOrNull(1)?.trim().orEmpty()
                val href = if (rawHref.isNotBlank()) normalizeAssetUrl(rawHref) else fallback.targetUrl
                val widgetTitle = Regex(
                    "<span[^>]*class=[\"'][^\"']*solar-title-main[^\"']*[\"'][^>]*>(.*?)</span>|<h2[^>]*>(.*?)</h2>",
                    setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
                ).find(html)?.let {
                    // Only one alternative of the title pattern can match; for example, an h2 match
                    // leaves group 1 empty, so group 2 is used.
                    val raw = it.groupValues[1].ifBlank { it.groupValues[2] }
                    cleanHtmlText(raw)?.ifBlank { "时令与养生" } ?: "时令与养生"
                } ?: "时令与养生"
                // 提取网站显示的节气名称（优先解析 solar-term-name 元素）
                val webSolarTerm = Regex(
                    "<(?:h[1-6]|span|div)[^>]*class=[\"'][^\"']*solar-term-name[^\"']*[\"'][^>]*>(.*?)</(?:h[1-6]|span|div)>",
                    setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
                ).find(html.ifBlank { homeHtml })?.groupValues?.getOrNull(1)?.let { cleanHtmlText(it).trim() }.orEmpty()
                val summaryText = Regex(
                    "<div[^>]*class=[\"'][^\"']*custom-text[^\"']*[\"'][^>]*>(.*?)</div>",
                    setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
                ).find(html.ifBlank { homeHtml }).let { match ->
                    match?.groupValues?.getOrNull(1)?.let { cleanHtmlBlockText(it).replace("\n", " ") }
                        ?.replace(Regex("\\s+"), " ")?.trim()
                        ?.ifBlank { fallback.summaryText }
                        ?: fallback.summaryText
                }
                // For example, "?p=1234" gives 1234. If rawHref is blank, href (then
                // fallback.targetUrl) is searched, and with no p parameter fallback.targetPostId is
                // used.
                val postId = Regex("[?&]p=(\\d+)").find(rawHref.ifBlank { href })
                    ?.groupValues?.getOrNull(1)?.toIntOrNull()
                    ?: fallback.targetPostId
                // A failed article request only nulls fetchedArticle; it does not abort the widget
                // result.
                val fetchedArticle = runCatching {
                    val postJson = httpGet(
                        "https://www.wellness-site.example/index.php?rest_route=/wp/v2/posts/$postId&_embed=wp:featuredmedia"
                    )
                    parseArticleJson(JSONObject(postJson))
                }.getOrNull()
                // 节气名称优先级：摘要正文 > 网站节气字段 > 链接文章节气 > 本地计算
                val summaryTerm = SolarTermCalculator.ALL_24_SOLAR_TERMS.firstOrNull { summaryText.startsWith(it) }
                val linkedArticleTerm = fetchedArticle?.title?.let { title ->
                    SolarTermCalculator.ALL_24_SOLAR_TERMS.firstOrNull { title.contains(it) }
                }
                // Example: the summary has no term, the site says A and the article title contains B.
                // If the local term is B, B wins; if it is C, A wins.
                val solarTerm = when {
                    summaryTerm != null -> summaryTerm
                    webSolarTerm.isNotBlank() -> {
                        // 链接文章标题中的节气与网站不同但与本地计算一致时，优先用文章节气
                        if (linkedArticleTerm != null && linkedArticleTerm != webSolarTerm &&
                            linkedArticleTerm == localSolarTerm) {
                            linkedArticleTerm
                        } else {
                            webSolarTerm
                        }
                    }
                    linkedArticleTerm != null -> linkedArticleTerm
                    else -> localSolarTerm
                }
                // If the post request failed, a placeholder article is built from the widget's own id,
                // term, summary and link.
                val linkedArticle = fetchedArticle ?: fallback.linkedArticle.copy(
                    id = postId,
                    title = "二十四节气之$solarTerm",
                    excerpt = summaryText,
                    link = href
                )
                val result = SeasonalWellnessData(
                    widgetTitle = widgetTitle,
                    solarTerm = solarTerm,
                    summaryText = summaryText,
                    targetPostId = postId,
                    targetUrl = href,
                    linkedArticle = linkedArticle
                )
                // Only this success path writes the cache, and only when a context exists.
                context?.let { saveCachedSeasonalWellness(it, result) }
                Result.success(result)
            } catch (e: Exception) {
                // 主页请求或解析异常时，重新拉取兜底文章；仍失败则直接返回兜底数据
                val rescuedArticle = try {
                    val postId = fallback.targetPostId
                    val url = "https://www.wellness-site.example/index.php?rest_route=/wp/v2/posts/$postId&_embed=wp:featuredmedia"
                    val json = JSONObject(httpGet(url))
                    parseArticleJson(json)
                } catch (ignored: Exception) { null }
                // Callers never receive Result.failure from this function.
                Result.success(fallback.copy(linkedArticle = rescuedArticle ?: fallback.linkedArticle))
            }
        }
    }

    suspend fun fetchRelatedArticles(currentArticle: MinduArticle): List<MinduArticle> = withContext(Dispatchers.IO) {
        try {
            val catId = currentArticle.categoryIds.firstOrNull() ?: 0
            // Six are requested so up to four remain after dropping the current article.
            val res = fetchArticles(catId, 1, 6).getOrNull() ?: emptyList()
            val list = res.filter { it.id != currentArticle.id }.take(4)
            // With no other article, sticky fallbacks are used, still excluding the current one.
            if (list.isNotEmpty()) return@withContext list
            getFallbackStickyArticles().filter { it.id != currentArticle.id }.take(4)
        } catch (e: Exception) {
            getFallbackStickyArticles().filter { it.id != currentArticle.id }.take(4)
        }
    }

    suspend fun fetchRandomArticlesBatch(): List<MinduArticle> = withContext(Dispatchers.IO) {
        try {
            // Pages 1 to 20 inclusive; a page with few articles is padded below.
            val randomPage = (1..20).random()
            val list = fetchArticles(0, randomPage, 16).getOrNull() ?: emptyList()
            // With fewer than five, page 1 and the fallbacks are added and duplicate ids removed.
            if (list.size >= 5) return@withContext list.shuffled()
            return@withContext (list + (fetchArticles(0, 1, 16).getOrNull() ?: emptyList()) + getFallbackArticles())
                .distinctBy { it.id }.shuffled()
        } catch (e: Exception) {}
        (getFallbackArticles() + getFallbackStickyArticles()).distinctBy { it.id }.shuffled()
    }

    // ── 评论接口 ──
    suspend fun fetchCommentsForPost(context: Context, postId: Int): List<MinduComment> = withContext(Dispatchers.IO) {
        // Local comments are loaded before the request so they are still returned if it fails.
        var localList = loadLocalComments(context, postId)
        try {
            // Only the first 30 remote comments are requested.
            val url = "https://www.reader-portal.example/index.php?rest_route=/wp/v2/comments&post=$postId&per_page=30"
            val responseText = httpGet(url)
            val arr = JSONArray(responseText)
        
            val remoteList = mutableListOf<MinduComment>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val id = obj.optInt("id")
                val authorRaw = cleanHtmlText(obj.optString("author_name", "热心读者"))
                val authorName = authorRaw.ifBlank { "热心读者" }
                val date = formatWpDate(obj.optString("date", ""))
            
                val contentHtml = obj.optJSONObject("content")?.optString("rendered", "") ?: ""
                val content = cleanHtmlText(contentHtml)
                // Comments whose text is blank after cleaning are dropped.
                if (content.isNotBlank()) {
                    remoteList.add(MinduComment(id, postId, authorName, date, content))
                }
            }
        
            val remoteIds = remoteList.map { it.id }.toSet()
            // A remote comment replaces the local one with the same id; local-only comments stay first
            // and remote ones follow.
            localList = localList.filter { it.id !in remoteIds } + remoteList
        } catch (e: Exception) {
            // On any failure only the local comments are returned
        }
        localList
    }

    suspend fun submitComment(context: Context, postId: Int, authorName: String, content: String): MinduComment = withContext(Dispatchers.IO) {
        postComment(authorName, content, postId, context)
    }

    /*
     * Builds a comment from sanitized user input and saves it locally before posting it as a
     * form-encoded request to the site's comment endpoint. Any network exception is swallowed, so the
     * caller always gets the locally created comment back.
     */
    private suspend fun postComment(authorName: String, commentContent: String, postId: Int, context: Context): MinduComment = withContext(Dispatchers.IO) {
        // The name is limited to 32 and the content to 1000 characters by the sanitizer, and a blank
        // name gets a default label.
        val safeName = MinduRepository.sanitizePlainUserText(authorName, 32).ifBlank { "热心读者" }
        val safeContent = MinduRepository.sanitizePlainUserText(commentContent, 1000)
        val dateStr = SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date())

        // The id is the current milliseconds modulo 1,000,000, so it lies in 0..999999 and can repeat.
        // For example, 5000123456 gives 123456.
        val newComment = MinduComment(
            id = (System.currentTimeMillis() % 1000000).toInt(),
            postId = postId,
            authorName = safeName,
            date = dateStr,
            content = safeContent
        )

        // 1. 先保存到本地
        MinduRepository.saveLocalComment(context, newComment)

        // 2. 再提交到服务器
        try {
            // Each value is URL-encoded as UTF-8, matching the charset declared in the Content-Type
            // header.
            val postData = "comment_post_ID=$postId&" +
                    "author=${URLEncoder.encode(safeName, "UTF-8")}&" +
                    "email=${URLEncoder.encode("reader@news.example", "UTF-8")}&" +
                    "comment=${URLEncoder.encode(safeContent, "UTF-8")}&" +
                    "submit=${URLEncoder.encode("发表评论", "UTF-8")}"

            val url = URL("https://www.news.example/wp-comments-post.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                setRequestProperty("User-Agent", "NewsReaderAndroidApp/1.2")
            }

            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer -> writer.write(postData) }

            // Reading the response code sends the request and waits for the reply. The status is not
            // inspected.
            conn.responseCode

            conn.disconnect()
        } catch (e: Exception) {
            // 网络异常不影响本地评论
        }

        // The same local comment is returned whether or not the post succeeded.
        newComment
    }

    suspend fun fetchArticles(
        categoryId: Int = 0,
        page: Int = 1,
        perPage: Int = 14,
        searchQuery: String = ""
    ): Result<List<MinduArticle>> = withContext(Dispatchers.IO) {
        // Arguments are passed in a different order from the parameter list, page first and
        // categoryId third, so the loader's own signature decides which value lands where.
        loadArticles(page, perPage, categoryId, searchQuery)
    }

    /*
     * Builds a REST posts query from the paging, category and search inputs and fetches it through
     * MinduRepository.httpGet. It then parses each array element with parseArticleJson and fills
     * missing thumbnails in one pass, so any failure along the way becomes Result.failure.
     */
    /**
     * 拉取文章列表（支持分页、分类筛选和搜索）
     */
    private fun loadArticles(
        page: Int,
        perPage: Int,
        categoryId: Int,
        searchQuery: String
    ): Result<List<MinduArticle>> {
        return try {
            val urlBuilder = buildString {
                append("https://www.site.example/index.php?rest_route=/wp/v2/posts")
                append("&page=$page&per_page=$perPage")
                append("&_embed=wp:featuredmedia")  // 获取封面图等嵌套数据
                // A categoryId of zero or below means no category filter, and a blank query adds no
                // search term; e.g. categoryId 5 with " tea " appends &categories=5&search=tea.
                if (categoryId > 0) append("&categories=$categoryId")
                if (searchQuery.isNotBlank()) {
                    val encoded = URLEncoder.encode(searchQuery.trim(), "UTF-8")
                    append("&search=$encoded")
                }
            }
            val json = MinduRepository.httpGet(urlBuilder)
            val arr = JSONArray(json)
            val result = mutableListOf<MinduArticle>()
            for (i in 0 until arr.length()) {
                result.add(MinduRepository.parseArticleJson(arr.getJSONObject(i)))
            }
            Result.success(MinduRepository.resolveMissingArticleThumbnails(result))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /*
     * Fetches one post by id from the REST posts route, with featured media embedded, and parses it.
     * Any network or JSON error comes back as Result.failure instead of being thrown.
     */
    suspend fun fetchSinglePostById(
        postId: Int
    ): Result<MinduArticle> {
        return withContext(Dispatchers.IO) {
            try {
                val url = "https://www.wellness-site.example/index.php?rest_route=/wp/v2/posts/$postId&_embed=wp:featuredmedia"
                val json = JSONObject(httpGet(url))
                Result.success(parseArticleJson(json))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /*
     * Loads a single page by id from the REST pages route and parses it, passing true and the caller's
     * fallback title. Errors are returned as Result.failure, except for one page id, which falls back
     * to a built-in offline article.
     */
    suspend fun fetchSinglePageAsArticle(
        pageId: Int,
        fallbackTitle: String
    ): Result<MinduArticle> {
        return withContext(Dispatchers.IO) {
            try {
                val url = "https://www.wellness-site.example/index.php?rest_route=/wp/v2/pages/$pageId&_embed=wp:featuredmedia"
                val json = JSONObject(httpGet(url))
                Result.success(parseArticleJson(json, true, fallbackTitle))
            } catch (e: Exception) {
                // 若请求失败且为关于页，返回离线兜底内容
                if (pageId == 2139) {
                    Result.success(getAboutShiyiFallbackArticle())
                } else {
                    Result.failure(e)
                }
            }
        }
    }

    /*
     * Enriches a MinduArticle with metadata scraped from its web page, on the IO dispatcher. The page
     * is fetched once and narrowed to the post's article element. A chain of regular expressions then
     * fills the editor, the view, comment and like counts, audio blocks and a thumbnail, each step
     * copying the article into result. A media-list request runs only when no usable picture was
     * found, and any exception keeps the enrichments already made.
     */
    /**
     * 抓取文章网页端元数据（编辑、阅读数、评论数等）
     * 从网页上解析元数据补充到 MinduArticle；中途出错时返回已补充的部分结果
     */
    suspend fun fetchArticleWebMeta(article: MinduArticle): MinduArticle = withContext(Dispatchers.IO) {
        // Each successful step replaces result with a copy, so an exception midway returns everything
        // gathered before it.
        var result = article
        try {
            // A blank link falls back to a query URL built from the post id.
            val url = article.link.takeIf { it.isNotBlank() }
                ?: "https://www.sample-site.example/?p=${article.id}"
            val html = MinduRepository.httpGet(url)

            // 用单篇页面的 article#post-{id} 块，找不到时用整页
            val articleSection = Regex(
                "<article\\b[^>]*id=\"post-${article.id}\"[^>]*>(.*?)</article>",
                setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
            ).find(html)
            // Group 1 is the inner markup up to the first closing article tag; without a match every
            // later search runs over the whole page.
            val scopedHtml = articleSection?.groupValues?.get(1) ?: html

            // 提取编辑（优先 entry-meta，退化到 scopedHtml 全量）
            val metaHtml = Regex(
                "<div\\b[^>]*class=\"[^\"]*entry-meta[^\"]*\"[^>]*>(.*?)</div>",
                setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
            ).find(scopedHtml)?.groupValues?.get(1) ?: scopedHtml
            // Takes the text after the editor label up to the next tag or line break; an empty capture
            // leaves editor unchanged.
            val editorFromHtml = Regex("编辑[：:]\\s*([^<\\r\\n]+)").find(metaHtml)
                ?.groupValues?.get(1)?.trim().orEmpty()
            if (editorFromHtml.isNotBlank()) {
                result = result.copy(editorName = editorFromHtml)
            }

            // 提取阅读数（网页端可能显示）
            val viewCountFromAttr = Regex("阅读[：:]\\s*(\\d+)").find(metaHtml)
                ?: Regex(
                    "<span[^>]*class=\"[^\"]*entry-views[^\"]*\"[^>]*>.*?(\\d+)\\s*<em>\\s*阅读",
                    setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
                ).find(scopedHtml)
                ?: Regex("(\\d+)\\s*<em>\\s*阅读", RegexOption.IGNORE_CASE).find(scopedHtml)
            // The three patterns are tried in order, labelled text first; a digit run too long for Int
            // gives null and is ignored.
            val viewCount = viewCountFromAttr?.groupValues?.get(1)?.toIntOrNull()
            if (viewCount != null && viewCount >= 0) {
                result = result.copy(viewCount = viewCount)
            }

            // 提取评论数（取与现有值中的较大者）
            val commentCount = Regex("评论[：:]\\s*(\\d+)").find(metaHtml)
                ?.groupValues?.get(1)?.toIntOrNull()
            if (commentCount != null && commentCount >= 0) {
                // Never lowers the count: an existing 12 with a page value of 8 stays 12.
                result = result.copy(commentCount = maxOf(result.commentCount, commentCount))
            }

            // 提取点赞数（仅在大于现有值时覆盖）
            val likeCount = (Regex(
                "<span[^>]*class=\"[^\"]*(?:meta-likes|card-likes|post-likes)[^\"]*\"[^>]*>.*?(\\d+)\\s*赞",
                setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
            ).find(scopedHtml)
                ?: Regex("👍\\s*(\\d+)\\s*赞").find(scopedHtml))?.groupValues?.get(1)?.toIntOrNull()
            // Strictly greater only, so an equal or smaller page value keeps the current likes.
            if (likeCount != null && likeCount > result.likeCount) {
                result = result.copy(likeCount = likeCount)
            }

            // 文章中还没有音频块时，从网页片段中提取音频并放到最前面
            if (!result.blocks.any { it is ContentBlock.AudioBlock }) {
                val audioList = MinduRepository.extractAudioUrlsFromFragment(scopedHtml)
                if (audioList.isNotEmpty()) {
                    // Every audio URL becomes a block titled with the article title, prepended in
                    // found order, and hasAudio is set to true.
                    val audioBlocks = audioList.map { url -> ContentBlock.AudioBlock(url, result.title) }
                    result = result.copy(
                        blocks = audioBlocks + result.blocks,
                        hasAudio = true
                    )
                }
            }

            // 第一优先：单篇页的 figure.single-featured-image
            val featuredFigureHtml = Regex(
                "<figure\\b[^>]*class=\"[^\"]*single-featured-image[^\"]*\"[^>]*>(.*?)</figure>",
                setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
            ).find(scopedHtml)?.groupValues?.get(1).orEmpty()
            val entryContentHtml = Regex(
                "<div\\b[^>]*class=\"[^\"]*entry-content[^\"]*\"[^>]*>(.*?)</div>",
                setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
            ).find(scopedHtml)?.groupValues?.get(1).orEmpty()
            val featuredImage = MinduRepository.extractImgUrlsFromFragment(featuredFigureHtml).firstOrNull()
            if (!featuredImage.isNullOrBlank()) {
                val featuredCleanUrl = MinduRepository.toFeaturedLargeImageUrl(featuredImage)
                result = result.copy(thumbnailUrl = featuredCleanUrl)
                // The cleaned URL is also stored in knownPostThumbnails under the post id, only for
                // positive ids.
                if (article.id > 0) MinduRepository.knownPostThumbnails[article.id] = featuredCleanUrl
            } else {
                // 退化：文章正文里第一张图，正文为空时用 article 块。
                // 只在结果对象的 thumbnailUrl 还不是真正的配图时才允许覆盖。
                val fallbackContent = entryContentHtml.ifBlank {
                    // If no article element matched, this is empty, so the fallback never scans the
                    // whole page.
                    articleSection?.groupValues?.get(1).orEmpty()
                }
                val firstImage = MinduRepository.extractImgUrlsFromFragment(fallbackContent).firstOrNull()
                if (!firstImage.isNullOrBlank()) {
                    val webContentUrl = MinduRepository.toFeaturedLargeImageUrl(firstImage)
                    // 仅当当前 thumbnailUrl 为空、判定为无效或被判定为占位图时，才用正文图覆盖
                    val currentThumb = result.thumbnailUrl
                    // A real featured image is kept; only a missing, invalid or placeholder thumbnail
                    // is replaced by the body image.
                    val needsOverride = currentThumb.isNullOrBlank() ||
                        !MinduRepository.isValidArticleImageUrl(currentThumb) ||
                        MinduRepository.isFallbackOrPlaceholderImageUrl(currentThumb)
                    if (needsOverride) {
                        result = result.copy(thumbnailUrl = webContentUrl)
                    }
                }
            }

            // 最后兜底：仅在结果仍然没有任何配图（thumbnail 缺失/无效/占位，正文也没有图片块）时才查 WP REST media；
            // 一旦已经有可用的 thumbnailUrl、或正文中已解析出图片块，就直接放行，不再调用媒体接口
            val currentThumbnail = result.thumbnailUrl
            // The media request needs a still-unusable thumbnail, no image blocks, a positive id, and
            // an id other than 2139.
            val needMediaFallback = (currentThumbnail.isNullOrBlank() ||
                !MinduRepository.isValidArticleImageUrl(currentThumbnail) ||
                MinduRepository.isFallbackOrPlaceholderImageUrl(currentThumbnail)) &&
                !result.blocks.any { it is ContentBlock.ImageBlock } &&
                article.id > 0 && article.id != 2139
            if (needMediaFallback) {
                // Failures here, such as a body that is not a JSON array, are absorbed and leave the
                // thumbnail as it was.
                runCatching {
                    val mediaUrl =
                        "https://www.sample-site.example/index.php?rest_route=/wp/v2/media&parent=${article.id}&per_page=5&_fields=id,source_url,media_type"
                    val mediaJson = MinduRepository.httpGet(mediaUrl)
                    val mediaArr = JSONArray(mediaJson)
                    // At most five attachments are requested; the first valid image in response order
                    // wins and stops the loop.
                    for (j in 0 until mediaArr.length()) {
                        val item = mediaArr.getJSONObject(j)
                        val type = item.optString("media_type", "")
                        val raw = MinduRepository.normalizeAssetUrl(item.optString("source_url", ""))
                        // An item counts as an image by its media type or by its extension with an
                        // optional query, e.g. a URL ending in .PNG?w=300.
                        val isImage = type == "image" ||
                            raw.matches(Regex(".*\\.(jpg|jpeg|png|webp|gif)(\\?.*)?$", RegexOption.IGNORE_CASE))
                        if (isImage && MinduRepository.isValidArticleImageUrl(raw)) {
                            result = result.copy(thumbnailUrl = raw)
                            break
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // 解析失败时保留已得到的部分结果
        }

        // Clamping runs after the try, so partial results and an incoming negative count both end at
        // zero, e.g. -1 becomes 0.
        if (result.viewCount < 0) {
            result = result.copy(viewCount = 0)
        }
        result
    }

    suspend fun fetchCategories(): Result<List<MinduCategory>> = withContext(Dispatchers.IO) {
        loadCategories()
    }

    /*
     * Fetches categories once, keeps top-level ones that have posts, and builds each MinduCategory
     * from API text plus preset colour, phrase and banner. The kept list is ordered by post count, and
     * the preset list is used when nothing qualifies.
     */
    /**
     * 获取有文章的顶级分类，描述缺失时用预设补全，并附加配色与封面；无结果时返回预设分类。
     */
    private fun loadCategories(): Result<List<MinduCategory>> {
        return try {
            val url = "https://www.site.example/index.php?rest_route=/wp/v2/categories&per_page=50&_fields=id,name,description,count,parent"
            val json = MinduRepository.httpGet(url)
            val arr = JSONArray(json)
            val cats = mutableListOf<MinduCategory>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val id = o.optInt("id")
                val count = o.optInt("count", 0)
                val parent = o.optInt("parent", 0)
                // A category with count 3 but parent 7 is a child and is skipped, as is any with count
                // 0.
                if (count > 0 && parent <= 0) {
                    val name = MinduRepository.cleanHtmlText(o.optString("name", ""))
                    val apiDesc = MinduRepository.cleanHtmlText(o.optString("description", "")).trim()
                    val preset = MinduPresetCategories.getCategoryById(id)
                    val phrase = MinduPresetCategories.getEightCharPhrase(id)
                    // API description wins when non-blank after cleaning; otherwise the preset text,
                    // then a fixed default when no preset matches the id.
                    val desc = when {
                        apiDesc.isNotBlank() -> apiDesc
                        else -> preset?.description ?: "福州十邑特色乡土文化专栏"
                    }
                    val color = preset?.badgeColor ?: MinduPresetCategories.getCategoryColor(id)
                    val bannerUrl = preset?.bannerImageUrl.orEmpty()
                    cats.add(
                        MinduCategory(
                            id,
                            name,
                            desc,
                            count,
                            0,
                            color,
                            phrase,
                            bannerUrl,
                            phrase
                        )
                    )
                }
            }
            // Ties keep API order because the sort is stable; e.g. counts 2, 9, 2 become 9, 2, 2.
            if (cats.size > 1) {
                cats.sortByDescending { it.count }
            }
            // An empty filtered list means the preset categories are returned, still as success.
            Result.success(if (cats.isNotEmpty()) cats else MinduPresetCategories.allCategories)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── 底层 HTTP ──
    internal fun httpGet(urlStr: String, bypassCache: Boolean = false): String {
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "GET"
            // Waits up to 12 s to connect and then up to 15 s between reads before a timeout
            // exception ends the call.
            connectTimeout = 12_000
            readTimeout = 15_000
            if (bypassCache) {
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                setRequestProperty("Pragma", "no-cache")
            }
            setRequestProperty("Accept", "application/json, text/html")
            setRequestProperty("User-Agent", "RalbeNorAndroidApp/6.17 (Android; Native Compose Reader)")
        }
        try {
            // A failed response carries its body on errorStream, so reading it lets the thrown
            // message include the server's text.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            // forEachLine drops line breaks, so a body sent over several lines comes back joined
            // into one line.
            val body = BufferedReader(InputStreamReader(stream, "UTF-8")).use { reader ->
                buildString { reader.forEachLine { append(it) } }
            }
            if (conn.responseCode !in 200..299) {
                // For example, a 404 with a long HTML page becomes "HTTP 404: " followed by its
                // first 200 characters.
                throw RuntimeException("HTTP ${conn.responseCode}: ${body.take(200)}")
            }
            return body
        } finally {
            // Runs on both return and throw, so the connection is always released.
            conn.disconnect()
        }
    }

    /*
     * Turns one WordPress REST post or page JSON object into a MinduArticle, and keeps a shared
     * id-to-cover cache fed from listing-card HTML. parseArticleJson reads fields in a fixed order:
     * dates, title, categories mapped to top-level ids, Yoast author and reading time, and comment
     * count. It then parses content blocks, picks a cover through a six-step fallback chain, and works
     * out the author, media flags, excerpt and likes. Its last cover step reads knownPostThumbnails,
     * so that step only helps once harvestPostThumbnailsFromHtml has seen a card for the same id.
     */
    /**
     * Missing keys fall back to defaults rather than throwing: id 0, an empty date, a link built
     * from the id, and fallbackCategoryName as the title when the cleaned title is blank. isPage
     * only matters when no category survives.
     */
    fun parseArticleJson(obj: JSONObject, isPage: Boolean = false, fallbackCategoryName: String = ""): MinduArticle {
        val id = obj.optInt("id", 0)
        val rawDate = obj.optString("date", "")
        val date = formatWpDate(rawDate)
        val shortTime = formatShortTime(rawDate)
        val shortDateWithWeek = formatShortDateWithWeek(rawDate)
        val link = obj.optString("link", "https://www.news-portal.example/?p=$id")
        val titleObj = obj.optJSONObject("title")
        val titleRaw = titleObj?.optString("rendered", "") ?: ""
        val title = cleanHtmlText(titleRaw).ifBlank { fallbackCategoryName }
        
        val contentObj = obj.optJSONObject("content")
        val contentRendered = contentObj?.optString("rendered", "") ?: ""

        // 提取摘要/简介
        val excerptObj = obj.optJSONObject("excerpt")
        val excerptRaw = excerptObj?.optString("rendered", "") ?: ""

        // 获取所有分类 ID，并归一化到一级分类
        val catIds = mutableListOf<Int>()
        val catNames = mutableListOf<String>()
        val categoriesArr = obj.optJSONArray("categories")
        if (categoriesArr != null) {
            for (i in 0 until categoriesArr.length()) {
                val cid = categoriesArr.optInt(i)
                // optInt yields 0 for non-numeric entries, so those and non-positive ids are
                // skipped.
                if (cid > 0) {
                    val topId = MinduPresetCategories.normalizeToTopCategoryId(cid)
                    // Several subcategories can map to one top id, and this check keeps catIds
                    // unique and index-aligned with catNames. For example, if ids 12 and 15 both
                    // normalise to 3, the result is [3] with a single name.
                    if (!catIds.contains(topId)) {
                        catIds.add(topId)
                        catNames.add(MinduPresetCategories.getCategoryName(topId))
                    }
                }
            }
        }

        // With no usable category, posts get a fixed default name and pages get the caller's
        // fallback. catIds stays empty in both cases, so the two lists can differ in length.
        if (catNames.isEmpty()) catNames.add(if (isPage) fallbackCategoryName else "闽都文化")
        
        // 解析 Yoast 头部 SEO 元数据
        val yoast = obj.optJSONObject("yoast_head_json")
        // A missing or blank Yoast author becomes the literal default editor name, which the next
        // step replaces with the site label. rawAuthor itself is still returned as editorName.
        val rawAuthor = yoast?.optString("author", "")?.trim()?.takeIf { it.isNotBlank() } ?: "sample editor"
        // 默认编辑名称替换为站点名称
        val fallbackAuthor = if (rawAuthor.equals("sample editor", ignoreCase = true)) {
            "示例资讯"
        } else {
            rawAuthor
        }
        // Reading time comes from the Yoast twitter_misc map under its label key and defaults to a
        // three-minute string.
        val readingTime = yoast?.optJSONObject("twitter_misc")?.optString("预计阅读时间", "")?.takeIf { it.isNotBlank() } ?: "3 分钟"
        
        val schema = yoast?.optJSONObject("schema")
        val graphArr = schema?.optJSONArray("@graph")
        var commentCount = 0
        // Only the first graph node carrying commentCount is used. A non-numeric value there gives
        // 0 and still ends the search.
        if (graphArr != null) {
            for (i in 0 until graphArr.length()) {
                val item = graphArr.optJSONObject(i) ?: continue
                if (item.has("commentCount")) {
                    commentCount = item.optInt("commentCount", 0)
                    break
                }
            }
        }
        
        // 解析内容块 (图片与段落)
        val blocks = parseHtmlToBlocks(contentRendered)
        
        var thumbnailUrl = ""
        
        // 1. 优先从 _embedded 的特色图片提取
        val embedded = obj.optJSONObject("_embedded")
        val mediaArr = embedded?.optJSONArray("wp:featuredmedia")
        // Only the first featured media entry is read. Sizes are tried in the listed order, and
        // later iterations are skipped once thumbnailUrl is set. For example, an invalid large
        // size plus a valid medium_large yields medium_large.
        if (mediaArr != null && mediaArr.length() > 0) {
            val mediaObj = mediaArr.optJSONObject(0)
            val sizes = mediaObj?.optJSONObject("media_details")?.optJSONObject("sizes")
            listOf("large", "medium_large", "full", "medium").forEach { k ->
                if (thumbnailUrl.isBlank()) {
                    val raw = sizes?.optJSONObject(k)?.optString("source_url", "") ?: ""
                    val candidate = normalizeAssetUrl(raw)
                    if (isValidArticleImageUrl(candidate)) {
                        thumbnailUrl = candidate
                    }
                }
            }
            // The media's own source_url is tried only when no listed size passed validation.
            if (thumbnailUrl.isBlank()) {
                val fullUrl = mediaObj?.optString("source_url", "") ?: ""
                val candidate = normalizeAssetUrl(fullUrl)
                if (isValidArticleImageUrl(candidate)) {
                    thumbnailUrl = candidate
                }
            }
        }
        
        // 2. 从 og_image 提取
        if (thumbnailUrl.isBlank()) {
            // Open Graph images are scanned in order, and the first valid URL wins.
            val ogImageArr = yoast?.optJSONArray("og_image")
            if (ogImageArr != null && ogImageArr.length() > 0) {
                for (i in 0 until ogImageArr.length()) {
                    val obj = ogImageArr.optJSONObject(i)
                    val raw = obj?.optString("url", "") ?: ""
                    val candidate = normalizeAssetUrl(raw)
                    if (isValidArticleImageUrl(candidate)) {
                        thumbnailUrl = candidate
                        break
                    }
                }
            }
        }

        // 3. 正文第一个图片块
        if (thumbnailUrl.isBlank()) {
            val firstImgBlock = blocks.filterIsInstance<ContentBlock.ImageBlock>().firstOrNull()
            // Unlike the earlier steps, the block URL is not passed through normalizeAssetUrl
            // before it is checked.
            if (firstImgBlock != null && isValidArticleImageUrl(firstImgBlock.url)) {
                thumbnailUrl = firstImgBlock.url
            }
        }

        // 4. 正文 HTML 中的第一个 <img>
        if (thumbnailUrl.isBlank()) {
            // The first extracted URL is taken as-is once it is non-blank; no image check is
            // applied at this step.
            val rawImg = extractImgUrlsFromFragment(contentRendered).firstOrNull()
            if (!rawImg.isNullOrBlank()) {
                thumbnailUrl = rawImg
            }
        }
        
        // 5. 兜底：schema 中必须是真实 jpg/png/webp/gif，跳过机构 / 人物 / logo
        if (thumbnailUrl.isBlank() && graphArr != null) {
            for (i in 0 until graphArr.length()) {
                val item = graphArr.optJSONObject(i) ?: continue
                val type = item.optString("@type", "").lowercase()
                val refId = item.optString("@id", "").lowercase()
                // Organisation and person nodes, and logo or person schema ids, are skipped by
                // substring match on the lowercased @type and @id. Their logos and avatars
                // therefore never become covers.
                val skipSchema = type.contains("organization") ||
                    type.contains("person") ||
                    refId.contains("/schema/logo") ||
                    refId.contains("/schema/person")
                if (skipSchema) continue
                // Within each node, thumbnailUrl is preferred, then contentUrl, then url.
                val raw = item.optString("thumbnailUrl", "").ifBlank {
                    item.optString("contentUrl", "").ifBlank { item.optString("url", "") }
                }
                val candidate = normalizeAssetUrl(raw)
                if (!isValidArticleImageUrl(candidate)) continue
                // Besides passing validation, the URL must end in an image extension, optionally
                // followed by a query string. So a.jpg?w=300 passes, while a.jpg#x or /image does
                // not.
                if (candidate.matches(Regex(".*\\.(jpg|jpeg|png|webp|gif)(\\?.*)?$", RegexOption.IGNORE_CASE))) {
                    thumbnailUrl = candidate
                    break
                }
            }
        }

        // 6. 使用从卡片 HTML 收集到的封面
        if (thumbnailUrl.isBlank()) {
            // Yields an empty string when no card for this id was harvested, so the article can
            // end with no cover.
            thumbnailUrl = knownPostThumbnails[id].orEmpty()
        }

        // 提取作者/来源
        // 1. 尝试从正文第一个 SubtitleAuthor 块提取
        // 2. 如果没有，尝试从正文 HTML 中提取作者
        val firstSubtitle = blocks.filterIsInstance<ContentBlock.SubtitleAuthor>().firstOrNull()
        // A subtitle line counts as a byline only when it is 2 to 16 characters long; otherwise
        // the author is sought in the HTML. Either path falls back to the Yoast-derived name when
        // cleaning leaves nothing.
        val finalAuthor = if (firstSubtitle != null && firstSubtitle.text.length in 2..16) {
            cleanAuthorDisplayName(firstSubtitle.text).ifBlank { fallbackAuthor }
        } else {
            extractLiteraryAuthorFromHtml(contentRendered).ifBlank { fallbackAuthor }
        }

        // Flags are set from parsed blocks or from raw markup, so media the block parser drops is
        // still detected. Audio also counts bare links to common audio file extensions.
        val hasVideo = blocks.any { it is ContentBlock.VideoBlock } ||
            contentRendered.contains("<video", ignoreCase = true)
        val hasAudio = blocks.any { it is ContentBlock.AudioBlock } ||
            contentRendered.contains("<audio", ignoreCase = true) ||
            Regex("https?://[^\\s\"'<>]+\\.(mp3|m4a|wav|ogg|aac)(\\?[^\\s\"'<>]*)?", RegexOption.IGNORE_CASE).containsMatchIn(contentRendered)

        // 清理摘要，若以 SubtitleAuthor 作者行开头则将其剥离
        var cleanedExcerpt = cleanHtmlText(excerptRaw).replace("\u2026", "...")
        // The excerpt is compared with the raw subtitle text, not the cleaned author name. When it
        // does not start with that text, the site-label prefix is stripped instead.
        if (firstSubtitle != null && cleanedExcerpt.startsWith(firstSubtitle.text)) {
            cleanedExcerpt = cleanedExcerpt.removePrefix(firstSubtitle.text).trim()
        } else {
            cleanedExcerpt = cleanedExcerpt.removePrefix("示例资讯").trim()
        }
        
        // An empty excerpt is rebuilt from paragraph texts joined by spaces and cut to 130
        // characters. For example, paragraphs of 100 and 80 characters give the first 130 of 181.
        if (cleanedExcerpt.isBlank()) {
            cleanedExcerpt = blocks.filterIsInstance<ContentBlock.Paragraph>().joinToString(" ", transform = { it.text }).take(130)
        }

        // 去除摘要开头与作者重复的部分
        cleanedExcerpt = stripLeadingAuthorFromExcerpt(cleanedExcerpt, finalAuthor)

        // 提取点赞数，浏览量初始为 0
        val viewsCount = 0
        var likesCount = 0
        val metaObj = obj.optJSONObject("meta")
        
        // 提取可能的点赞数 (Zan)
        val zanKeys = listOf("specs_zan", "likes", "dot_good", "post_likes_count", "_post_like_count", "zan")
        // Keys are tried in list order, and for each key the top-level field wins over meta. The
        // first non-negative integer ends the search, and non-numeric strings are skipped.
        for (key in zanKeys) {
            val directVal = obj.optString(key, "").toIntOrNull()
            if (directVal != null && directVal >= 0) {
                likesCount = directVal
                break
            }
            val metaVal = metaObj?.optString(key, "")?.toIntOrNull()
            if (metaVal != null && metaVal >= 0) {
                likesCount = metaVal
                break
            }
        }

        return MinduArticle(
            id = id,
            title = title,
            excerpt = cleanedExcerpt,
            date = date,
            shortTime = shortTime,
            shortDateWithWeek = shortDateWithWeek,
            commentCount = commentCount,
            viewCount = viewsCount,
            likeCount = likesCount,
            author = finalAuthor,
            readingTime = readingTime,
            link = link,
            thumbnailUrl = thumbnailUrl,
            categoryIds = catIds,
            categoryNames = catNames,
            rawHtmlContent = contentRendered,
            blocks = blocks,
            hasVideo = hasVideo,
            hasAudio = hasAudio,
            editorName = rawAuthor
        )
    }

    /** 从卡片 HTML 中收集文章 id 与封面 URL 的对应关系 */
    internal fun harvestPostThumbnailsFromHtml(html: String) {
        // Blank input returns at once and leaves the map untouched.
        if (html.isBlank()) return
        // Any exception during matching is swallowed, and entries added before it stay in place.
        runCatching {
            // Matches a card tag whose data-url carries a ?p= or &p= id and whose data-img
            // attribute appears later in the same tag.
            val dataImgPattern = "data-url=[\"'][^\"']*[?&]p=(\\d+)[\"'][^>]*data-img=[\"']([^\"']+)[\"']"
            Regex(dataImgPattern, setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).findAll(html).forEach { m ->
                val id = m.groupValues[1].toIntOrNull() ?: return@forEach
                val u = normalizeAssetUrl(m.groupValues[2])
                // Ids of 0 and URLs that fail validation are dropped. A match for an id already
                // stored replaces its URL.
                if (id > 0 && isValidArticleImageUrl(u)) knownPostThumbnails[id] = u
            }
            // Covers a second layout: an anchor linking to ?p=id whose first child is a
            // thumbnail-wrap div holding an img, with only whitespace between the tags. Because
            // this pass runs second, its URL overwrites a data-img match for the same id.
            val thumbnailWrapPattern = "<a\\b[^>]*href=[\"'][^\"']*[?&]p=(\\d+)[\"'][^>]*>\\s*<div[^>]*class=[\"'][^\"']*thumbnail-wrap[^\"']*[\"'][^>]*>\\s*<img\\b[^>]*src=[\"']([^\"']+)[\"']"
            Regex(thumbnailWrapPattern, setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).findAll(html).forEach { m ->
                val id = m.groupValues[1].toIntOrNull() ?: return@forEach
                val u = normalizeAssetUrl(m.groupValues[2])
                if (id > 0 && isValidArticleImageUrl(u)) knownPostThumbnails[id] = u
            }
        }
    }

    /*
     * Cleans up and fills in article image URLs for a WordPress-style news site. Listing articles pass
     * through resolveMissingArticleThumbnails, which keeps a usable thumbnail, reuses one cached per
     * post id, or downloads the post page and takes the first image it finds. isValidArticleImageUrl
     * rejects logos, avatars and ad images and requires an http(s) scheme, while
     * isFallbackOrPlaceholderImageUrl also flags category banners. The size helpers rewrite the
     * -WIDTHxHEIGHT suffix of uploads so callers can try several sizes in order, and the fragment
     * parsers pull image and audio links out of raw HTML.
     */
    private const val BASE_URL = "https://www.news-site.example"
    /** 分类封面图 URL：只要某篇文章命中这些 URL，说明它拿到的是分类图，应丢弃不当主图。*/
    private val categoryBannerUrls: Set<String> by lazy {
        // Built on first use, from normalized banner URLs, so that the membership test in
        // isFallbackOrPlaceholderImageUrl compares URLs in the same form.
        MinduPresetCategories.allPoolCategories
            .mapNotNull { it.bannerImageUrl.takeIf { url -> url.isNotBlank() }?.let(::normalizeAssetUrl) }
            .toSet()
    }

    /** 为缺图或只有占位图的文章补齐缩略图：先查缓存，再抓取文章页面取第一张有效图片。*/
    private fun resolveMissingArticleThumbnails(articles: List<MinduArticle>): List<MinduArticle> {
        return articles.map { item ->
            var article = item
            // A thumbnail that is valid and not a placeholder is kept unchanged and remembered, so
            // a later list that lacks it can reuse it without a network request.
            if (article.thumbnailUrl.isNotBlank() &&
                isValidArticleImageUrl(article.thumbnailUrl) &&
                !isFallbackOrPlaceholderImageUrl(article.thumbnailUrl)
            ) {
                knownPostThumbnails[article.id] = article.thumbnailUrl
            } else {
                // The cache only ever holds URLs that passed isValidArticleImageUrl, but the check
                // is repeated in case the rules tighten.
                val cached = knownPostThumbnails[article.id].orEmpty()
                if (cached.isNotBlank() && isValidArticleImageUrl(cached)) {
                    article = article.copy(thumbnailUrl = cached)
                } else if (article.id > 0 && article.id != 2139) {
                    val fetched = runCatching {
                        val html = httpGet("$BASE_URL/?p=${article.id}")
                        // The search is narrowed to the article element whose id matches this
                        // post, so images from sidebars or related posts are not picked up. If no
                        // such element is found, the whole page is searched.
                        val body = Regex(
                            "<article\\b[^>]*id=\"post-${article.id}\"[^>]*>(.*?)</article>",
                            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
                        ).find(html)?.groupValues?.get(1) ?: html
                        val featured = Regex(
                            "<figure\\b[^>]*class=\"[^\"]*single-featured-image[^\"]*\"[^>]*>(.*?)</figure>",
                            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
                        ).find(body)?.groupValues?.get(1).orEmpty()
                        val content = Regex(
                            "<div\\b[^>]*class=\"[^\"]*entry-content[^\"]*\"[^>]*>(.*?)</div>",
                            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
                        ).find(body)?.groupValues?.get(1).orEmpty()
                        // The featured figure is preferred, and the entry content is used only
                        // when no featured figure was found.
                        val fragment = featured.ifBlank { content }
                        extractImgUrlsFromFragment(fragment).firstOrNull().orEmpty()
                    }.getOrDefault("")
                    article = if (fetched.isNotBlank() && isValidArticleImageUrl(fetched)) {
                        knownPostThumbnails[article.id] = fetched
                        article.copy(thumbnailUrl = fetched)
                    } else {
                        // A failed lookup clears the old placeholder, so callers see a blank
                        // thumbnail. Nothing is cached in this case, so the next call tries the
                        // fetch again.
                        article.copy(thumbnailUrl = "")
                    }
                }
            }
            article
        }
    }

    fun isFallbackOrPlaceholderImageUrl(url: String): Boolean {
        // Blank counts as a placeholder, while isValidArticleImageUrl treats blank as invalid, so
        // both checks agree that blank is unusable.
        if (url.isBlank()) return true
        val normalized = normalizeAssetUrl(url)
        val lower = normalized.lowercase(Locale.ROOT)
        if (lower.endsWith("mindu-default-cover.png") ||
            lower.contains("weblogo") ||
            lower.contains("solar-persimmon")
        ) {
            return true
        }
        // 命中分类封面图 → 不是这篇文章自己的主图
        return normalized in categoryBannerUrls
    }

    fun isValidArticleImageUrl(url: String): Boolean {
        if (url.isBlank()) return false
        val lower = url.lowercase(Locale.ROOT)
        if (
            lower.endsWith("/logo.png") ||
            lower.endsWith("/logo.jpg") ||
            lower.endsWith("/newlogo.png") ||
            lower.endsWith("/newlogo1.png") ||
            lower.contains("weblogo") ||
            lower.contains("solar-persimmon") ||
            lower.contains("mindu-default-cover") ||
            lower.contains("ifenglogo") ||
            lower.contains("screenshot-2021-03-26") ||
            lower.contains("gravatar.com") ||
            lower.contains("/wp-content/uploads/ad/")
        ) {
            return false
        }
        // Relative or scheme-less URLs fail here, so callers must pass absolute URLs.
        return lower.startsWith("http://") || lower.startsWith("https://")
    }

    fun stripImageDimensions(url: String): String {
        // Removes a size suffix only when it sits right before the extension and an optional
        // query. For example, a-300x200.jpg?v=1 becomes a.jpg?v=1, while a-300x200-b.jpg is left
        // unchanged.
        return url.replace(Regex("-\\d+x\\d+(?=\\.[a-zA-Z]+(\\?.*)?$)"), "")
    }

    /** WordPress 上传图是否带裁切缩略图后缀，例如 -300x200.jpg。*/
    fun isCroppedThumbUrl(url: String): Boolean {
        if (url.isBlank()) return false
        // Only these four crop sizes count, so a suffix such as -1024x768 is treated as a full
        // image.
        return Regex("-(?:300x200|380x220|608x350|150x150)(?=\\.[a-zA-Z0-9]+(\\?.*)?$)", RegexOption.IGNORE_CASE)
            .containsMatchIn(url)
    }

    /** 取大图：裁切缩略图去掉尺寸后缀，其余原样返回。*/
    fun toFeaturedLargeImageUrl(url: String): String {
        val normalized = normalizeAssetUrl(url)
        if (normalized.isBlank()) return ""
        // Normalizing happens first so that blank and cropped checks see the same URL that is
        // returned.
        return if (isCroppedThumbUrl(normalized)) stripImageDimensions(normalized) else normalized
    }

    fun toWpSizedImageUrl(url: String, sizeSuffix: String = "-300x200"): String {
        // URLs outside WordPress uploads are returned unchanged, which makes every sized variant
        // of such a URL equal to the input.
        if (url.isBlank() || !url.contains("/wp-content/uploads/", ignoreCase = true)) return url
        val stripped = stripImageDimensions(url)
        // Any old suffix is removed first, so sizes never stack. For example,
        // uploads/a-150x150.jpg with -380x220 becomes uploads/a-380x220.jpg. When there is no
        // query, the empty second group adds nothing.
        return stripped.replaceFirst(Regex("(\\.[a-zA-Z0-9]+)(\\?.*)?$"), "$sizeSuffix$1$2")
    }

    fun buildCandidateImageUrls(primaryUrl: String, preferThumbnail: Boolean): List<String> {
        val normalized = normalizeAssetUrl(primaryUrl)
        if (!isValidArticleImageUrl(normalized)) return emptyList()
        val stripped = stripImageDimensions(normalized)
        val thumb300 = toWpSizedImageUrl(stripped, "-300x200")
        val thumb380 = toWpSizedImageUrl(stripped, "-380x220")
        val thumb608 = toWpSizedImageUrl(stripped, "-608x350")
        // For thumbnails, small sizes are tried first. For a cropped URL, the full image comes
        // first: uploads/a-300x200.jpg gives a.jpg, a-300x200.jpg, a-608x350.jpg, a-380x220.jpg,
        // and the repeated a-300x200.jpg is then dropped.
        val orderedCandidates = when {
            preferThumbnail -> listOf(thumb300, thumb380, normalized, stripped)
            isCroppedThumbUrl(normalized) -> listOf(
                stripped,
                normalized,
                thumb608,
                thumb380,
                thumb300
            )
            else -> listOf(
                normalized,
                stripped,
                thumb608,
                thumb380,
                thumb300
            )
        }
        // distinct keeps the first position of each URL, so non-upload URLs collapse to a single
        // candidate.
        return orderedCandidates.filter { it.isNotBlank() }.distinct()
    }

    private fun extractImgUrlsFromFragment(fragment: String): List<String> {
        val value = mutableListOf<String>()
        val imgRegex = Regex(
            "<img\\b[^>]*>",
            RegexOption.IGNORE_CASE
        )
        // Lazy-load attributes are checked before src because src often holds only a tiny
        // placeholder.
        val attrNames = listOf("data-original", "data-src", "data-lazy-src", "src")
        imgRegex.findAll(fragment).forEach { match ->
            val tag = match.value
            val tagLower = tag.lowercase(Locale.ROOT)
            // Emoji and smiley images are skipped so they never become a post's thumbnail.
            if (tagLower.contains("wp-smiley") || tagLower.contains("class=\"emoji\"") || tagLower.contains("class='emoji'")) {
                return@forEach
            }
            var imgUrl = ""
            for (attr in attrNames) {
                val attrRegex = Regex("\\b$attr\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                val found = attrRegex.find(tag)?.groupValues?.get(1)?.trim().orEmpty()
                // Inline data:image values are placeholders, so the search moves on to the next
                // attribute.
                if (found.isNotBlank() && !found.startsWith("data:image")) {
                    imgUrl = found
                    break
                }
            }
            if (imgUrl.isBlank()) {
                val srcsetRegex = Regex("\\bsrcset\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                val srcset = srcsetRegex.find(tag)?.groupValues?.get(1)?.trim().orEmpty()
                if (srcset.isNotBlank()) {
                    // Takes the URL of the first srcset entry. For example, a.jpg 300w, b.jpg 600w
                    // gives a.jpg.
                    imgUrl = srcset.split(",").firstOrNull()?.trim()?.split("\\s+".toRegex())?.firstOrNull().orEmpty()
                }
            }
            val normalized = normalizeAssetUrl(imgUrl)
            // The list keeps document order without duplicates, so the first item is the first
            // usable image on the page.
            if (isValidArticleImageUrl(normalized) && !value.contains(normalized)) {
                value.add(normalized)
            }
        }
        return value
    }

    internal fun extractAudioUrlsFromFragment(fragment: String): List<String> {
        val value = mutableListOf<String>()
        val audioRegex = Regex(
            "<audio\\b[^>]*>.*?</audio>|<audio\\b[^>]*>",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        )
        audioRegex.findAll(fragment).forEach { audioMatch ->
            val audioTag = audioMatch.value
            // The regex can match a whole audio element, so src may come from a nested source tag.
            // href is tried only when there is no src at all.
            val srcMatch = Regex("\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).find(audioTag)
                ?: Regex("\\bhref\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).find(audioTag)
            val raw = srcMatch?.groupValues?.get(1)?.trim().orEmpty()
            // Strips a trailing _=digits cache parameter, so x.mp3?_=2 becomes x.mp3 and matches
            // the same file from a plain link.
            val normalized = normalizeAssetUrl(raw).replace(Regex("[?&]_=\\d+$"), "")
            if (normalized.isNotBlank() && !value.contains(normalized)) {
                value.add(normalized)
            }
        }
        // Plain links to common audio file types are added after the audio tags, and duplicates of
        // URLs already found are skipped.
        val audioDirectRegex = Regex(
            "<a\\b[^>]*\\bhref\\s*=\\s*[\"']([^\"']+\\.(?:mp3|m4a|wav|ogg|aac)(?:\\?[^\"']*)?)[\"'][^>]*>",
            RegexOption.IGNORE_CASE
        )
        audioDirectRegex.findAll(fragment).forEach { linkMatch ->
            val raw = linkMatch.groupValues.getOrNull(1)?.trim().orEmpty()
            val normalized = normalizeAssetUrl(raw).replace(Regex("[?&]_=\\d+$"), "")
            if (normalized.isNotBlank() && !value.contains(normalized)) {
                value.add(normalized)
            }
        }
        return value
    }

    /*
     * Turns an HTML article body into an ordered list of ContentBlock items, and normalizes the media
     * URLs found in it. parseHtmlToBlocks scans the HTML once with a single alternation regex. It
     * walks the matches in document order and dispatches each one by its opening tag, appending
     * images, video, audio, headings, quotes, paragraphs or a subtitle line to one mutable list. Video
     * src values go through normalizeAssetUrl before they are compared for duplicates. Caption tags
     * rewrite the block appended just before them instead of adding their own, so match order decides
     * where a caption lands.
     */
    /**
     * Returns an empty list for blank input. Otherwise the result keeps source order, with any
     * inline media emitted just before the text block that contained it.
     */
    fun parseHtmlToBlocks(html: String): List<ContentBlock> {
        if (html.isBlank()) return emptyList()
        // Every branch below reads this list to check for duplicates or to find the last block, so
        // blocks must be appended in document order.
        val blocks = mutableListOf<ContentBlock>()
        // 1. Explicit metadata elements + 2. Block tags that contain mixed contents
        val blockRegex = Regex(
            "(<video\\b[^>]*>.*?</video>|<audio\\b[^>]*>.*?</audio>|<figcaption\\b[^>]*>.*?</figcaption>|<dd\\b[^>]*class=\"[^\"]*wp-caption-text[^\"]*\"[^>]*>.*?</dd>|<h([1-6])\\b[^>]*>.*?</h\\2>|<blockquote\\b[^>]*>.*?</blockquote>|<pre\\b[^>]*>.*?</pre>|<p\\b[^>]*>.*?</p>|<li\\b[^>]*>.*?</li>|<img\\b[^>]*>)",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        )
        // findAll returns non-overlapping matches, so an img, audio or video nested inside a
        // matched p, li, h or blockquote is never its own match. That is why those branches pull
        // inline media out of their chunk themselves. In the pattern, group 2 holds the heading
        // digit and \2 requires a matching closing level.
        val matches = blockRegex.findAll(html).toList()
        if (matches.isEmpty()) {
            // Fallback for pure fragments that don't contain block tags
            extractImgUrlsFromFragment(html).forEach { blocks.add(ContentBlock.ImageBlock(it, "")) }
            // Fragments with no recognised tags still yield their images first, then audio, then
            // any remaining text as one Paragraph.
            extractAudioUrlsFromFragment(html).forEach { blocks.add(ContentBlock.AudioBlock(it, "")) }
            val text = cleanHtmlBlockText(html)
            if (text.isNotBlank()) blocks.add(ContentBlock.Paragraph(text))
            return blocks
        }

        // Flag to identify if the upcoming paragraph is the first paragraph of the article.
        // If it is centered and short, we treat it as the article subtitle/author and don't indent it.
        var isFirstParagraph = true

        for (match in matches) {
            val chunk = match.value
            val lower = chunk.lowercase(Locale.ROOT)

            // Branch order matters: "<pre" also starts with "<p", so the pre branch must stay
            // above the p/li branch or preformatted text would be indented and parsed as a normal
            // paragraph.
            when {
                lower.startsWith("<video") -> {
                    val src = Regex(
                        "src\\s*=\\s*[\"']([^\"']+)[\"']",
                        RegexOption.IGNORE_CASE
                    ).find(chunk)?.groupValues?.get(1)?.let { normalizeAssetUrl(it) }.orEmpty()
                    // A video URL already present anywhere in the list is skipped, even if it
                    // reappears much later in the article.
                    if (src.isNotBlank() && blocks.none { it is ContentBlock.VideoBlock && it.url == src }) {
                        blocks.add(ContentBlock.VideoBlock(src, ""))
                    }
                }

                lower.startsWith("<audio") -> {
                    extractAudioUrlsFromFragment(chunk).forEach { audioUrl ->
                        if (blocks.none { it is ContentBlock.AudioBlock && it.url == audioUrl }) {
                            blocks.add(ContentBlock.AudioBlock(audioUrl, ""))
                        }
                    }
                }

                lower.startsWith("<img") -> {
                    val imgUrls = extractImgUrlsFromFragment(chunk)
                    // Unlike video and audio, images are not deduplicated, so a repeated img
                    // yields repeated ImageBlocks.
                    imgUrls.forEach { blocks.add(ContentBlock.ImageBlock(it, "")) }
                }

                // The regex only matches dd elements whose class contains wp-caption-text, so
                // other definition-list items never reach this branch.
                lower.startsWith("<figcaption") || lower.startsWith("<dd") -> {
                    val caption = cleanHtmlBlockText(chunk)
                    if (caption.isNotBlank()) {
                        // Associate with the last ImageBlock, VideoBlock or AudioBlock if it has no caption yet
                        val lastIdx = blocks.lastIndex
                        val lastBlock = blocks.lastOrNull()
                        // A caption attaches only when the immediately preceding block is media
                        // with a blank caption. After a paragraph, or a second caption for the
                        // same media, the caption text is dropped.
                        if (lastBlock is ContentBlock.ImageBlock && lastBlock.caption.isBlank()) {
                            blocks[lastIdx] = lastBlock.copy(caption = caption)
                        } else if (lastBlock is ContentBlock.VideoBlock && lastBlock.caption.isBlank()) {
                            blocks[lastIdx] = lastBlock.copy(caption = caption)
                        } else if (lastBlock is ContentBlock.AudioBlock && lastBlock.caption.isBlank()) {
                            blocks[lastIdx] = lastBlock.copy(caption = caption)
                        }
                    }
                }

                lower.startsWith("<h") -> {
                    // Inline images extracted from headings (since cleanHtmlBlockText will eat them)
                    extractImgUrlsFromFragment(chunk).forEach { url ->
                        blocks.add(ContentBlock.ImageBlock(url, ""))
                    }
                    
                    // Index 2 of the chunk is the level digit, e.g. "<h3 class=x>" gives '3' and
                    // level 3; 2 is used if that character is not a digit.
                    val level = chunk.getOrNull(2)?.digitToIntOrNull() ?: 2
                    val text = cleanHtmlBlockText(chunk)
                    if (text.isNotBlank()) blocks.add(ContentBlock.Heading(text, level))
                }

                lower.startsWith("<blockquote") -> {
                    extractImgUrlsFromFragment(chunk).forEach { url ->
                        blocks.add(ContentBlock.ImageBlock(url, ""))
                    }
                    extractAudioUrlsFromFragment(chunk).forEach { url ->
                        if (blocks.none { it is ContentBlock.AudioBlock && it.url == url }) {
                            blocks.add(ContentBlock.AudioBlock(url, ""))
                        }
                    }
                    // Audio markup is removed before text extraction so its fallback or inner text
                    // does not leak into the quote body; the audio URLs were already collected
                    // above.
                    val cleanChunk = chunk.replace(Regex("<audio\\b[^>]*>.*?</audio>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), "")
                    val text = cleanHtmlBlockText(cleanChunk)
                    if (text.isNotBlank()) blocks.add(ContentBlock.QuoteBlock(text))
                }

                lower.startsWith("<pre") -> {
                    // Strip <pre> / </pre> and process contents as a paragraph.
                    // Replace newline with <br> so cleanHtmlBlockText coalesces spaces
                    // without collapsing the line breaks.
                    val inner = chunk
                        .replace(Regex("^<pre\\b[^>]*>", RegexOption.IGNORE_CASE), "")
                        .replace(Regex("</pre\\s*>$", RegexOption.IGNORE_CASE), "")
                        .replace("\r\n", "\n")
                        .replace("\n", "<br>")
                    val text = cleanHtmlBlockText(inner)
                    if (text.isNotBlank()) {
                        blocks.add(ContentBlock.Paragraph(text, false))
                        // A pre block counts as the first paragraph, so a later centered short
                        // line is not treated as subtitle/author.
                        isFirstParagraph = false
                    }
                }

                lower.startsWith("<p") || lower.startsWith("<li") -> {
                    // Inline images
                    extractImgUrlsFromFragment(chunk).forEach { url ->
                        blocks.add(ContentBlock.ImageBlock(url, ""))
                    }
                    // Inline videos use the same src extraction and dedup rule as top-level video
                    // tags.
                    Regex("<video\\b[^>]*>.*?</video>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).findAll(chunk).forEach { vMatch ->
                        val src = Regex(
                            "src\\s*=\\s*[\"']([^\"']+)[\"']",
                            RegexOption.IGNORE_CASE
                        ).find(vMatch.value)?.groupValues?.get(1)
                            ?.let { normalizeAssetUrl(it) }.orEmpty()
                        if (src.isNotBlank() && blocks.none { it is ContentBlock.VideoBlock && it.url == src }) {
                            blocks.add(ContentBlock.VideoBlock(src, ""))
                        }
                    }
                    extractAudioUrlsFromFragment(chunk).forEach { audioUrl ->
                        if (blocks.none { it is ContentBlock.AudioBlock && it.url == audioUrl }) {
                            blocks.add(ContentBlock.AudioBlock(audioUrl, ""))
                        }
                    }
                    
                    // Clean up the chunk for text extraction
                    val cleanChunk = chunk
                        .replace(Regex("<video\\b[^>]*>.*?</video>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), "")
                        .replace(Regex("<audio\\b[^>]*>.*?</audio>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), "")
                    // Detect "forced line break" pattern: an empty line at the very beginning
                    // Handles: <br>, &nbsp;, spaces, span/strong/etc wrapping separators
                    val innerHtml = cleanChunk
                        .replace(Regex("^<(?:p|li)\\b[^>]*>", RegexOption.IGNORE_CASE), "")
                        .replace(Regex("</(?:p|li)\\s*>$", RegexOption.IGNORE_CASE), "")
                    // Matches a br that comes before any text, allowing leading whitespace, nbsp
                    // entities and opening inline tags, e.g. "<span> <br/>text" counts but
                    // "a<br>b" does not.
                    val startsWithBr = Regex(
                        "^(?:\\s|&nbsp;|&#160;|<(?:span|strong|b|em|i|u|font)\\b[^>]*>\\s*)*<br\\s*/?>",
                        RegexOption.IGNORE_CASE
                    ).containsMatchIn(innerHtml)
                    // Detect inline/class-based text-align and indent overrides from the tag
                    val isCentered = lower.contains("has-text-align-center") || Regex("text-align\\s*:\\s*center", RegexOption.IGNORE_CASE).containsMatchIn(chunk)
                    val isRightAligned = lower.contains("has-text-align-right") || Regex("text-align\\s*:\\s*right", RegexOption.IGNORE_CASE).containsMatchIn(chunk)
                    // List items never indent. The lookahead makes "text-indent:0" or "0px" count
                    // as zero while "0.5em" or "02em" do not.
                    val hasZeroIndent = lower.startsWith("<li") || Regex("text-indent\\s*:\\s*0(?![0-9.])", RegexOption.IGNORE_CASE).containsMatchIn(chunk)
                    
                    val text = cleanHtmlBlockText(cleanChunk)
                    if (text.isNotBlank()) {
                        // Example: a centered single-line first paragraph of 10 characters becomes
                        // SubtitleAuthor; at 30 characters it becomes a Paragraph, unindented
                        // because it is centered.
                        if (isFirstParagraph && isCentered && !text.contains('\n') && text.length <= 24) {
                            blocks.add(ContentBlock.SubtitleAuthor(text))
                        } else {
                            // 如果段内包含 \n，按没有缩进处理以保留结构
                            val multiLine = text.contains('\n')
                            // Indentation is the default and is turned off by any of the
                            // leading-break, alignment, zero-indent or multi-line conditions.
                            val indent = !startsWithBr && !isCentered && !isRightAligned && !hasZeroIndent && !multiLine
                            blocks.add(ContentBlock.Paragraph(text, indent, isCentered, isRightAligned, startsWithBr))
                        }
                        // Headings, images and blank paragraphs leave the flag set; only the first
                        // non-blank p, li or pre clears it.
                        isFirstParagraph = false
                    }
                }
            }
        }
        return blocks
    }

    /**
     * Produces an absolute HTTPS URL on the site's canonical origin where possible, or an empty
     * string for blank input.
     */
    fun normalizeAssetUrl(raw: String): String {
        if (raw.isBlank()) return ""
        var url = raw.replace("\\/", "/").trim()
        // Handle WordPress escaped ampersands
        url = url.replace("&amp;", "&").replace("&#038;", "&")

        // Extract underlying src from thumb.php
        val thumbSrcMatch = Regex("thumb\\.php\\?[^\"']*?\\bsrc=([^&\"']+)", RegexOption.IGNORE_CASE).find(url)
        // For thumb.php links, the src query value replaces the whole URL, so the thumbnail
        // wrapper is discarded.
        if (thumbSrcMatch != null) {
            val encodedSrc = thumbSrcMatch.groupValues[1]
            // If decoding throws on malformed percent escapes, the still-encoded value is kept.
            // URLDecoder also turns '+' into a space, which the loop below re-encodes as %20.
            url = runCatching {
                URLDecoder.decode(encodedSrc, "UTF-8")
            }.getOrElse { encodedSrc }
        }

        // Unify on HTTPS and consolidate domains
        url = url.replace("http://203.0.113.10:8088", "https://www.portal.example")
            .replace("https://203.0.113.10:8088", "https://www.portal.example")
            .replace("http://www.portal.example", "https://www.portal.example")
            .replace("http://portal.example", "https://www.portal.example")
            .replace("https://portal.example", "https://www.portal.example")

        // Host rewriting runs first so scheme-relative and relative paths are resolved afterwards:
        // "//cdn/x.jpg" gains "https:", while "/a.jpg" and "a.jpg" are both joined to the
        // canonical origin with a single slash.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            if (url.startsWith("//")) {
                url = "https:$url"
            } else if (url.startsWith("/")) {
                url = "https://www.portal.example$url"
            } else {
                url = "https://www.portal.example/$url"
            }
        }

        // Encode non-ASCII characters and spaces
        val sb = StringBuilder()
        // ASCII characters, including existing '%' escapes, are copied unchanged, so
        // already-encoded URLs are not double-encoded.
        for (ch in url) {
            when {
                ch == ' ' -> sb.append("%20")
                // Each non-ASCII character is percent-encoded from its UTF-8 bytes, e.g. 'é'
                // becomes "%C3%A9".
                ch.code > 127 -> sb.append(URLEncoder.encode(ch.toString(), "UTF-8"))
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /*
     * Turns HTML snippets from posts into plain text, turns ISO-style timestamps into short display
     * strings, and stores the app's local state. That state is bookmarks, search keywords, reading
     * history, per-post comments and three display settings, all kept in the private
     * "mindu_online_prefs" shared preferences under "_v1" keys. Article lists are stored through the
     * serialize/deserialize pair, while keywords and comments are stored as JSON arrays. Every save
     * writes with apply(), so the disk write happens in the background, but a later load in the same
     * process sees the new value.
     */

    /**
     * Produces a single line: every run of whitespace, including newlines from block tags, becomes
     * one space. Blank input returns an empty string without parsing.
     */
    fun cleanHtmlText(rawHtml: String): String {
        if (rawHtml.isBlank()) return ""
        // Double-escaped "&amp;nbsp;" must be replaced before parsing, because fromHtml would
        // decode it to the literal text "&nbsp;" rather than a space.
        val safeHtml = rawHtml
            .replace(Regex("&amp;nbsp;?", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("&nbsp;?", RegexOption.IGNORE_CASE), " ")

        // Any "&nbsp" text still left after decoding is removed, and real non-breaking spaces
        // (U+00A0) become plain spaces so that the \s+ collapse below treats them like other
        // spaces.
        val text = Html.fromHtml(safeHtml, Html.FROM_HTML_MODE_COMPACT).toString()
            .replace(Regex("&nbsp;?", RegexOption.IGNORE_CASE), "")
            .replace('\u00A0', ' ')
        return text.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Keeps paragraph structure: each line is tidied on its own, outer blank lines are dropped,
     * and no more than one empty line is kept between paragraphs.
     */
    fun cleanHtmlBlockText(rawHtml: String): String {
        if (rawHtml.isBlank()) return ""
        // fromHtml collapses raw newlines, so <br> and </p> are first marked with this plain-text
        // token, which survives parsing and is turned into "\n" afterwards.
        val lineBreakToken = "[[MINDU_LINE_BREAK]]"
        val safeHtml = rawHtml
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), lineBreakToken)
            .replace(Regex("</p\\s*>", RegexOption.IGNORE_CASE), "</p>$lineBreakToken")
            .replace(Regex("&amp;nbsp;?", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("&nbsp;?", RegexOption.IGNORE_CASE), " ")
        val text = Html.fromHtml(safeHtml, Html.FROM_HTML_MODE_COMPACT).toString()
            .replace(Regex("&nbsp;?", RegexOption.IGNORE_CASE), "")
            .replace('\u00A0', ' ')
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace(lineBreakToken, "\n")

        // Spaces and tabs are collapsed inside each line only, so newlines are kept; a result made
        // only of blank lines returns "".
        val cleanedLines = text.split('\n')
            .map { line -> line.replace(Regex("[ \\t]+"), " ").trim() }
            .dropWhile { it.isBlank() }
            .dropLastWhile { it.isBlank() }
        if (cleanedLines.isEmpty()) return ""

        // Runs of three or more newlines are cut to two, so "a\n\n\n\nb" becomes "a\n\nb".
        return cleanedLines
            .joinToString("\n")
            .replace(Regex("\\n{3,}"), "\n\n")
    }

    /**
     * Reads the first ten characters as year-month-day, so a string such as "YYYY-03-05..." gives
     * "YYYY年3月5日". Leading zeros are dropped, and an all-zero part becomes "1". Shorter strings,
     * or strings without exactly three dash parts, are returned unchanged.
     */
    private fun formatWpDate(raw: String): String {
        if (raw.length >= 10) {
            val datePart = raw.substring(0, 10)
            val parts = datePart.split("-")
            if (parts.size == 3) {
                val year = parts[0]
                val month = parts[1].trimStart('0').ifEmpty { "1" }
                val day = parts[2].trimStart('0').ifEmpty { "1" }
                return "${year}年${month}月${day}日"
            }
        }
        return raw
    }

    /**
     * For "YYYY-MM-DDTHH:MM..." this takes MM-DD (characters 5–9) and HH:MM (characters 11–15) and
     * returns "MM-DD HH:MM". Other input is cut to its first ten characters.
     */
    private fun formatShortTime(raw: String): String {
        if (raw.length >= 16 && raw.contains("T")) {
            val timePart = raw.substring(11, 16)
            val datePart = raw.substring(5, 10)
            return "$datePart $timePart"
        }
        return raw.take(10)
    }

    /**
     * Returns "MM/DD" plus a Chinese weekday, such as "03/05 周二". If parsing fails, the fallback
     * is the same MM/DD with no weekday. Input shorter than ten characters gives "今日".
     */
    private fun formatShortDateWithWeek(raw: String): String {
        if (raw.length >= 10) {
            try {
                val sdfInput = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                val datePart = raw.substring(0, 10)
                val parsedDate = sdfInput.parse(datePart)
                if (parsedDate != null) {
                    val calendar = Calendar.getInstance()
                    calendar.time = parsedDate
                    val month = String.format(Locale.CHINA, "%02d", calendar.get(Calendar.MONTH) + 1)
                    val day = String.format(Locale.CHINA, "%02d", calendar.get(Calendar.DAY_OF_MONTH))
                    val weekDays = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
                    // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so
                    // subtracting 1 indexes this Sunday-first array.
                    val weekDay = weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1]
                    return "$month/$day $weekDay"
                }
            } catch (e: Exception) {
                // Fallback to simple substring
            }
            // Reached on a parse exception or a null result. For example, "YYYY-03-05" becomes
            // "03/05".
            return raw.substring(5, 10).replace("-", "/")
        }
        return "今日"
    }

    /**
     * A missing key returns an empty list. Decoding a stored string is left to
     * deserializeArticleList.
     */
    fun loadBookmarks(context: Context): List<MinduArticle> {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("bookmarked_articles_v1", null) ?: return emptyList()
        return deserializeArticleList(raw)
    }

    fun saveBookmarks(context: Context, articles: List<MinduArticle>) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("bookmarked_articles_v1", serializeArticleList(articles)).apply()
    }

    /**
     * The default argument is evaluated on the caller's thread before the switch to
     * Dispatchers.IO.
     */
    suspend fun syncBookmarksWithBackend(
        context: Context,
        currentBookmarks: List<MinduArticle> = loadBookmarks(context)
    ): List<MinduArticle> = withContext(Dispatchers.IO) {
    /**
     * 书签同步：逐条校验文章是否仍存在/已发布，并刷新最新内容
     */
        // An empty list returns at once and never touches the saved bookmarks.
        if (currentBookmarks.isEmpty()) return@withContext emptyList()
        val updatedList = mutableListOf<MinduArticle>()
        var hasChanges = false

        for (bookmark in currentBookmarks) {
            // 特殊处理：如果收藏的是《关于》页，重新拉取该页面的最新内容，失败则保留原书签
            if (bookmark.id == 2139) {
                // This page is fetched by its own page call rather than the posts endpoint below.
                val aboutPageResult = fetchSinglePageAsArticle(2139, "关于福州十邑")
                val aboutPage = aboutPageResult.getOrNull()
                if (aboutPage != null) {
                    if (aboutPage != bookmark) hasChanges = true
                    updatedList.add(aboutPage)
                } else {
                    updatedList.add(bookmark) // Fallback
                }
                continue
            }

            // 没有有效数字 ID 的文章不请求 REST API，直接作为静态缓存书签保留
            if (bookmark.id <= 0) {
                updatedList.add(bookmark)
                continue
            }

            // The bookmark is kept unless a branch sets this to null, so an unexpected status or an
            // exception leaves it as it was.
            var finalItem: MinduArticle? = bookmark
            var conn: HttpURLConnection? = null
            try {
                // The timestamp in _t makes every URL unique, so no cache can answer with an old copy.
                val urlStr =
                    "https://www.portal.example/index.php?rest_route=/wp/v2/posts/${bookmark.id}" +
                        "&_embed=wp:featuredmedia" +
                        "&_fields=id,date,status,link,title,content,excerpt,categories,featured_media,yoast_head_json,_links,_embedded&_t=${System.currentTimeMillis()}"

                val url = URL(urlStr)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"

                // 禁用缓存，确保拿到文章的最新状态
                conn.useCaches = false
                conn.connectTimeout = 8000
                conn.readTimeout = 10000
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                conn.setRequestProperty("Pragma", "no-cache")
                conn.setRequestProperty("User-Agent", "PortalAndroidApp/5.04")

                val statusCode = conn.responseCode
                if (statusCode in 200..299) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    val articleJson = JSONObject(response)
                    // A missing status counts as published, so a response without that field does not
                    // remove the bookmark.
                    val rawStatus = articleJson.optString("status", "publish")
                    // 受保护的内容在 content 对象上带有 protected 标记
                    val contentObj = articleJson.optJSONObject("content")
                    // The comparison with true also covers a missing content object, which counts as
                    // not protected.
                    val isProtected = contentObj?.optBoolean("protected", false) == true

                    if (rawStatus.equals("publish", ignoreCase = true) && !isProtected) {
                        // 重新解析并映射为 App 标准对象
                        val freshArticle = parseArticleJson(articleJson)
                        // 保留两者中较大的浏览数
                        val freshWithViews = freshArticle.copy(
                            viewCount = maxOf(bookmark.viewCount, freshArticle.viewCount)
                        )
                        // 如果标题、摘要、分类、缩略图、正文或音视频标记有变更，标记为需要重新写盘
                        if (freshWithViews.title != bookmark.title ||
                            freshWithViews.excerpt != bookmark.excerpt ||
                            freshWithViews.categoryIds != bookmark.categoryIds ||
                            freshWithViews.thumbnailUrl != bookmark.thumbnailUrl ||
                            freshWithViews.rawHtmlContent != bookmark.rawHtmlContent ||
                            freshWithViews.hasVideo != bookmark.hasVideo ||
                            freshWithViews.hasAudio != bookmark.hasAudio
                        ) {
                            hasChanges = true
                        }
                        finalItem = freshWithViews
                    } else {
                        // 未发布或受保护内容 -> 视为删除
                        hasChanges = true
                        finalItem = null
                    }
                } else if (statusCode == 404 || statusCode == 410 || statusCode == 403 || statusCode == 401) {
                    // 文章已删除或无权访问 -> 从书签中移除
                    hasChanges = true
                    finalItem = null
                }
                // 其他状态码（如 500）保留旧书签
            } catch (e: Exception) {
                // 网络异常时保留原有书签内容，不误删
            } finally {
                // This runs on every path, including after an exception.
                conn?.disconnect()
            }

            // Dropped items shrink the list, and the size check below then forces a save.
            finalItem?.let { updatedList.add(it) }
        }

        // 比对收藏大小，若有文章失效被移除或内容有变更，写入覆盖本地磁盘缓存
        if (hasChanges || updatedList.size != currentBookmarks.size) {
            saveBookmarks(context, updatedList)
        }
        updatedList
    }

    /**
     * On first use (no stored key), three default keywords are saved and returned. Stored entries
     * are trimmed, blanks are skipped and duplicates are kept only once, in their stored order.
     * Malformed JSON gives an empty list.
     */
    fun loadSearchHistory(context: Context): List<String> {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("search_history_v1", null) ?: run {
            val initialHistory = listOf("三坊七巷", "福州话", "古厝")
            saveSearchHistory(context, initialHistory)
            return initialHistory
        }
        return try {
            val array = JSONArray(raw)
            val history = mutableListOf<String>()
            for (i in 0 until array.length()) {
                val keyword = array.optString(i).trim()
                if (keyword.isNotBlank() && keyword !in history) {
                    history.add(keyword)
                }
            }
            history
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Trims, drops blanks, removes duplicates keeping the first occurrence, and stores at most 20
     * keywords.
     */
    fun saveSearchHistory(context: Context, history: List<String>) {
        val array = JSONArray()
        history
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(20)
            .forEach(array::put)
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("search_history_v1", array.toString()).apply()
    }

    /**
     * Moves the trimmed keyword to the front, removing its older copy, so searching for an
     * existing keyword reorders the list rather than adding to it. A blank keyword leaves the
     * history unchanged and returns it.
     */
    fun addSearchHistoryKeyword(context: Context, keyword: String): List<String> {
        val normalizedKeyword = keyword.trim()
        if (normalizedKeyword.isBlank()) return loadSearchHistory(context)

        val currentHistory = loadSearchHistory(context)
        val updatedHistory = (listOf(normalizedKeyword) + currentHistory.filterNot { it == normalizedKeyword }).take(20)
        saveSearchHistory(context, updatedHistory)
        return updatedHistory
    }

    /**
     * Matches by exact string equality, then saves and returns the remaining list.
     */
    fun removeSearchHistoryKeyword(context: Context, keyword: String): List<String> {
        val updatedHistory = loadSearchHistory(context).filterNot { it == keyword }
        saveSearchHistory(context, updatedHistory)
        return updatedHistory
    }

    fun loadHistory(context: Context): List<MinduArticle> {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("reading_history_v1", null) ?: return emptyList()
        return deserializeArticleList(raw)
    }

    /**
     * Keeps the first 50 entries of the given list in their current order, so whatever the caller
     * puts at the front survives.
     */
    fun saveHistory(context: Context, articles: List<MinduArticle>) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        // Limit history to 50 entries
        val truncated = articles.take(50)
        prefs.edit().putString("reading_history_v1", serializeArticleList(truncated)).apply()
    }

    /**
     * Scans the whole stored array and returns only comments whose postId matches. Missing fields
     * fall back to 0, "热心读者" or "". Any JSON error discards all matches and returns an empty list.
     */
    private fun loadLocalComments(context: Context, postId: Int): List<MinduComment> {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("local_comments_v1", null) ?: return emptyList()
        val list = mutableListOf<MinduComment>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                if (obj.optInt("postId") == postId) {
                    list.add(
                        MinduComment(
                            id = obj.optInt("id"),
                            postId = obj.optInt("postId"),
                            authorName = obj.optString("authorName", "热心读者"),
                            date = obj.optString("date", ""),
                            content = obj.optString("content", "")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            return emptyList()
        }
        return list
    }

    /**
     * All posts share one array. Unreadable stored JSON is replaced by an empty array, so the new
     * comment is still saved.
     */
    private fun saveLocalComment(context: Context, comment: MinduComment) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("local_comments_v1", "[]") ?: "[]"
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        val newArr = JSONArray()
        
        // Put our new comment first
        val commentObj = JSONObject()
        commentObj.put("id", comment.id)
        commentObj.put("postId", comment.postId)
        commentObj.put("authorName", comment.authorName)
        commentObj.put("date", comment.date)
        commentObj.put("content", comment.content)
        newArr.put(commentObj)
        
        // Keep at most 100 of the older stored comments after it
        val limit = minOf(arr.length(), 100)
        for (i in 0 until limit) {
            newArr.put(arr.getJSONObject(i))
        }
        prefs.edit().putString("local_comments_v1", newArr.toString()).apply()
    }

    /**
     * The theme, font-scale and nav-bar settings are stored as plain name strings and returned
     * without any checking. If a key is absent, the defaults MODERN_LIGHT, NORMAL and SOLID apply.
     */
    fun loadThemeName(context: Context): String {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        return prefs.getString("reading_theme_v1", "MODERN_LIGHT") ?: "MODERN_LIGHT"
    }

    fun saveThemeName(context: Context, themeName: String) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("reading_theme_v1", themeName).apply()
    }

    fun loadFontScaleName(context: Context): String {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        return prefs.getString("font_scale_v1", "NORMAL") ?: "NORMAL"
    }

    fun saveFontScaleName(context: Context, scaleName: String) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("font_scale_v1", scaleName).apply()
    }

    fun loadNavBarOpacityName(context: Context): String {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        return prefs.getString("nav_bar_opacity_v1", "SOLID") ?: "SOLID"
    }

    fun saveNavBarOpacityName(context: Context, opacityName: String) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("nav_bar_opacity_v1", opacityName).apply()
    }

    /*
     * Keeps the app's local state in the "mindu_online_prefs" shared preferences: the home channel
     * order, the notification switch, the last notified post id and the liked post ids. It also
     * converts article lists to and from a JSON array string. For notifications,
     * pollLatestAndNotifyIfNeeded fetches the newest articles and hands the first one to
     * sendArticleUpdateNotification. That method checks the switch and the last notified id, posts the
     * notification and then records the id, so the same post is not announced twice. Reading a stored
     * list rebuilds each article's content blocks from its saved HTML and picks a thumbnail from
     * several sources.
     */
/**
 * Singleton with no per-instance state besides the thumbnail map; all other state lives in shared
 * preferences, so every method needs a Context.
 */

    /**
     * Returns the defaults only when nothing or a blank string was saved. A saved "0,101" with no
     * other valid ids yields just [0, 101], not the defaults.
     */
    fun loadCustomHomeChannelIds(context: Context): List<Int> {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("custom_home_channels_v1", null)
        if (raw.isNullOrBlank()) {
            return MinduPresetCategories.defaultHomeChannelIds
        }
        // Tokens that are not integers are dropped. For example, " 5,abc,7,5" parses to [5, 7, 5],
        // and the loop below turns that into [0, 101, 5, 7] when 5 and 7 are in the pool.
        val parsed = raw.split(",").mapNotNull { it.trim().toIntOrNull() }
        // 频道 0 与 101 固定在最前，其余只保留频道池中存在的 ID
        val result = mutableListOf(0, 101)
        for (id in parsed) {
            if (id != 0 && id != 101 && !result.contains(id)) {
                if (MinduPresetCategories.allPoolCategories.any { it.id == id }) {
                    result.add(id)
                }
            }
        }
        return result
    }

    /**
     * Puts 0 and 101 first and drops duplicates, but does not check the channel pool; unknown ids
     * are filtered out on the next load. For example, [7, 0, 7, 3] is stored as "0,101,7,3", and
     * an empty list is stored as "0,101".
     */
    fun saveCustomHomeChannelIds(context: Context, ids: List<Int>) {
        val normalized = mutableListOf(0, 101)
        for (id in ids) {
            if (id != 0 && id != 101 && !normalized.contains(id)) {
                normalized.add(id)
            }
        }
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("custom_home_channels_v1", normalized.joinToString(",")).apply()
    }

    // --- 实时通知设置 ---
    fun isNotificationEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("notify_enabled_v1", true) // 默认开启
    }

    /**
     * The switch is saved first, and notifications already shown are cleared only when it is
     * turned off.
     */
    fun setNotificationEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("notify_enabled_v1", enabled).apply()
        if (!enabled) cancelAllNotifications(context)
    }

    /**
     * A null or wrong-typed service makes this a no-op, and any exception from cancelAll is
     * swallowed.
     */
    fun cancelAllNotifications(context: Context) {
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.cancelAll()
        } catch (_: Exception) {
        }
    }

    /**
     * Returns silently when the switch is off, when the article was already notified and forcePush
     * is false, or when no NotificationManager is available. Because any exception is swallowed
     * before the id is recorded, a failed post can be retried by a later call.
     */
    fun sendArticleUpdateNotification(context: Context, article: MinduArticle, forcePush: Boolean = false) {
        if (!isNotificationEnabled(context)) return
        try {
            val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
            // A missing key reads as 0, so an article whose id is 0 counts as already notified
            // unless forcePush is set.
            val lastNotifiedId = prefs.getInt("last_notified_post_id_v1", 0)

            // forcePush 时总是推送；否则仅在与上次推送的文章 ID 不同时推送
            if (!forcePush && lastNotifiedId == article.id) return

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return

            // Channels exist only from API 26 on. Creating a channel with the same id again keeps
            // the existing one, so repeating this on every call is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = android.app.NotificationChannel(
                    "mindu_article_updates",
                    "闽都在线文章更新",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "实时推送闽都在线最新文章更新通知"
                }
                notificationManager.createNotificationChannel(channel)
            }

            // CLEAR_TOP reuses a running MainActivity; the extra carries the article id so the
            // activity can open that post.
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("notify_article_id", article.id)
            }
            val pendingIntent = AndroidCompatHelper.activityPendingIntent(
                context, article.id, intent
            )

            // The first category name becomes the title tag, as in "[tag] title". With no
            // categories, a fixed fallback label is used, and a blank excerpt is replaced by a
            // fixed prompt in both the short and expanded text.
            val categoryTag = article.categoryNames.firstOrNull() ?: "最新更新"
            val notification = NotificationCompat.Builder(context, "mindu_article_updates")
                .setSmallIcon(R.drawable.mindu_icon)
                .setContentTitle("[$categoryTag] ${article.title}")
                .setContentText(article.excerpt.ifBlank { "点击阅读闽都在线最新文章" })
                .setStyle(NotificationCompat.BigTextStyle().bigText(article.excerpt.ifBlank { "点击阅读闽都在线最新文章" }))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            // Every article is posted under the same notification id, so a newer update replaces
            // the previous one instead of stacking.
            notificationManager.notify(NOTIFICATION_ID, notification)
            // The id is stored only after notify returns, which is what the duplicate check above
            // compares against.
            prefs.edit().putInt("last_notified_post_id_v1", article.id).apply()
        } catch (_: Exception) {
        }
    }

    /**
     * A failed fetch gives null through getOrNull and an empty list gives no notification. The
     * fetched list is returned either way so the caller can show it without fetching again.
     */
    suspend fun pollLatestAndNotifyIfNeeded(context: Context, forcePushCurrent: Boolean = false): List<MinduArticle>? {
        val result = fetchArticles(0, 1, 14)
        val latestList = result.getOrNull()
        if (!latestList.isNullOrEmpty() && isNotificationEnabled(context)) {
            sendArticleUpdateNotification(context, latestList[0], forcePush = forcePushCurrent)
        }
        return latestList
    }

    /**
     * Writes every displayed field plus the raw HTML, but not contentBlocks, which
     * deserializeArticleList rebuilds from rawHtmlContent. Category ids and names are written as
     * nested JSON arrays.
     */
    internal fun serializeArticleList(list: List<MinduArticle>): String {
        val jsonArray = JSONArray()
        for (article in list) {
            val obj = JSONObject().apply {
                put("id", article.id)
                put("title", article.title)
                put("excerpt", article.excerpt)
                put("date", article.date)
                put("shortTime", article.shortTime)
                put("shortDateWithWeek", article.shortDateWithWeek)
                put("commentCount", article.commentCount)
                put("viewCount", article.viewCount)
                put("likeCount", article.likeCount)
                put("author", article.author)
                put("editorName", article.editorName)
                put("readingTime", article.readingTime)
                put("link", article.link)
                put("thumbnailUrl", article.thumbnailUrl)
                put("rawHtmlContent", article.rawHtmlContent)
                put("hasVideo", article.hasVideo)
                put("hasAudio", article.hasAudio)
                val idsArray = JSONArray()
                for (id in article.categoryIds) {
                    idsArray.put(id)
                }
                put("categoryIds", idsArray)
                val namesArray = JSONArray()
                for (name in article.categoryNames) {
                    namesArray.put(name)
                }
                put("categoryNames", namesArray)
            }
            jsonArray.put(obj)
        }
        return jsonArray.toString()
    }

    /**
     * Any exception from a malformed entry discards the whole list and returns it empty rather
     * than partial.
     */
    private fun deserializeArticleList(raw: String): List<MinduArticle> {
        val result = mutableListOf<MinduArticle>()
        try {
            val jsonArray = JSONArray(raw)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val html = obj.optString("rawHtmlContent", "")
                val blocks = parseHtmlToBlocks(html)
                val catIds = mutableListOf<Int>()
                val idsArray = obj.optJSONArray("categoryIds")
                if (idsArray != null) {
                    for (j in 0 until idsArray.length()) catIds.add(idsArray.optInt(j))
                }
                val catNames = mutableListOf<String>()
                val namesArray = obj.optJSONArray("categoryNames")
                if (namesArray != null) {
                    for (j in 0 until namesArray.length()) catNames.add(namesArray.optString(j))
                }
                val id = obj.optInt("id")
                // A stored view count is used only when the object also has an editorName key, and
                // a negative value is clamped. So {"viewCount":-5,"editorName":"x"} gives 0, and a
                // view count of 40 without editorName also gives 0.
                val viewCount = if (obj.has("editorName")) obj.optInt("viewCount", 0).coerceAtLeast(0) else 0
                val editorName = obj.optString("editorName", "wei lin").ifBlank { "wei lin" }
                // Audio is flagged if the stored flag is true, a parsed block is an AudioBlock, or
                // the HTML contains "<audio" in any letter case.
                val hasAudio = obj.optBoolean("hasAudio", false) || blocks.any { it is ContentBlock.AudioBlock } || html.contains("<audio", ignoreCase = true)
                val normalizedThumbUrl = normalizeAssetUrl(obj.optString("thumbnailUrl"))
                // An id missing from the map gives an empty string, which falls through to the
                // stored URL.
                val knownThumb = knownPostThumbnails[id].orEmpty()
                val thumbnailUrl = if (knownThumb.isNotBlank()) {
                    knownThumb
                } else if (isValidArticleImageUrl(normalizedThumbUrl) && !isFallbackOrPlaceholderImageUrl(normalizedThumbUrl)) {
                    normalizedThumbUrl
                } else {
                    // When the stored URL is invalid or a placeholder, the first valid image in
                    // the body is used, and an empty string is used when there is none.
                    blocks.filterIsInstance<ContentBlock.ImageBlock>().firstOrNull { isValidArticleImageUrl(it.url) }?.url.orEmpty()
                }

                // Missing text fields fall back to fixed defaults, and an empty category-name list
                // becomes a single default name so the notification tag and UI always have one.
                result.add(
                    MinduArticle(
                        id = id,
                        title = obj.optString("title"),
                        excerpt = obj.optString("excerpt"),
                        date = obj.optString("date"),
                        shortTime = obj.optString("shortTime", ""),
                        shortDateWithWeek = obj.optString("shortDateWithWeek", ""),
                        commentCount = obj.optInt("commentCount", 0),
                        viewCount = viewCount,
                        likeCount = obj.optInt("likeCount", 0),
                        author = obj.optString("author", "闽都在线"),
                        editorName = editorName,
                        readingTime = obj.optString("readingTime", "3 分钟"),
                        link = obj.optString("link"),
                        thumbnailUrl = thumbnailUrl,
                        categoryIds = catIds,
                        categoryNames = catNames.ifEmpty { listOf("闽都文化") },
                        rawHtmlContent = html,
                        blocks = blocks,
                        hasVideo = obj.optBoolean("hasVideo", false),
                        hasAudio = hasAudio
                    )
                )
            }
        } catch (_: Exception) {
            return emptyList()
        }
        return result
    }

    /**
     * A missing key gives an empty set, and so does an empty stored string, since its one blank
     * token fails toIntOrNull. Repeated ids collapse into one.
     */
    fun loadLikedPostIds(context: Context): Set<Int> {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("liked_post_ids_v1", null) ?: return emptySet()
        return raw.split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
    }

    /**
     * An empty set is stored as an empty string, which loadLikedPostIds reads back as an empty
     * set.
     */
    internal fun saveLikedPostIds(context: Context, ids: Set<Int>) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("liked_post_ids_v1", ids.joinToString(",")).apply()
    }

    /*
     * Stores news article data in shared preferences and in process memory, and pulls category
     * archives from a paged JSON feed. A category sync fetches feed pages one after another and folds
     * them into one map keyed by article id. It then caches the merged list in memory and persists its
     * first twenty entries; the cached-sync lookup falls back to those twenty when memory is empty.
     * Like counts saved on the device are laid over server counts before display. The text helpers
     * clean author credits and strip them from the start of excerpts.
     */
    private const val BASE = "https://www.citynews.example/"

    const val LIST_PER_PAGE = 20

    private const val LOCAL_LIKE_COUNTS_KEY = "local_like_counts_v1"
    private val CATEGORY_IMAGE_POOLS_KEY = "category_image_pools_v1"
    private const val CATEGORY_TOP20_POOL_KEY_PREFIX = "category_top20_pool_v1_"

    /**
     * App 本地保存的点赞数快照。
     */
    fun loadLocalLikeCounts(context: Context): Map<Int, Int> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key or text that is not valid JSON yields an empty map, because the parse
        // failure is caught below.
        val raw = prefs.getString(LOCAL_LIKE_COUNTS_KEY, null) ?: return emptyMap()
        return try {
            val root = JSONObject(raw)
            val out = linkedMapOf<Int, Int>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Keys that are not numeric are skipped, and negative stored counts are clamped to
                // 0.
                val id = key.toIntOrNull() ?: continue
                out[id] = root.optInt(key, 0).coerceAtLeast(0)
            }
            out
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun saveLocalLikeCounts(context: Context, counts: Map<Int, Int>) {
        val root = JSONObject()
        counts.forEach { (id, count) -> root.put(id.toString(), count.coerceAtLeast(0)) }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(LOCAL_LIKE_COUNTS_KEY, root.toString()).apply()
    }

    fun applyLocalLikes(context: Context, articles: List<MinduArticle>): List<MinduArticle> {
        val liked = loadLikedPostIds(context)
        val localCounts = loadLocalLikeCounts(context)
        // With nothing stored locally, the same list instance is returned unchanged.
        if (liked.isEmpty() && localCounts.isEmpty()) return articles
        return articles.map { article ->
            val local = localCounts[article.id] ?: 0
            // The higher of the server and local counts wins, and a liked post never shows 0. For
            // example, server 3 and local 5 gives 5; server 0, no local entry and liked gives 1.
            val fixed = maxOf(article.likeCount, local).let { value ->
                if (article.id in liked && value <= 0) 1 else value
            }
            // Unchanged articles keep their identity, so only adjusted ones are copied.
            if (fixed == article.likeCount) article else article.copy(likeCount = fixed)
        }
    }

    fun applyLocalLikesToSingle(context: Context, article: MinduArticle): MinduArticle =
        applyLocalLikes(context, listOf(article)).first()

    private fun loadCategoryImagePools(context: Context): Map<Int, List<String>> {
        val out = linkedMapOf<Int, List<String>>()
        // Entries read before a parse failure are kept.
        runCatching {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // This non-local return leaves the function with the still-empty map when nothing is
            // stored.
            val raw = prefs.getString(CATEGORY_IMAGE_POOLS_KEY, null) ?: return out
            val root = JSONObject(raw)
            root.keys().forEach { key ->
                val id = key.toIntOrNull() ?: return@forEach
                val storedUrls = root.optJSONArray(key) ?: return@forEach
                val urls = buildList {
                    for (i in 0 until storedUrls.length()) {
                        val url = normalizeAssetUrl(storedUrls.optString(i, ""))
                        if (isValidArticleImageUrl(url) && !isFallbackOrPlaceholderImageUrl(url)) add(url)
                    }
                }
                // Only categories with at least one usable, non-placeholder URL get an entry, and
                // duplicate URLs are dropped.
                if (urls.isNotEmpty()) out[id] = urls.distinct()
            }
        }
        return out
    }

    fun loadPersistedCategoryTopTwenty(context: Context?, categoryId: Int): List<MinduArticle> {
        if (context == null || categoryId <= 0) return emptyList()
        return runCatching {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Each category has its own key, formed by the prefix plus the id, for example prefix
            // + 12.
            val raw = prefs.getString("$CATEGORY_TOP20_POOL_KEY_PREFIX$categoryId", null) ?: return emptyList()
            deserializeArticleList(raw)
        }.getOrDefault(emptyList())
    }

    private fun savePersistedCategoryTopTwenty(context: Context?, categoryId: Int, articles: List<MinduArticle>) {
        if (context == null || categoryId <= 0 || articles.isEmpty()) return
        runCatching {
            // Slug and images are blanked before saving, so a restored list lacks them.
            val sanitized = articles.take(20).map { article -> article.copy(rawHtmlContent = "", blocks = emptyList()) }
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putString("$CATEGORY_TOP20_POOL_KEY_PREFIX$categoryId", serializeArticleList(sanitized))
                .apply()
        }
    }

    /**
     * An article list restored from preferences is wrapped fresh on each call and is not put into
     * the memory cache.
     */
    fun getCachedCategoryArchiveSync(categoryId: Int, context: Context? = null): CategoryWebArchiveSync? {
        val cached = categoryArchiveSyncCache[categoryId]?.second
        if (cached != null) return cached
        val persisted = loadPersistedCategoryTopTwenty(context, categoryId)
        return if (persisted.isNotEmpty()) {
            CategoryWebArchiveSync(persisted)
        } else {
            null
        }
    }

    internal fun mergeArticleCandidateMap(
        target: MutableMap<Int, MinduArticle>,
        incoming: MinduArticle
    ) {
        if (incoming.id <= 0) return
        val existing = target[incoming.id]
        // The first sighting of an id is stored as is. Later sightings are merged field by field
        // below.
        if (existing == null) {
            target[incoming.id] = incoming
            return
        }
        // Non-blank incoming text replaces the old value, and the longer excerpt wins, with ties
        // going to the incoming one. Counts keep the larger value, so merging never lowers a
        // counter.
        target[incoming.id] = existing.copy(
            title = incoming.title.ifBlank { existing.title },
            excerpt = if (incoming.excerpt.length >= existing.excerpt.length) incoming.excerpt else existing.excerpt,
            date = incoming.date.ifBlank { existing.date },
            viewCount = maxOf(existing.viewCount, incoming.viewCount),
            likeCount = maxOf(existing.likeCount, incoming.likeCount),
            commentCount = maxOf(existing.commentCount, incoming.commentCount),
            author = incoming.author.ifBlank { existing.author },
            link = incoming.link.ifBlank { existing.link },
            thumbnailUrl = incoming.thumbnailUrl.ifBlank { existing.thumbnailUrl }
        )
    }

    // ---------- 分类归档 infinite feed ----------

    internal fun fetchInfiniteArchiveFeedPage(
        catId: Int,
        catName: String,
        offset: Int,
        bypassCache: Boolean,
        nowToken: Long
    ): Pair<List<MinduArticle>, Boolean> {
        val url = buildString {
            append(BASE)
            append("?mindu_infinite_feed=1")
            append("&type=archive")
            append("&tax=category")
            append("&term_id=").append(catId)
            append("&offset=").append(offset)
            append("&per_page=").append(LIST_PER_PAGE)
            // The same token is used for every page of one refresh, so all pages of that refresh
            // request fresh URLs.
            if (bypassCache) append("&_t=").append(nowToken)
        }
        val raw = httpGet(url, bypassCache)
        // A malformed response throws here, and nothing in this file catches it, so the exception
        // ends the whole sync.
        val json = JSONObject(raw)
        val hasMore = json.optBoolean("has_more", false)
        // A response without an items array counts as the final, empty page.
        val items = json.optJSONArray("items") ?: return emptyList<MinduArticle>() to false
        val result = ArrayList<MinduArticle>(items.length())
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val id = item.optInt("id", 0)
            if (id <= 0) continue
            val views = item.optInt("views", 0).coerceAtLeast(0)
            val likes = item.optInt("likes", 0).coerceAtLeast(0)
            val thumbUrl = normalizeAssetUrl(item.optString("thumb", "")).let { normalized ->
                if (isValidArticleImageUrl(normalized)) normalized else ""
            }
            if (thumbUrl.isNotBlank()) knownPostThumbnails[id] = thumbUrl
            result.add(
                MinduArticle(
                    id = id,
                    title = cleanHtmlText(item.optString("title", "")).ifBlank { catName },
                    excerpt = cleanHtmlText(item.optString("excerpt", "")),
                    date = item.optString("date_short", "").ifBlank { item.optString("date", "") },
                    viewCount = views,
                    likeCount = likes,
                    commentCount = item.optInt("comments", 0).coerceAtLeast(0),
                    author = item.optString("author", "城市新闻网").ifBlank { "城市新闻网" },
                    readingTime = "3 分钟",
                    link = normalizeAssetUrl(
                        item.optString("url", "https://www.citynews.example/?p=$id")
                    ),
                    thumbnailUrl = thumbUrl,
                    categoryIds = listOf(catId),
                    categoryNames = listOf(catName),
                    rawHtmlContent = "",
                    blocks = emptyList()
                )
            )
        }
        // More pages are reported only if the server says so and the page was full. With a page
        // size of 20, a page of 13 items ends paging even when has_more is true.
        return result to (hasMore && result.size >= LIST_PER_PAGE)
    }

    /**
     * 读取分类归档 infinite feed，合并后写入内存缓存，并持久化前二十篇。
     */
    suspend fun fetchCategoryArchiveSync(
        categoryId: Int,
        forceRefresh: Boolean = false,
        context: Context? = null
    ): CategoryWebArchiveSync = withContext(Dispatchers.IO) {
        fetchCategoryArchiveSyncBody(categoryId, context, forceRefresh)
    }

    /*
     * Builds a category's ranking of its twenty most-viewed articles, along with the category's intro
     * image and description and per-article view and like counts. A recent in-memory cache entry is
     * returned first when it is usable. Otherwise the persisted top twenty seeds an id-keyed candidate
     * map, and six 20-item list batches are fetched concurrently and merged into that map. The result
     * is persisted and cached before it is returned. When the batch starting at 81 is full and reports
     * more pages, a throttled background deep scan later overwrites the persisted list and the cached
     * top twenty.
     */
    internal suspend fun fetchCategoryArchiveSyncBody(
        categoryId: Int,
        context: Context? = null,
        forceRefresh: Boolean = false
    ): MinduRepository.CategoryWebArchiveSync {
        // Non-positive ids return an empty sync object without touching the cache, storage or network.
        if (categoryId <= 0) return MinduRepository.CategoryWebArchiveSync()
        val appCtx = context?.applicationContext
        val now = System.currentTimeMillis()
        if (!forceRefresh) {
            // 5 分钟内且已有至少 3 条时直接返回缓存
            categoryArchiveSyncCache[categoryId]?.let { (cachedAt, cached) ->
                if (now - cachedAt < 300_000L && cached.topViewedArticles.size >= 3) {
                    return cached
                }
            }
        }

        val catName = MinduPresetCategories.getCategoryName(categoryId)
        val likesMap = ConcurrentHashMap<Int, Int>()
        val viewsMap = ConcurrentHashMap<Int, Int>()

        var introImg = ""
        var introDesc = ""
        var wave1HasMoreAfter80 = false

        // KV 化 API + 预设分类
        val candidateMap = linkedMapOf<Int, MinduArticle>()

        // 先合并本地持久化的 TOP20 及其指标
        loadPersistedCategoryTopTwenty(appCtx, categoryId).forEach { article ->
            mergeArticleCandidateMap(candidateMap, article)

            // Each metric map keeps the highest count seen for an id across all sources, and only
            // positive counts are written, so a zero never replaces a known value.
            if (article.viewCount > 0) viewsMap[article.id] = maxOf(viewsMap[article.id] ?: 0, article.viewCount)
            if (article.likeCount > 0) likesMap[article.id] = maxOf(likesMap[article.id] ?: 0, article.likeCount)
        }

        coroutineScope {
            val semaphore = Semaphore(CATEGORY_DEEP_SCAN_CONCURRENCY)

            val waveOne = (0 until 6).map { idx ->
                async {
                    // The indexes 0 to 5 give starts 1, 21, 41, 61, 81 and 101, which together cover
                    // items 1 to 120.
                    val start = 1 + idx * 20
                    try {
                        // The permit covers only the list fetch, so metric enrichment runs outside the
                        // concurrency cap.
                        val batch = semaphore.withPermit {
                            fetchAndParseCategoryListBatch(categoryId, catName, start, now)
                        }
                        // Only the first CATEGORY_ARCHIVE_ENRICH_COUNT items of a batch are enriched;
                        // the enriched preview is then ranked by views, likes and id, and trimmed.
                        val needEnrich = batch.list.take(CATEGORY_ARCHIVE_ENRICH_COUNT)
                        val enrichedPreview = MinduApiService.enrichArticleMetrics(needEnrich)
                            .sortedWith(
                                compareByDescending<MinduArticle> { it.viewCount }
                                    .thenByDescending { it.likeCount }
                                    .thenByDescending { it.id }
                            )
                            .take(CATEGORY_ARCHIVE_SYNC_WAVE_ONE_ENRICHED_LIMIT)
                        batch.list.forEach { mergeArticleCandidateMap(candidateMap, it) }
                        enrichedPreview.forEach { mergeArticleCandidateMap(candidateMap, it) }
                        enrichedPreview.forEach { fused ->
                            if (fused.viewCount > 0) {
                                viewsMap[fused.id] = maxOf(viewsMap[fused.id] ?: 0, fused.viewCount)
                            }
                            if (fused.likeCount > 0) {
                                likesMap[fused.id] = maxOf(likesMap[fused.id] ?: 0, fused.likeCount)
                            }
                        }
                        Triple(start, batch, enrichedPreview)
                    } catch (e: Exception) {
                        null
                    }
                }
            }.awaitAll().filterNotNull().sortedBy { it.first }

            // Sorting by start means the intro image and description come from the earliest successful
            // batch that has them.
            waveOne.forEach { (start, batch, enrichedPreview) ->
                if (introImg.isBlank() && batch.introImageUrl.isNotBlank()) introImg = batch.introImageUrl
                if (introDesc.isBlank() && batch.introDescription.isNotBlank()) introDesc = batch.introDescription
                // Only the batch starting at 81 can allow a deep scan, and it must report more pages
                // and hold exactly 20 items.
                if (start == 81) {
                    wave1HasMoreAfter80 = batch.hasMorePages && batch.list.size == LIST_PER_PAGE
                }
                batch.list.forEach { mergeArticleCandidateMap(candidateMap, it) }
                enrichedPreview.forEach { mergeArticleCandidateMap(candidateMap, it) }
            }
        }

        // Ties in views and likes are broken by the higher id, so the order is deterministic.
        val topTwenty = candidateMap.values
            .sortedWith(
                compareByDescending<MinduArticle> { it.viewCount }
                    .thenByDescending { it.likeCount }
                    .thenByDescending { it.id }
            )
            .take(20)

        // 先写入 KV，再返回 UI
        savePersistedCategoryTopTwenty(appCtx, categoryId, topTwenty)

        val result = MinduRepository.CategoryWebArchiveSync(
            topViewedArticles = topTwenty,
            latestFeaturedImageUrl = introImg,
            introDescription = introDesc,
            likesByPostId = java.util.HashMap(likesMap),
            viewsByPostId = java.util.HashMap(viewsMap)
        )

        // Empty outcomes are not cached, so a sync where every batch failed is retried on the next
        // call.
        if (topTwenty.isNotEmpty() || introImg.isNotBlank() || likesMap.isNotEmpty()) {
            categoryArchiveSyncCache[categoryId] = now to result
        }

        // 深扫最多每 30 分钟一次，强制刷新除外
        val lastDeepScanAt = categoryDeepScannedAt[categoryId] ?: 0L
        // For example, if the last scan ran 1000000 ms ago the deep scan is skipped unless
        // forceRefresh is set; the timestamp is stored before launch, so calls made within 30 minutes
        // see it.
        val shouldRunDeepScan = wave1HasMoreAfter80 && (forceRefresh || now - lastDeepScanAt > 1_800_000L)
        if (shouldRunDeepScan) {
            categoryDeepScannedAt[categoryId] = now
            // The background job works on a snapshot copy of the current candidates.
            val seedArticles = ArrayList(candidateMap.values)
            MinduRepository.categoryDeepScanScope.launch {
                // 后台补充榜单失败不影响当前 UI 已展示结果
                runCatching {
                    val deepCandidateMap = linkedMapOf<Int, MinduArticle>()
                    seedArticles.forEach { mergeArticleCandidateMap(deepCandidateMap, it) }

                    // 从第 100 条起每轮并发 4 批（每批 20 条），直到没有更多或超过 780
                    var pageStart = 100
                    val semaphore = Semaphore(4)
                    var keepFetching = true

                    while (keepFetching && pageStart <= 780) {
                        // Each round requests four starts, for example 100, 120, 140 and 160, and the
                        // next round begins at 180; any start above 780 is filtered out.
                        val starts = (0 until 4).map { offset -> pageStart + (offset * 20) }.filter { it <= 780 }
                        val batchPairs = coroutineScope {
                            starts.map { start ->
                                async {
                                    semaphore.withPermit {
                                        val batch = fetchAndParseCategoryListBatch(categoryId, catName, start, now)
                                        batch.list to batch.hasMorePages
                                    }
                                }
                            }.awaitAll()
                        }

                        batchPairs.forEach { (list, hasMore) ->
                            list.forEach { mergeArticleCandidateMap(deepCandidateMap, it) }
                            // An empty batch or one without more pages ends the loop after this round,
                            // though every batch in the round is still merged.
                            if (!hasMore || list.isEmpty()) keepFetching = false
                        }

                        pageStart += 80
                    }

                    val deepTopTwenty = deepCandidateMap.values
                        .sortedWith(
                            compareByDescending<MinduArticle> { it.viewCount }
                                .thenByDescending { it.likeCount }
                                .thenByDescending { it.id }
                        )
                        .take(20)

                    if (deepTopTwenty.isNotEmpty()) {
                        savePersistedCategoryTopTwenty(appCtx, categoryId, deepTopTwenty)
                        // The update replaces only the top list, keeping the intro and metrics of
                        // whatever is cached, or of result, and refreshes the cache timestamp.
                        val prev = categoryArchiveSyncCache[categoryId]?.second ?: result
                        categoryArchiveSyncCache[categoryId] = System.currentTimeMillis() to prev.copy(
                            topViewedArticles = deepTopTwenty
                        )
                    }
                }
            }
        }

        // Callers get the wave-one result at once; deep-scan rankings appear only to later calls,
        // through the cache or the persisted list.
        return result
    }

    private class CategoryListBatch(
        val list: List<MinduArticle>,
        val hasMorePages: Boolean,
        val introImageUrl: String,
        val introDescription: String
    )

    /**
     * 分类归档的一批（20 条，start 从 1 起算）：取 infinite feed 对应偏移的一页；首批另读分类页的专题头图与简介。
     */
    private fun fetchAndParseCategoryListBatch(catId: Int, catName: String, start: Int, now: Long): CategoryListBatch {
        val (list, hasMore) = fetchInfiniteArchiveFeedPage(catId, catName, (start - 1).coerceAtLeast(0), false, now)
        val introImg = Ref.ObjectRef<String>().apply { element = "" }
        val introDesc = Ref.ObjectRef<String>().apply { element = "" }
        if (start <= 1) {
            fetchCategoryHtmlCandidates(false, catId, now, introImg, introDesc, ConcurrentHashMap(), catName, ConcurrentHashMap())
        }
        return CategoryListBatch(list, hasMore, introImg.element, introDesc.element)
    }

    /** 全部分类：站点分类与预设分类池合并（站点优先）。 */
    internal suspend fun fetchAllCategories(): List<MinduCategory> =
        (fetchCategories().getOrNull().orEmpty() + MinduPresetCategories.allPoolCategories).distinctBy { it.id }

    fun cleanAuthorDisplayName(rawAuthor: String): String {
        var name = rawAuthor
            .trim()
            .removePrefix("□")
            .trim()

        // Strips a leading role label with its separator. For example, "□ 文：张三 / 摄" becomes "张三 /
        // 摄" here, and the next step turns it into "张三".
        name = name.replace(
            Regex("^(?:文|作者|撰文|撰稿|图文)\\s*[·•・/｜|：:]\\s*"),
            ""
        )

        name = name
            .replace(Regex("\\s*[/｜|·•]\\s*(?:文|图|摄)$"), "")
            .trim()

        // A blank result, or one fixed name matched case-insensitively, falls back to the default
        // site author string.
        return name.takeUnless { it.isBlank() || it.equals("wei lin", ignoreCase = true) }
            ?: "城市新闻网"
    }

    /**
     * 从正文开头提取作者（可能出现在首段、紧贴首句或单独一行）。
     */
    private fun extractLiteraryAuthorFromHtml(contentHtml: String): String {
        if (contentHtml.isBlank()) return ""
        // Closing block tags and line breaks become newlines, so each paragraph becomes its own
        // line. Non-breaking and ideographic spaces are folded into plain spaces before lines are
        // split.
        val paragraphs = contentHtml
            .replace(Regex("<(?:/p|/div|/h[1-6]|br\\s*/?)>", RegexOption.IGNORE_CASE), "\n")
            .let { cleanHtmlBlockText(it) }
            .replace('\u00A0', ' ')
            .replace('\u3000', ' ')
            .lines()
            .map { it.trim().replace(Regex("\\s+"), " ") }
            .filter { it.isNotBlank() }

        // Only the first two non-blank lines are searched, and the first pattern that matches
        // returns.
        for (line in paragraphs.take(2)) {
            Regex("""^(?:□\s*)?(?:(?:文|作者|撰文|撰稿|图文)\s*[·•・/｜|：:]\s*)([\u4e00-\u9fa5A-Za-z·]{2,8})""")
                .find(line)?.let { return it.groupValues[1].trim() }

            Regex("""^(?:□\s*)?([\u4e00-\u9fa5]{2,5})(?:\s*[/｜|·•]\s*(?:文|图|摄))?$""")
                .find(line)?.let { return it.groupValues[1].trim() }

            // Matches a 2 to 4 character Chinese name followed by a space and the start of the
            // text. For example, the line "李四 “春天来了”" yields "李四". Unlike the two patterns above,
            // this one does not allow a leading "□".
            Regex("""^([\u4e00-\u9fa5]{2,4})\s+[\u4e00-\u9fa5《“"（(]""")
                .find(line)?.let { return it.groupValues[1].trim() }
        }
        return ""
    }

    fun stripLeadingAuthorFromExcerpt(rawExcerpt: String, author: String): String {
        var text = rawExcerpt
            .replace('\u3000', ' ')
            .replace('\u00A0', ' ')
            .trim()

        // Removes one leading bookmark-style prefix: a boxed name, a labelled credit, or a book
        // title in 《》. Each form must be followed by whitespace to match.
        val bookmarkAuthorPrefix = Regex(
            """^(?:□\s*[\u4e00-\u9fa5]{2,5}\s+|(?:文|作者|撰文|撰稿|图文|来源)\s*[·•・/｜|：:]\s*[\u4e00-\u9fa5A-Za-z·《》]{1,12}\s+|《[^》]{2,14}》\s+)"""
        )

        text = text.replace(bookmarkAuthorPrefix, "").trim()

        val cleanAuthor = cleanAuthorDisplayName(author)
        if (cleanAuthor.isNotBlank() && cleanAuthor != "城市新闻网") {
            // The name is escaped, so it is matched literally even if it contains regex
            // metacharacters.
            val escaped = Regex.escape(cleanAuthor)
            val nameLeadPattern =
                Regex("^(?:(?:文|作者|撰文)\\s*[·•・/｜|：:]?\\s*)?$escaped(?:\\s+|[，,：:｜|·•・/]\\s*)?")
            // For example, author "作者：张三" cleans to "张三", and excerpt "张三，今天下雨" becomes "今天下雨".
            text = text.replace(nameLeadPattern, "").trim()
        }

        return text
            .removePrefix("城市新闻网")
            .trim()
    }

    /*
     * Keeps small pieces of app state in the "mindu_online_prefs" shared preferences and fetches
     * category images and update data over HTTP. Category image pools are stored as JSON keyed by
     * category id, then read back by the random picker, which avoids repeating the previous pick when
     * it can. The suspend entry points switch to Dispatchers.IO before calling their task functions.
     * The version helpers take a version from an APK file name or an update JSON object and decide
     * whether the remote version is newer.
     */
    private const val CATEGORY_IMAGE_POOLS_PREF_KEY = "category_image_pools_v1"
    private const val CATEGORY_IMAGE_POOL_MAX_PER_CATEGORY = 20

    /**
     * Any failure is swallowed by runCatching. Non-positive ids and empty lists are dropped, and
     * each list is de-duplicated before being cut to 20. The whole stored JSON is replaced, and
     * apply() writes it asynchronously.
     */
    private fun saveCategoryImagePools(context: Context, pools: Map<Int, List<String>>) {
        runCatching {
            val json = JSONObject()
            pools.forEach { (categoryId, urls) ->
                if (categoryId > 0 && urls.isNotEmpty()) {
                    json.put(
                        categoryId.toString(),
                        JSONArray().apply {
                            urls.distinct().take(CATEGORY_IMAGE_POOL_MAX_PER_CATEGORY).forEach { put(it) }
                        },
                    )
                }
            }
            context.getSharedPreferences("mindu_online_prefs", MODE_PRIVATE)
                .edit()
                .putString(CATEGORY_IMAGE_POOLS_PREF_KEY, json.toString())
                .apply()
        }
    }

    /**
     * Categories with a non-positive id or no stored pool are left out of the result. For example,
     * with pool [a, b] and previous pick a the result is b, while a one-entry pool always returns
     * its only image.
     */
    fun pickRandomCategoryImagesFromCache(
        context: Context,
        categories: List<MinduCategory>,
        previousPicks: Map<Int, String> = emptyMap(),
    ): Map<Int, String> {
        val pools = loadCategoryImagePools(context)
        return categories.mapNotNull { category ->
            if (category.id <= 0) return@mapNotNull null
            val pool = pools[category.id].orEmpty()
            if (pool.isEmpty()) return@mapNotNull null
            val previous = previousPicks[category.id]
            val picked = if (pool.size > 1 && previous != null) {
                // The filter can leave nothing when every entry equals the previous pick, so any
                // entry is then used.
                pool.filter { it != previous }.randomOrNull() ?: pool.random()
            } else {
                pool.random()
            }
            category.id to picked
        }.toMap()
    }

    private fun fetchSingleCategoryImagePool(categoryId: Int): List<String> {
        val urls = mutableListOf<String>()
        // Network or JSON errors end this step silently, and any images collected before the
        // failure are kept.
        runCatching {
            // Zero appears twice, so the first page is chosen half the time and offsets 6 and 12 a
            // quarter each.
            val offset = listOf(0, 0, 6, 12).random()
            val body = httpGet(
                "https://www.ralbenor.net.cn/?mindu_infinite_feed=1&type=archive&tax=category&term_id=$categoryId&offset=$offset&per_page=18",
            )
            val archive = JSONObject(body)
            val items = archive.optJSONArray("items") ?: return@runCatching
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i)
                val image = normalizeAssetUrl(item?.optString("thumb", "").orEmpty())
                if (isValidArticleImageUrl(image) && !isFallbackOrPlaceholderImageUrl(image)) {
                    urls.add(image)
                }
            }
        }
        // Fewer than four usable images triggers a second query against the posts REST listing,
        // whose results are appended to the first list.
        if (urls.size < 4) {
            runCatching {
                val body = httpGet(
                    "https://www.ralbenor.net.cn/index.php?rest_route=/wp/v2/posts&categories=$categoryId&per_page=12&_embed=wp:featuredmedia",
                )
                val posts = JSONArray(body)
                for (i in 0 until posts.length()) {
                    val article = parseArticleJson(posts.getJSONObject(i))
                    val image = normalizeAssetUrl(article.thumbnailUrl)
                    if (isValidArticleImageUrl(image) && !isFallbackOrPlaceholderImageUrl(image)) {
                        urls.add(image)
                    }
                }
            }
        }
        // distinct keeps the first occurrence of each URL, so archive images come before REST
        // images.
        return urls.distinct()
    }

    /**
     * Uses the default refresh flag and no context, and returns only the likes map from the sync
     * result.
     */
    suspend fun fetchCategoryLikesFromWeb(categoryId: Int): Map<Int, Int> =
        fetchCategoryArchiveSync(categoryId).likesByPostId

    suspend fun toggleArticleLike(context: Context, article: MinduArticle): Pair<Boolean, Int> =
        withContext(Dispatchers.IO) { toggleArticleLikeTask(context, article) }

    /**
     * 点赞/取消点赞的本地计数维护，以及点赞时向服务器提交点赞
     */
    private suspend fun toggleArticleLikeTask(
        context: Context,
        article: MinduArticle
    ): Pair<Boolean, Int> {
        val likedIds = loadLikedPostIds(context).toMutableSet()
        val localCounts = loadLocalLikeCounts(context).toMutableMap()

        val isSelected = likedIds.contains(article.id)
        // For example, an article count of 5 and a stored count of 7 starts from 7, so a like gives 8.
        var currentCount = maxOf(article.likeCount, localCounts[article.id] ?: 0)

        val finalSelected: Boolean
        val finalCount: Int

        if (!isSelected) {
            // 正在选中点赞
            finalSelected = true
            currentCount += 1
            finalCount = currentCount
            likedIds.add(article.id)
            localCounts[article.id] = currentCount
        } else {
            // 正在取消点赞
            finalSelected = false
            // An unlike never goes below 0.
            currentCount = (currentCount - 1).coerceAtLeast(0)
            finalCount = currentCount
            likedIds.remove(article.id)
            localCounts[article.id] = currentCount
        }

        // Both sets are written before any request, so the local change stays even when the server
        // call fails.
        saveLikedPostIds(context, likedIds)
        saveLocalLikeCounts(context, localCounts)

        // 仅在点赞时向 admin-ajax.php 提交点赞 (um_action=ding)，响应内容为服务器上的点赞总数
        if (finalSelected && article.id > 0) {
            try {
                val postData = "action=specs_zan&um_id=${article.id}&um_action=ding"
                val url = URL("https://www.portal.example/wp-admin/admin-ajax.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                conn.setRequestProperty("User-Agent", "PortalAndroidApp/5.04")

                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { os ->
                    os.write(postData)
                }

                // 读取失败时视为无结果，连接照常断开
                val response = runCatching {
                    conn.inputStream.bufferedReader().use { it.readText().trim() }
                }.getOrNull()
                conn.disconnect()
                val serverRealCount = response?.toIntOrNull()

                // The server total replaces the local one only when it is larger. For example, local 8
                // and server 12 returns (true, 12), while a smaller or non-numeric reply keeps 8.
                if (serverRealCount != null && serverRealCount > finalCount) {
                    // 服务器点赞数更大时，更新本地计数并返回
                    localCounts[article.id] = serverRealCount
                    saveLocalLikeCounts(context, localCounts)
                    return Pair(true, serverRealCount)
                }
            } catch (e: Throwable) {
                // 请求失败时沿用本地计数
            }
        }

        return Pair(finalSelected, finalCount)
    }
    /**
     * Returns 0 when no id was ever saved.
     */
    fun loadLastReadArticleId(context: Context): Int =
        context.getSharedPreferences("mindu_online_prefs", MODE_PRIVATE).getInt("last_read_article_id_v1", 0)

    fun saveLastReadArticleId(context: Context, articleId: Int) {
        // Non-positive ids are ignored, so 0 keeps meaning "none saved".
        if (articleId <= 0) return
        context.getSharedPreferences("mindu_online_prefs", MODE_PRIVATE)
            .edit()
            .putInt("last_read_article_id_v1", articleId)
            .apply()
    }

    fun loadCachedHomeArticles(context: Context): List<MinduArticle> {
        val raw = context.getSharedPreferences("mindu_online_prefs", MODE_PRIVATE)
            .getString("cached_home_articles_v3", null)
            ?: return emptyList()
        // The stored list is passed through applyLocalLikes on every load.
        return applyLocalLikes(context, deserializeArticleList(raw))
    }

    fun saveCachedHomeArticles(context: Context, articles: List<MinduArticle>) {
        // An empty list never overwrites the existing cache, and only the first 40 articles are
        // stored.
        if (articles.isEmpty()) return
        context.getSharedPreferences("mindu_online_prefs", MODE_PRIVATE)
            .edit()
            .putString("cached_home_articles_v3", serializeArticleList(articles.take(40)))
            .apply()
    }

    /**
     * The URL is decoded, and a malformed escape falls back to the trimmed raw text. The query and
     * fragment are cut off, and the text between the app-name prefix and ".apk" is captured. The
     * strict pattern needs ".apk" at the end and no path separator. For example,
     * "…/<prefix>v2.1.apk?x=1" gives "v2.1". If neither pattern matches, the result is an empty
     * string.
     */
    fun extractVersionFromApkUrl(apkUrl: String): String {
        val decoded = runCatching { URLDecoder.decode(apkUrl.trim(), "UTF-8") }.getOrElse { apkUrl.trim() }
        return decoded
            .substringBefore('?')
            .substringBefore('#')
            .let { cleanPath ->
                Regex("""闽都在线([^/\\]*?)\.apk$""", RegexOption.IGNORE_CASE).find(cleanPath)
                    ?.groupValues
                    ?.get(1)
                    ?.trim()
                    ?: Regex("""闽都在线(.*?)\.apk""", RegexOption.IGNORE_CASE).find(cleanPath)
                        ?.groupValues
                        ?.get(1)
                        ?.trim()
            }
            .orEmpty()
    }

    /**
     * Strips any mix of leading v, V, dash, underscore and space, so " v-2.1" becomes "2.1".
     */
    fun cleanVersionDisplay(rawVersion: String): String =
        rawVersion.trim().trimStart('v', 'V', '-', '_', ' ')

    fun isRemoteVersionNewer(currentVersion: String, remoteRawVersion: String): Boolean {
        val current = cleanVersionDisplay(currentVersion)
        val remote = cleanVersionDisplay(remoteRawVersion)
        // A remote value with no digits is never treated as newer.
        if (remote.isBlank() || remote.none { it.isDigit() }) return false

        // Takes the first dotted run of digits, so "2.1.3beta" yields "2.1.3".
        val versionRegex = Regex("""\d+(?:\.\d+)*""")
        val currentVersionToken = versionRegex.find(current)?.value ?: return false
        val remoteVersionToken = versionRegex.find(remote)?.value ?: return false
        val currentParts = currentVersionToken.split('.')
        val remoteParts = remoteVersionToken.split('.')

        // When both versions have at most two parts they are compared as decimal numbers, so
        // remote "2.1" against current "2.0" gives true.
        if (currentParts.size <= 2 && remoteParts.size <= 2) {
            return runCatching {
                BigDecimal(remoteVersionToken) > BigDecimal(currentVersionToken)
            }.getOrDefault(false)
        }

        // Missing or non-numeric parts count as 0. For example, current "1.2.3" against remote
        // "1.2.10" returns true at the third part, and equal versions return false.
        val maxSize = maxOf(currentParts.size, remoteParts.size)
        for (index in 0 until maxSize) {
            val currentPart = currentParts.getOrNull(index)?.toIntOrNull() ?: 0
            val remotePart = remoteParts.getOrNull(index)?.toIntOrNull() ?: 0
            if (remotePart > currentPart) return true
            if (remotePart < currentPart) return false
        }
        return false
    }

    /**
     * Returns null when the text does not start with a brace or when no download URL is found.
     * Malformed JSON after the brace makes the JSONObject constructor throw to the caller.
     */
    internal fun parseAppUpdateJson(jsonText: String): AppUpdateInfo? {
        val text = jsonText.trim()
        if (!text.startsWith("{")) return null
        val json = JSONObject(text)
        val appName = json.optString("app_name", "闽都在线").ifBlank { "闽都在线" }
        val apkUrl = json.optString("apk_url", "")
        // download_url falls back to apk_url, so either field alone is enough.
        val downloadUrl = json.optString("download_url", "").ifBlank { apkUrl }
        if (downloadUrl.isBlank()) return null
        // The version is taken from latest_version, then version, and otherwise from the file name
        // in apk_url, or in the download URL when apk_url is blank.
        val versionRaw = json.optString("latest_version", "")
            .ifBlank { json.optString("version", "") }
            .ifBlank { extractVersionFromApkUrl(apkUrl.ifBlank { downloadUrl }) }
        val version = cleanVersionDisplay(versionRaw)
        // Only the download URL is normalized, and the APK field falls back to the raw download
        // URL.
        return AppUpdateInfo(
            appName,
            version,
            normalizeAssetUrl(downloadUrl),
            apkUrl.ifBlank { downloadUrl },
            json.optString("updated_at", ""),
        )
    }

    /**
     * Runs the update check on the IO dispatcher and returns the task's Result unchanged.
     */
    suspend fun checkAppUpdate(): Result<AppUpdateInfo> = withContext(Dispatchers.IO) { checkAppUpdateTask() }

    private suspend fun checkAppUpdateTask(): Result<AppUpdateInfo> = withContext(Dispatchers.IO) {
            val ts = System.currentTimeMillis()
            val candidateEndpoints = listOf(
                "https://www.portal.example/?mindu_app_update=1&_t=$ts",
                "https://www.portal.example/index.php?rest_route=/mindu/v1/app-update&_t=$ts",
                "https://www.portal.example/wp-json/mindu/v1/app-update?_t=$ts"
            )

            var lastError: Exception? = null
            for (endpoint in candidateEndpoints) {
                var conn: HttpURLConnection? = null
                try {
                    conn = URL(endpoint).openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.useCaches = false
                    conn.connectTimeout = 9000
                    conn.readTimeout = 10000
                    conn.setRequestProperty("Accept", "application/json")
                    conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                    conn.setRequestProperty("Pragma", "no-cache")
                    conn.setRequestProperty("User-Agent", "RalbeNorAndroidApp/6.17")
                    val code = conn.responseCode
                    if (code !in 200..299) {
                        continue
                    }
                    val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val parsed = runCatching { parseAppUpdateJson(body) }.getOrNull() ?: continue
                    return@withContext Result.success(parsed)
                } catch (e: Exception) {
                    lastError = e
                } finally {
                    conn?.disconnect()
                }
            }

            // 若网站接口不可用，从首页直接兜底解析版本。
            try {
                val homeHtml = httpGet("https://www.portal.example/?_t=$ts")
                val jsonVarMatch = Regex(
                    """window\.MINDU_APP_VERSION_INFO\s*=\s*(\{.*?\});""",
                    RegexOption.DOT_MATCHES_ALL
                ).find(homeHtml)
                if (jsonVarMatch != null) {
                    val obj = jsonVarMatch.groupValues[1]
                    val parsed = runCatching { parseAppUpdateJson(obj) }.getOrNull()
                    if (parsed != null) return@withContext Result.success(parsed)
                }

                val apkHrefMatch = Regex(
                    """href=["']([^"']*?闽都在线[^"']*?\.apk)["']""",
                    RegexOption.IGNORE_CASE
                ).find(homeHtml)
                if (apkHrefMatch != null) {
                    val raw = apkHrefMatch.groupValues[1]
                    val ver = cleanVersionDisplay(extractVersionFromApkUrl(raw))
                    return@withContext Result.success(
                        AppUpdateInfo(
                            "闽都在线",
                            ver,
                            normalizeAssetUrl(raw),
                            raw
                        )
                    )
                }
            } catch (e: Exception) {
                lastError = e
            }

            Result.failure(lastError ?: RuntimeException("无法获取网站版本信息"))
        }

    private const val PREF_NAME = "mindu_online_prefs"
    private const val PREF_KEY_LAST_WIDGET_PIN_SUCCESS_AT = "last_widget_pin_success_at_v1"

    // 剥除 HTML 标签、javascript: 伪协议与空字符后按纯文本截断到 maxLen。
    fun sanitizePlainUserText(raw: String, maxLen: Int): String {
        return raw.replace(Regex("<[^>]*>"), "")
            .replace(Regex("(?i)javascript\\s*:"), "")
            .replace("\u0000", "")
            .trim()
            .take(maxLen)
    }

    /**
     * 仅允许官方站点的 HTTPS 资源。
     */
    fun isTrustedOtaDownloadUrl(urlStr: String): Boolean {
        return try {
            val u = URL(urlStr)
            val host = u.host.lowercase(Locale.US)
            u.protocol.equals("https", ignoreCase = true) && (
                host == "www.news-portal.example" ||
                    host == "news-portal.example"
                )
        } catch (_: Throwable) {
            false
        }
    }

    /*
     * Downloads an update APK into an "ota" folder in the app cache and returns the finished file as a
     * Result. The URL and every redirect hop pass through normalizeAssetUrl and
     * isTrustedOtaDownloadUrl before any bytes are read. The body is streamed into a ".part" file with
     * a size cap and progress reports. It is then checked for minimum size, ZIP signature and matching
     * package name before being renamed to the final name. Every failure is caught and returned as
     * Result.failure rather than thrown.
     */
    suspend fun downloadOtaApk(
        context: Context,
        latestVersionLabel: String,
        downloadUrl: String,
        onProgress: (Int) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            val cacheDir = context.externalCacheDir ?: context.cacheDir
            val otaDir = File(cacheDir, "ota")
            if (!otaDir.exists()) otaDir.mkdirs()
            // Every disallowed character becomes "_", so "v6.17 beta" gives "v6.17_beta", cut to 24
            // characters; only an empty label falls back to "latest".
            val safeVer = latestVersionLabel.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(24).ifBlank { "latest" }
            val targetFile = File(otaDir, "example_app_$safeVer.apk")
            val tempFile = File(otaDir, "example_app_$safeVer.apk.part")
            // Removes a leftover partial file from an earlier attempt before writing starts.
            if (tempFile.exists()) tempFile.delete()

            var currentUrl = normalizeAssetUrl(downloadUrl)
            if (!isTrustedOtaDownloadUrl(currentUrl)) throw SecurityException("已拦截非官方安全域名的安装包地址")

            var redirectCount = 0
            var conn: HttpURLConnection? = null

            // Redirects are followed by hand so every hop can be checked against the trusted hosts.
            while (redirectCount < 5) {
                val url = URL(currentUrl)
                val c = (url.openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    useCaches = false
                    connectTimeout = 15000
                    readTimeout = 30000
                    setRequestProperty("User-Agent", "ExampleAppAndroidApp/6.17")
                    setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
                }
                val code = c.responseCode
                if (code in listOf(301, 302, 303, 307, 308)) {
                    val location = c.getHeaderField("Location")
                    c.disconnect()
                    // A redirect without a Location header ends the loop with conn still null, which
                    // also leads to the connection error.
                    if (location.isNullOrBlank()) break
                    val nextUrl = normalizeAssetUrl(location)
                    if (!isTrustedOtaDownloadUrl(nextUrl)) throw SecurityException("已拦截异常跨域重定向")
                    currentUrl = nextUrl
                    redirectCount++
                } else {
                    // Any non-redirect response is kept, including error codes, which are rejected
                    // just below.
                    conn = c
                    break
                }
            }

            val activeConn = conn ?: throw RuntimeException("下载连接失败")
            try {
                val responseCode = activeConn.responseCode
                if (responseCode !in 200..299) {
                    throw RuntimeException("安装包下载失败 (HTTP ${responseCode})")
                }
                val contentLength = activeConn.contentLengthLong
                // Caps the download at 157,286,400 bytes, checked once against the declared length and
                // again against the bytes actually read.
                if (contentLength > MAX_OTA_APK_BYTES) {
                    throw SecurityException("安装包体积超出安全上限")
                }

                var downloaded = 0L
                var lastPct = -1
                val buffer = ByteArray(16384)
                activeConn.inputStream.use { inputStream ->
                    FileOutputStream(tempFile).use { fos ->
                        while (true) {
                            val n = inputStream.read(buffer)
                            if (n == -1) break
                            downloaded += n
                            // The running count catches oversize bodies even when the server sends no
                            // length, because contentLengthLong is then -1.
                            if (downloaded > MAX_OTA_APK_BYTES) {
                                fos.close()
                                tempFile.delete()
                                throw SecurityException("安装包体积超出安全上限")
                            }
                            fos.write(buffer, 0, n)
                            if (contentLength > 0) {
                                // For example, 16,384 of 1,000,000 bytes gives 1638400 / 1000000 = 1
                                // percent; the callback on the main thread fires only when that whole
                                // number changes.
                                val pct = ((downloaded * 100) / contentLength).toInt().coerceIn(0, 100)
                                if (pct != lastPct) {
                                    lastPct = pct
                                    withContext(Dispatchers.Main) { onProgress(pct) }
                                }
                            }
                        }
                        fos.flush()
                    }
                }
            } finally {
                activeConn.disconnect()
            }

            // Files under 50,000 bytes are rejected as truncated.
            if (tempFile.length() < 50_000) {
                tempFile.delete()
                throw RuntimeException("下载的安装包文件不完整")
            }

            // An APK is a ZIP archive, so it must start with the "PK" signature.
            FileInputStream(tempFile).use { fis ->
                val head = ByteArray(2)
                if (fis.read(head) != 2 || head[0].toInt() != 0x50 || head[1].toInt() != 0x4B) {
                    tempFile.delete()
                    throw RuntimeException("服务器返回的文件不是有效的 APK 安装包")
                }
            }

            // The archive must parse as a package whose name equals the running app's, otherwise it is
            // deleted.
            val packageInfo = context.packageManager.getPackageArchiveInfo(tempFile.absolutePath, 0)
            if (packageInfo == null || packageInfo.packageName != context.packageName) {
                tempFile.delete()
                throw SecurityException("安装包包名校验未通过，已拒绝安装")
            }

            if (targetFile.exists()) targetFile.delete()
            // If renaming fails, the file is copied and the partial file is removed.
            if (!tempFile.renameTo(targetFile)) {
                tempFile.copyTo(targetFile, overwrite = true)
                tempFile.delete()
            }
            // Sends a final 100, which is the only progress report when the length is unknown.
            withContext(Dispatchers.Main) { onProgress(100) }
            Result.success(targetFile)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun installOtaApk(
        context: Context,
        apkFile: File
    ): Boolean {
        if (!apkFile.exists()) return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
                Toast.makeText(context, "请先授予“安装未知应用”权限，开启后再次点击安装即可", Toast.LENGTH_LONG).show()
                val settingsIntent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(settingsIntent); return false
            }
            val apkUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }.also { context.startActivity(it) }; true
        } catch (_: Exception) { false }
    }

    /**
     * 按 [Locale.CHINA] 日历由 [SolarTermCalculator] 取当前所处节气。
     */
    fun computeCurrentSolarTerm(): String =
        SolarTermCalculator.getCurrentSolarTermPeriod(Calendar.getInstance(Locale.CHINA))

    // 缓存节气与当前节气一致，或缓存在一天内写入时，沿用缓存内容；否则回落到默认数据。
    fun loadInitialSeasonalWellness(context: Context): SeasonalWellnessData {
        val defaultData = getDefaultSeasonalWellness()
        val systemSolarTerm = computeCurrentSolarTerm()

        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val cachedTerm = prefs.getString("cached_solar_term_v3", null)
        val cachedSummary = prefs.getString("cached_wellness_summary_v3", null)
        val cachedPostId = prefs.getInt("cached_wellness_post_id_v3", 0)
        val cachedUrl = prefs.getString("cached_wellness_url_v3", null)
        val cachedTimeMs = prefs.getLong("cached_wellness_time_v3", 0L)
        val isCacheRecentlySynced = cachedTimeMs > 0L && (System.currentTimeMillis() - cachedTimeMs in 0..86400000L)

        return if (!cachedTerm.isNullOrBlank() && !cachedSummary.isNullOrBlank() && (cachedTerm == systemSolarTerm || isCacheRecentlySynced)) {
            val finalPostId = if (cachedPostId > 0) cachedPostId else defaultData.targetPostId
            val finalUrl = cachedUrl?.takeIf { it.isNotBlank() } ?: "https://www.news-portal.example/?p=$finalPostId"
            defaultData.copy(
                solarTerm = cachedTerm,
                summaryText = cachedSummary,
                targetPostId = finalPostId,
                targetUrl = finalUrl,
                linkedArticle = defaultData.linkedArticle.copy(
                    id = finalPostId,
                    title = "二十四节气之$cachedTerm",
                    excerpt = cachedSummary,
                    link = finalUrl
                )
            )
        } else {
            defaultData.copy(solarTerm = systemSolarTerm)
        }
    }

    fun saveCachedSeasonalWellness(context: Context, data: SeasonalWellnessData) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString("cached_solar_term_v3", data.solarTerm)
            .putString("cached_wellness_summary_v3", data.summaryText)
            .putInt("cached_wellness_post_id_v3", data.targetPostId)
            .putString("cached_wellness_url_v3", data.targetUrl)
            .putLong("cached_wellness_time_v3", System.currentTimeMillis())
            .apply()
    }

    fun recordWidgetPinSuccess(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(PREF_KEY_LAST_WIDGET_PIN_SUCCESS_AT, System.currentTimeMillis())
            .apply()
    }

    fun getLastWidgetPinSuccessAt(context: Context): Long {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getLong(PREF_KEY_LAST_WIDGET_PIN_SUCCESS_AT, 0L)
    }

    fun getDefaultSeasonalWellness(): SeasonalWellnessData {
        val systemSolarTerm = computeCurrentSolarTerm()
        val postId = if (systemSolarTerm == "立冬") 8655 else 8642
        val summaryText = when (systemSolarTerm) {
            "大雪" -> "大雪时节，榕城寒意渐深，养生贵在藏阳护肾、防寒润燥。福州民间素有冬令煲番鸭汤、羊肉汤及食红枣桂圆温补之俗，日常宜护好头颈与足部关节，适度散步晒背，睡前温水泡脚、按揉涌泉穴以助气血畅达。"
            "立冬" -> "立冬时节，福州迎来橄榄、柚子、山茶的“小秋收”，民间常制“余甘露”等药茶，或泡上一杯红茶暖胃御寒。此时秋燥未退、气温渐降、昼夜温差大，易诱发心脑血管疾病，中老年人早晚需及时添衣，变换体位以“缓”为要。此外，立冬养生重在顺应阳气闭藏，滋阴潜阳、固护肾气，遵循“少年重养，中年重调，老年重保，耄耋重延”之则，为来春蓄积能量。"
            "霜降" -> "霜降是秋季的最后一个节气，是秋季到冬季的过渡。深秋时节气候渐冷、早晚温差大，中医养生宜平补润燥、健脾养胃。福州民俗讲究霜降进补、吃柿子与鸭肉，日常注意足部与关节保暖，晚饭后可温水泡脚、艾灸足三里。"
            else -> "小雪时节，福州寒风渐起，养生重在温补肾气、抵御风寒。饮食宜多食老母鸡汤、羊肉、山药面及糟鸡粉干等温热之品，晨起饮温水润燥，并常吃富含叶酸与B族维生素的深色果蔬调畅情志；起居宜早卧晚起、勤晒冬阳、睡前温水泡脚以暖身助眠。"
        }

        val seasonTitle = "二十四节气之$systemSolarTerm"
        val seasonLabel = "时令 $systemSolarTerm"
        val dateAt = "2022年2月2日"
        val updatedAt = "02-02 16:07"
        val pageUrl = "https://www.news-portal.example/?p=$postId"
        val thumbUrl = "https://www.news-portal.example/wp-content/uploads/2022/02/zjx0106059.jpg"
        val viewCount = 0
        val categories = listOf(97)
        val likeCount = 386

        val blocks = listOf(
            ContentBlock.Paragraph(summaryText),
            ContentBlock.Paragraph("进入${systemSolarTerm}后，昼夜温差进一步加大，老福州人常说要注意防寒保暖，尤其是脚部与肩颈关节，不可盲目“秋冻”。"),
            ContentBlock.Paragraph("中医认为，肺寒咳嗽哮喘容易感冒的人、心脑血管不好的人、胃肠怕冷的人、肾阳亏虚的人、关节怕冷疼痛的人尤其要注意保暖。晚饭后一小时可以泡脚，还可经常艾灸足三里穴和涌泉穴，能健脾暖胃，通达气血，强身健体。")
        )

        val article = MinduArticle(
            id = postId,
            title = seasonTitle,
            excerpt = summaryText,
            date = dateAt,
            shortTime = updatedAt,
            shortDateWithWeek = seasonLabel,
            viewCount = viewCount,
            likeCount = likeCount,
            author = "海峡资讯",
            readingTime = "3 分钟",
            link = pageUrl,
            thumbnailUrl = thumbUrl,
            categoryIds = categories,
            categoryNames = listOf("民风民俗"),
            rawHtmlContent = "",
            blocks = blocks
        )

        return SeasonalWellnessData(
            widgetTitle = "时令与养生",
            solarTerm = systemSolarTerm,
            summaryText = summaryText,
            targetPostId = postId,
            targetUrl = "https://www.news-portal.example/?p=$postId",
            linkedArticle = article
        )
    }

    /*
     * Gathers the home-screen widget's data: current weather from the Open-Meteo forecast service, an
     * article to show, and an article search. Each is persisted as a JSON or plain string in the one
     * shared-preferences file mindu_online_prefs. fetchOpenMeteoWeather makes a request and fills any
     * field the response lacks from loadCachedWeather. It writes the result back through
     * saveCachedWeather, and on a second failure returns the cache instead. Article picking and search
     * draw from loadCachedHomeArticles plus the built-in fallback lists and store what they chose.
     * They reuse it on later calls until a refresh or clear removes the stored key.
     */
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

    suspend fun fetchOpenMeteoWeather(
        context: Context,
        latitude: Double = 26.0745,
        longitude: Double = 119.2965
    ): OpenMeteoWeatherInfo = withContext(Dispatchers.IO) {
        fetchOpenMeteoWeatherData(latitude, longitude, context)
    }

    /*
     * Fetches current weather for a coordinate by trying three sources in order and stopping at the
     * first that succeeds: the Open-Meteo forecast API, then two domestic endpoints keyed by the
     * nearest Chinese city station, then the cached record. Each attempt runs inside a `run` block
     * that yields null on a non-200 status, missing fields or any exception, so control falls through
     * to the next source. Every successful network result is written back through `saveCachedWeather`
     * before it is returned. Fields a source lacks (pressure, elevation) are filled from that cache or
     * from station and regional estimates.
     */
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
                    temperatureCelsius = tempC,
                    weatherCode = wmoCode,
                    conditionText = status,
                    seaLevelPressureHpa = pressureMsl,
                    elevationMeters = finalElev,
                    timeZoneId = tzId,
                    apiIsoTime = isoTime,
                    epochMillis = resolvedMillis,
                    fetchedAtMillis = System.currentTimeMillis()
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
                    temperatureCelsius = tempC,
                    weatherCode = wmoCode,
                    conditionText = status,
                    seaLevelPressureHpa = cachedForFallback.seaLevelPressureHpa,
                    elevationMeters = stationFallbackElev,
                    timeZoneId = "Asia/Shanghai",
                    apiIsoTime = "",
                    epochMillis = if (hdrMillis > 1_700_000_000_000L) hdrMillis else System.currentTimeMillis(),
                    fetchedAtMillis = System.currentTimeMillis()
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
                    temperatureCelsius = tempC,
                    weatherCode = wmoCode,
                    conditionText = weatherTxt.take(4),
                    seaLevelPressureHpa = cachedForFallback.seaLevelPressureHpa,
                    elevationMeters = stationFallbackElev,
                    timeZoneId = "Asia/Shanghai",
                    apiIsoTime = "",
                    epochMillis = if (hdrMillis > 1_700_000_000_000L) hdrMillis else System.currentTimeMillis(),
                    fetchedAtMillis = System.currentTimeMillis()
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
        return resolveNearestChinaWeatherStation(lat, lng).baseElevationMeters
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

    /*
     * Searches articles for the home-screen widget on the IO dispatcher and keeps the search state in
     * shared preferences: the last query, up to 16 serialized results and the index of the result
     * being shown. A repeated query with advancing enabled cycles through that cache without searching
     * again. Otherwise it tries a live fetch, falls back to filtering locally held articles, caches
     * the hits and saves the first one as the widget's article.
     */
    suspend fun searchWidgetArticles(
        context: Context,
        query: String,
        warmCache: Boolean = false
    ): Pair<List<MinduArticle>, MinduArticle?> = withContext(Dispatchers.IO) {
        val cleanQuery = query.trim()
        // A blank or whitespace-only query returns an empty pair before anything is saved.
        if (cleanQuery.isBlank()) return@withContext Pair(emptyList(), null)
        MinduRepository.saveWidgetSearchKeyword(context, cleanQuery)
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val lastQuery = prefs.getString("widget_search_last_query_v3", "") ?: ""
        val cachedList = MinduRepository.loadCachedWidgetSearchResults(context)

        // Same query again: step to the next cached result instead of searching anew
        if (warmCache && lastQuery.equals(cleanQuery, ignoreCase = true) && cachedList.isNotEmpty()) {
            val currentIdx = prefs.getInt("widget_search_result_idx_v3", 0)
            // The index wraps around: with 3 cached results and index 2, the next index is (2+1)%3 =
            // 0.
            val nextIdx = (currentIdx + 1) % cachedList.size
            val nextArticle = cachedList[nextIdx]
            prefs.edit().putInt("widget_search_result_idx_v3", nextIdx).apply()
            MinduRepository.saveWidgetArticle(context, nextArticle)
            return@withContext Pair(cachedList, nextArticle)
        }

        // Both a failed Result and a thrown exception become an empty list, which sends control to the
        // local fallback.
        val liveResults = runCatching {
            MinduRepository.fetchArticles(0, 1, 16, cleanQuery).getOrDefault(emptyList())
        }.getOrDefault(emptyList())

        val finalResults = liveResults.ifEmpty {
            // Cached home, sticky and fallback articles are merged, keeping the first article for each
            // id. They are then matched case-insensitively on title, excerpt or any category name.
            val baseAll = (MinduRepository.loadCachedHomeArticles(context) + MinduRepository.getFallbackStickyArticles() + MinduRepository.getFallbackArticles()).distinctBy { it.id }
            baseAll.filter { article ->
                article.title.contains(cleanQuery, true) ||
                        article.excerpt.contains(cleanQuery, true) ||
                        article.categoryNames.any { categoryName -> categoryName.contains(cleanQuery, true) }
            }
        }

        if (finalResults.isNotEmpty()) {
            val firstArticle = finalResults.first()
            // The index is reset to 0, so a repeated query next shows the second result. Only the
            // first 16 are cached, though the full list is returned.
            prefs.edit()
                .putString("widget_search_last_query_v3", cleanQuery)
                .putString("widget_search_results_v3", MinduRepository.serializeArticleList(finalResults.take(16)))
                .putInt("widget_search_result_idx_v3", 0)
                .apply()
            MinduRepository.saveWidgetArticle(context, firstArticle)
            return@withContext Pair(finalResults, firstArticle)
        }
        // When nothing matches, preferences are left as they were, so the previous query and cache
        // remain.
        Pair(emptyList(), null)
    }

    /*
     * Supplies images and article data to the app. One suspending function fetches a bitmap through
     * downloadBitmap, center-crops it to a requested size and clips it to a rounded rectangle. Another
     * builds a fixed article in memory. The image work runs on the IO dispatcher, so coroutines on any
     * thread can call it, and the object keeps no state between calls.
     */
    suspend fun downloadRoundedWidgetBitmap(
            url: String,
            targetWidthPx: Int,
            targetHeightPx: Int,
            cornerRadiusPx: Float
        ): Bitmap? = withContext(Dispatchers.IO) {
            if (url.isBlank()) return@withContext null
            val urls = buildCandidateImageUrls(url, true)
            for (u in urls) {
                var conn: HttpURLConnection? = null
                try {
                    conn = URL(u).openConnection() as HttpURLConnection
                    conn.connectTimeout = 9000
                    conn.readTimeout = 10000
                    conn.instanceFollowRedirects = true
                    conn.setRequestProperty("User-Agent", "RalbeNorAndroidApp/6.17")
                    conn.setRequestProperty("Referer", "https://www.portal.example/")
                    val bytes = conn.inputStream.use { it.readBytes() }
                    if (bytes.isEmpty()) continue
                    val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
                    val out = Bitmap.createBitmap(targetWidthPx, targetHeightPx, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(out)
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                    val rect = RectF(0f, 0f, targetWidthPx.toFloat(), targetHeightPx.toFloat())
                    canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint)
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                    val targetRatio = targetWidthPx.toFloat() / targetHeightPx.toFloat()
                    val srcRatio = src.width.toFloat() / src.height.toFloat()
                    val srcRect = if (srcRatio > targetRatio) {
                        val cropW = (src.height * targetRatio).roundToInt().coerceIn(1, src.width)
                        val left = (src.width - cropW) / 2
                        Rect(left, 0, left + cropW, src.height)
                    } else {
                        val cropH = (src.width / targetRatio).roundToInt().coerceIn(1, src.height)
                        val top = (src.height - cropH) / 2
                        Rect(0, top, src.width, top + cropH)
                    }
                    val dstRect = Rect(0, 0, targetWidthPx, targetHeightPx)
                    canvas.drawBitmap(src, srcRect, dstRect, paint)
                    if (src != out) src.recycle()
                    return@withContext out
                } catch (_: Exception) {
                    // try next candidate
                } finally {
                    conn?.disconnect()
                }
            }
            null
        }

    // Built-in copy of the "about" page article.
    fun getAboutShiyiFallbackArticle(): MinduArticle {
        val intro = "福州，八闽首府，江南名城，在两千余年的岁月流转中积淀了深厚的历史底蕴。"
        // The blocks list below reads history[0] through history[9] by index, so removing an entry
        // would throw IndexOutOfBoundsException when the article is built.
        val history = listOf(
            "自汉武帝平定闽越、迁民江淮之后，这片曾经繁盛的地方王国一度归于沉寂。直至晋太康三年（282年），太守严高筑子城、凿东西二湖以兴水利；永嘉南渡后，中原衣冠士族举族入闽，带来了先进的生产技艺与中原文脉，福州自此迎来经济与文化的全面复苏。",
            "唐开元十三年（725年），朝廷升福州为都督府，府治设于州城之内（今鼓屏路一带），“福州”之名始用至今。唐末五代，王审知主政八闽，于子城外拓筑罗城与南北夹城，北跨越王山（屏山），南揽九仙山（于山）、乌石山（乌山）入城，并开凿环护城池南、东、西三面的大壕沟，正式奠定了“三山鼎峙，一水环流”的独特城市格局，“三山”亦由此成为福州的千古别称。",
            "宋治平二年（1065年），太守张伯玉倡导“编户植榕”，自此绿荫满城，“榕城”美名远播。此后，曾巩、辛弃疾等先贤名臣相继主政于此，励精图治，文教大兴，使福州博得“海滨邹鲁”之誉。而在宋末与明末的历史风云中，福州更两度作为临时国都，承载了家国大义的厚重记忆。",
            "邑者，城也。“福州十邑”在历史上指代旧福州府所辖的十个县区，而在今天，它更是一个血脉相连的文化共同体——涵盖闽县与侯官（今福州市区及闽侯县）、连江、长乐、福清（清嘉庆三年析出平潭，设厅直属福州府）、永泰、闽清、罗源、古田、屏南。这片土地乡音相连、风俗相通、休戚与共，共同构成了温润而博大的“大福州”文化圈。",
            "我和几位朋友，皆钟情于这片土地上的坊巷烟火、古桥流水，也眷恋那口世代相传的平话乡音。十邑的山海之间，藏着许多被时光遗忘的角落，比如深山里的马鞍墙古厝、老辈人茶余饭后的乡野掌故，或是街角一碗热气腾腾的古早吃食。闲暇时，我们常往古村老巷里走动，将这些散落在民间的老底子一点点拾缀起来，用文字与镜头，留住闽都大地的真性情与旧时光。",
            "越是长在泥土里的文化，越有长久的生命力。因此，我们试着以当下的目光去打量传统，不迎合浮躁的潮流，也不作老气横秋的感怀，只愿踏踏实实做一个“土得有品味、有时尚感”的乡土文化网站。",
            "关于网站的标识（Logo），也寄托着这份心意。我们以乌龙江上千年不倒的金山寺为原型，略去繁复的雕饰，只在素白底色上，用一抹天青勾勒出微翘的飞檐、亭台楼阁与塔下的那一道水波。江心孤寺，是老福州人最眼熟的江天旧景；而干净利落的线条，则是我们偏爱的一点现代感。",
            "在三山十邑间寻访老根底，把身边的乡土日常细细记下。这里是“闽都在线”，一处安放乡愁、慢品福州的清雅天地。",
            "如果您也热爱这片土地，欢迎与我们交流，我们的联系方式：",
            "电子邮箱：editor@mail.example"
        )
        // The body is supplied only as blocks, with contentHtml left empty.
        return MinduArticle(
            id = 2139,
            title = "关于福州十邑",
            excerpt = "三山藏古韵，十邑共乡音 —— 关于福州十邑、闽都在线网站及网站标识",
            date = "2026年10月24日",
            shortTime = "10-24 22:06",
            shortDateWithWeek = "10/24 周六",
            likeCount = 0,
            viewCount = 1280,
            author = "闽都在线",
            readingTime = "3 分钟",
            link = "https://www.site.example/?page_id=2139",
            thumbnailUrl = "https://www.site.example/wp-content/uploads/2026/10/oct2026102414642.png",
            categoryIds = listOf(0),
            categoryNames = listOf("关于十邑"),
            rawHtmlContent = "",
            blocks = listOf(
                ContentBlock.Heading("三山藏古韵，十邑共乡音", 3),
                ContentBlock.Paragraph("—— 关于福州十邑、闽都在线网站及网站标识"),
                ContentBlock.Paragraph(intro),
                ContentBlock.Paragraph(history[0]),
                ContentBlock.Paragraph(history[1]),
                ContentBlock.Paragraph(history[2]),
                ContentBlock.Paragraph(history[3]),
                ContentBlock.Paragraph(history[4]),
                ContentBlock.Paragraph(history[5]),
                ContentBlock.Paragraph(history[6]),
                ContentBlock.Paragraph(history[7]),
                ContentBlock.Paragraph(history[8]),
                ContentBlock.Paragraph(history[9])
            ),
        )
    }

    /*
     * Supplies two fixed lists of MinduArticle values built entirely from literals in the code: seven
     * articles from getFallbackStickyArticles and three from getFallbackArticles. Neither method reads
     * a network, a file or any field, so results never vary between calls, and the two methods may be
     * called in any order or repeatedly. Each article carries its display text already formatted,
     * including date strings, section name and read duration, plus a list of ContentBlock values that
     * forms its body. Both lists are ordered newest first, and within each list the ids fall as the
     * order goes on.
     */
    /**
     * Returns the seven articles for the sticky group, with ids descending from 27566 to 27460,
     * and the three date strings of each entry naming the same day. These entries omit isFeatured,
     * so they take whatever default MinduArticle declares, unlike the three in
     * getFallbackArticles, which set it to false explicitly. Every viewCount is 0. Each
     * categoryIds list has one element, paired by position with the one name in categoryNames; for
     * example, 10 goes with the single category name of entry 27566.
     */
    fun getFallbackStickyArticles(): List<MinduArticle> {
        // A new list and new article objects are built on each call, so nothing a caller does to
        // one result carries into the next. Only the two entries whose sectionName is enclosed in
        // book-title marks, 27566 and 27531, open with a SubtitleAuthor block repeating that
        // sectionName; the other five start straight with a Paragraph. Each Paragraph repeats
        // either the whole summary or only its first sentence. For example, entry 27537's
        // paragraph stops at the first full stop of its summary, while entry 27534's summary is
        // one sentence and is repeated whole.
        return listOf(
            MinduArticle(
                id = 27566,
                title = "将服下的年轻人",
                excerpt = "在中原与闽越交融的岁月里，闽都的民间信俗如同榕树盘错的根系，深植于这片土地的肌理之中。",
                date = "2026年10月30日",
                shortTime = "10-30 14:20",
                shortDateWithWeek = "10/30 周五",
                viewCount = 0,
                author = "《平话》",
                readingTime = "3 分钟",
                link = "https://www.news-portal.example/?p=27566",
                thumbnailUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct2026103000144-608x350.png",
                categoryIds = listOf(10),
                categoryNames = listOf("文化创新"),
                rawHtmlContent = "",
                blocks = listOf(
                    ContentBlock.SubtitleAuthor("《平话》"),
                    ContentBlock.Paragraph(text = "在中原与闽越交融的岁月里，闽都的民间信俗如同榕树盘错的根系，深植于这片土地的肌理之中。")
                )
            ),
            MinduArticle(
                id = 27537,
                title = "圆照井出杉木",
                excerpt = "薄雾未散的时候，马透平原上还罩着一层冷冰冰的青灰色。善缘法师拄着一根打了铁箍的禅杖，在连江马鼻的泥路上走着。",
                date = "2026年10月30日",
                shortTime = "10-30 11:15",
                shortDateWithWeek = "10/30 周五",
                viewCount = 0,
                author = "东南文苑",
                readingTime = "3 分钟",
                link = "https://www.news-portal.example/?p=27537",
                thumbnailUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct2026103000142-608x350.png",
                categoryIds = listOf(1),
                categoryNames = listOf("闽都故事"),
                rawHtmlContent = "",
                blocks = listOf(
                    ContentBlock.Paragraph(text = "薄雾未散的时候，马透平原上还罩着一层冷冰冰的青灰色。")
                )
            ),
            MinduArticle(
                id = 27534,
                title = "七爷要看戏",
                excerpt = "这日清晨，岛上的戏台前还没掀起幕布，倒是班主老陈围着水井连喝了两大碗凉茶。",
                date = "2026年10月30日",
                shortTime = "10-30 10:30",
                shortDateWithWeek = "10/30 周五",
                viewCount = 0,
                author = "东南文苑",
                readingTime = "3 分钟",
                link = "https://www.news-portal.example/?p=27534",
                thumbnailUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct2026103000141-608x350.png",
                categoryIds = listOf(1),
                categoryNames = listOf("闽都故事"),
                rawHtmlContent = "",
                blocks = listOf(
                    ContentBlock.Paragraph(text = "这日清晨，岛上的戏台前还没掀起幕布，倒是班主老陈围着水井连喝了两大碗凉茶。")
                )
            ),
            MinduArticle(
                id = 27531,
                title = "不张扬的秋色",
                excerpt = "福州的秋风向来悄无声息。它从不预告，只凭一阵微凉的晚风，便将秋意漫不经心地吹进坊巷与山林。",
                date = "2026年10月29日",
                shortTime = "10-29 16:40",
                shortDateWithWeek = "10/29 周四",
                viewCount = 0,
                author = "《遇见福州》",
                readingTime = "3 分钟",
                link = "https://www.news-portal.example/?p=27531",
                thumbnailUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct2026102912147-608x350.png",
                categoryIds = listOf(14),
                categoryNames = listOf("时令物语"),
                rawHtmlContent = "",
                blocks = listOf(
                    ContentBlock.SubtitleAuthor("《遇见福州》"),
                    ContentBlock.Paragraph(text = "福州的秋风向来悄无声息。它从不预告，只凭一阵微凉的晚风，便将秋意漫不经心地吹进坊巷与山林。")
                )
            ),
            MinduArticle(
                id = 27513,
                title = "秋光将尽话霜降",
                excerpt = "霜降是秋季的最后一个节气，榕城秋意渐浓，柿红栗香满街巷。",
                date = "2026年10月29日",
                shortTime = "10-29 12:14",
                shortDateWithWeek = "10/29 周四",
                viewCount = 0,
                author = "东南文苑",
                readingTime = "3 分钟",
                link = "https://www.news-portal.example/?p=27513",
                thumbnailUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct2026102912144-380x220.png",
                categoryIds = listOf(14),
                categoryNames = listOf("时令物语"),
                rawHtmlContent = "",
                blocks = listOf(
                    ContentBlock.Paragraph(text = "霜降是秋季的最后一个节气，榕城秋意渐浓，柿红栗香满街巷。")
                )
            ),
            MinduArticle(
                id = 27507,
                title = "独木成阴",
                excerpt = "福州多榕，千百年来的古榕独木成林，气根垂地，庇佑一方水土与坊巷人家。",
                date = "2026年10月28日",
                shortTime = "10-28 12:17",
                shortDateWithWeek = "10/28 周三",
                viewCount = 0,
                author = "东南文苑",
                readingTime = "3 分钟",
                link = "https://www.news-portal.example/?p=27507",
                thumbnailUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct202610281217-380x220.png",
                categoryIds = listOf(101),
                categoryNames = listOf("牛吃麦"),
                rawHtmlContent = "",
                blocks = listOf(
                    ContentBlock.Paragraph(text = "福州多榕，千百年来的古榕独木成林，气根垂地，庇佑一方水土与坊巷人家。")
                )
            ),
            MinduArticle(
                id = 27460,
                title = "正月林浦迎泰山",
                excerpt = "每年一入正月，仓山林浦村的空气里便早早酝酿起一股躁动而虔诚的热气。等到正月十七的鞭炮声在濂江畔炸响，全村最盛大、最古老的迎泰山民俗便拉开了帷幕。",
                date = "2026年10月26日",
                shortTime = "10-26 14:28",
                shortDateWithWeek = "10/26 周一",
                viewCount = 0,
                author = "东南文苑",
                readingTime = "3 分钟",
                link = "https://www.news-portal.example/?p=27460",
                thumbnailUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct20261026001428-380x220.png",
                categoryIds = listOf(97),
                categoryNames = listOf("民风民俗"),
                rawHtmlContent = "",
                blocks = listOf(
                    ContentBlock.Paragraph(text = "每年一入正月，仓山林浦村的空气里便早早酝酿起一股躁动而虔诚的热气。")
                )
            )
        )
    }

    /**
     * Returns three articles, ids 27734, 27724 and 27716, in newest-first order; the last two
     * share a publish day and are ordered by their time strings. Each sets isFeatured to false
     * explicitly rather than relying on a default.
     */
    fun getFallbackArticles(): List<MinduArticle> {
        // Here every article's blocks open with a SubtitleAuthor block whose text equals that
        // article's sectionName, followed by one or two Paragraph blocks. The paragraphs track the
        // summary differently per entry. In 27734, the first paragraph equals the summary and a
        // second adds text not found in it. In 27724, the summary's first two comma-separated
        // phrases become two short paragraphs. In 27716, a single paragraph equals the summary. As
        // with the sticky list, the list and its objects are created anew on each call.
        return listOf(
            MinduArticle(
                id = 27734,
                title = "闽都无雪亦知冬",
                excerpt = "日历翻过十一月的第一周，北方那些关于初雪、薄冰和冻土的消息便隔着屏幕漫过来。而在福州，立冬常常是个不动声色的词。",
                date = "2026年11月7日",
                shortTime = "11-07 12:11",
                shortDateWithWeek = "11/07 周六",
                viewCount = 0,
                author = "东南文苑",
                readingTime = "3 分钟",
                link = "https://www.news-portal.example/?p=27734",
                thumbnailUrl = "https://www.news-portal.example/wp-content/uploads/2026/11/nov202611071211-300x200.png",
                categoryIds = listOf(97),
                categoryNames = listOf("民风民俗"),
                rawHtmlContent = "",
                blocks = listOf(
                    ContentBlock.SubtitleAuthor("东南文苑"),
                    ContentBlock.Paragraph("日历翻过十一月的第一周，北方那些关于初雪、薄冰和冻土的消息便隔着屏幕漫过来。而在福州，立冬常常是个不动声色的词。"),
                    ContentBlock.Paragraph("走在鼓楼的老街上，头顶的榕树依然绿得密不透风，须髯垂在半空，被午后的穿堂风吹得晃晃悠悠。")
                ),
            ),
            MinduArticle(
                id = 27724,
                title = "夜的羽衣",
                excerpt = "昨夜的风，藏进了回忆的角落，墨色的天空，抖落夜的羽衣，我看到冷掉的一尾鱼，一点点，从微熹的晨光折射了出来……",
                date = "2026年11月6日",
                shortTime = "11-06 12:19",
                shortDateWithWeek = "11/06 周五",
                viewCount = 0,
                author = "周明远",
                readingTime = "3 分钟",
                link = "https://www.news-portal.example/?p=27724",
                thumbnailUrl = "https://www.news-portal.example/wp-content/uploads/2026/11/nov202611061219-300x200.png",
                categoryIds = listOf(7),
                categoryNames = listOf("文学与艺术"),
                rawHtmlContent = "",
                blocks = listOf(
                    ContentBlock.SubtitleAuthor("周明远"),
                    ContentBlock.Paragraph("昨夜的风，藏进了回忆的角落"),
                    ContentBlock.Paragraph("墨色的天空，抖落夜的羽衣")
                ),
            ),
            MinduArticle(
                id = 27716,
                title = "敖江畔的状元帽",
                excerpt = "沿着敖江北岸慢慢走，从长汀到塘后这一段，地势忽然变得平缓开阔起来。江风吹过茂密的林木，带来一阵阵湿润的草木清香。",
                date = "2026年11月6日",
                shortTime = "11-06 12:12",
                shortDateWithWeek = "11/06 周五",
                viewCount = 0,
                author = "东南文苑",
                readingTime = "3 分钟",
                link = "https://www.news-portal.example/?p=27716",
                thumbnailUrl = "https://www.news-portal.example/wp-content/uploads/2026/11/nov202611061212-300x200.png",
                categoryIds = listOf(9),
                categoryNames = listOf("旅游"),
                rawHtmlContent = "",
                blocks = listOf(
                    ContentBlock.SubtitleAuthor("东南文苑"),
                    ContentBlock.Paragraph("沿着敖江北岸慢慢走，从长汀到塘后这一段，地势忽然变得平缓开阔起来。江风吹过茂密的林木，带来一阵阵湿润的草木清香。")
                ),
            )
        )
    }

    suspend fun refreshCategoryRandomImages(
        context: Context,
        categories: List<MinduCategory>,
        previousPicks: Map<Int, String> = emptyMap(),
    ): Map<Int, String> = withContext(Dispatchers.IO) {
        val imagePools = loadCategoryImagePools(context).toMutableMap()
        // At most five pool fetches run at once; the permit is released in finally, so a failing
        // fetch still frees it.
        val sem = Semaphore(5)
        // Preset categories come first, so on a duplicate id the preset entry is kept; ids of zero
        // or below are dropped.
        val allCats = (MinduPresetCategories.allCategories + categories)
            .filter { it.id > 0 }
            .distinctBy { it.id }

        val results = coroutineScope {
            allCats.map { cat ->
                async {
                    sem.acquire()
                    try {
                        val pool = fetchSingleCategoryImagePool(cat.id)
                        cat.id to pool
                    } finally {
                        sem.release()
                    }
                }
            }.awaitAll()
        }

        // An empty fetch result leaves that category's stored pool untouched.
        results.forEach { (catId, pool) ->
            if (pool.isNotEmpty()) {
                val old = imagePools[catId].orEmpty()
                // Fresh images go first, so the cap of 20 drops the oldest: 15 new plus 10 old
                // distinct keeps the 15 new and the first 5 old.
                imagePools[catId] = (pool + old).distinct().take(CATEGORY_IMAGE_POOL_MAX_PER_CATEGORY)
            }
        }
        saveCategoryImagePools(context, imagePools)

        // Categories with no images get no entry, and the linked map keeps the order of allCats.
        val fresh = linkedMapOf<Int, String>()
        allCats.forEach { cat ->
            val pool = imagePools[cat.id].orEmpty()
            if (pool.isNotEmpty()) {
                val lastPicked = previousPicks[cat.id]
                // With pool [a, b] and a picked last time, b is always chosen.
                val chosen = if (pool.size > 1 && lastPicked != null) {
                    pool.filter { it != lastPicked }.randomOrNull() ?: pool.random()
                } else {
                    pool.random()
                }
                fresh[cat.id] = chosen
            }
        }
        fresh
    }

    suspend fun refreshRandomWidgetArticle(context: Context): MinduArticle = withContext(Dispatchers.IO) {
        val currentWidgetArticleId = loadOrPickWidgetArticle(context).id
        // A failed batch fetch becomes an empty list, so the local pool still supplies candidates.
        val batchArticles = runCatching { fetchRandomArticlesBatch() }.getOrDefault(emptyList())
        val localPool = (loadCachedHomeArticles(context) + getFallbackStickyArticles() + getFallbackArticles())
            .distinctBy { it.id }
        // Article 2139 is never offered as a widget pick
        val candidates = (batchArticles + localPool)
            .distinctBy { it.id }
            .filter { it.id != 2139 && it.id != currentWidgetArticleId }
        
        // Articles with a thumbnail are preferred; if none has one, every candidate stays
        // eligible.
        val filteredCandidates = candidates
            .filter { it.thumbnailUrl.isNotBlank() }
            .ifEmpty { candidates }
            
        // If nothing is left, the first sticky fallback is used, even when it is the current
        // widget article.
        val picked = filteredCandidates.randomOrNull() ?: getFallbackStickyArticles().first()
        saveWidgetArticle(context, picked)
        picked
    }

}
