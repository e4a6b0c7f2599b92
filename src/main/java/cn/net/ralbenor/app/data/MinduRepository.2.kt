/*
 * Holds the app's shared data-layer state: the REST base address, the version string, the names of
 * saved preference and cache keys, a fixed table of article thumbnails, a lazily built set of
 * category banner images, per-category scan state and a list of weather stations. For each home
 * channel, a banner is either a known cover or the most common usable hero image among that
 * category's posts and sticky picks. The caches are ConcurrentHashMaps, so the IO coroutine scope
 * and callers on other threads can use them at the same time. The one fetch function shown moves
 * sticky-article loading onto the IO dispatcher and returns its Result unchanged.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * As a Kotlin object this is created once, on first access, and every caller shares the same maps
 * and lazy values below. Any state added here is therefore process-wide.
 */
object MinduRepository {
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
    private val knownPostThumbnails = ConcurrentHashMap<Int, String>().apply {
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
     * The lazy block runs on first read and its result is kept for the object's lifetime. Later
     * changes to channels, posts or sticky picks do not alter the set once it is built.
     */
    private val CATEGORY_BANNER_URLS by lazy {
        HomeChannels
        . map { it.name }
        .distinct()
        .mapNotNull { categoryName ->
            val categoryId = REQUIRED_CATEGORY_ID_BY_NAME[categoryName] ?: return@mapNotNull null
            // A non-blank known cover ends the search for this category at once. A blank cover
            // counts as missing and falls through to the post-based search below.
            knownCategoryCoverFor(categoryName)?.takeIf { it.isNotBlank() }?.let { direct -> return@mapNotNull direct }
            // The candidate posts are the decoded base array followed by the sticky picks. A
            // sticky pick counts only if its ID is found in postPool and the post lists this
            // categoryId. IDs absent from postPool are skipped. The index paired with each pick is
            // dropped by the final map, so it plays no part in the result.
            val posts = decodePostArray(baseArray, categoryFallbackPostPool()) +
                StickyPickIds.mapIndexedNotNull { idx, postId -> postPool.firstOrNull { it.id == postId }?.let { post -> idx to post } }
                    .filter { (_, post) -> categoryId in post.categoryIds }
                    .map { (_, post) -> post }
            // Blank hero images and tagged preview images are discarded, and each remaining URL is
            // counted. For example, images a, b, a, c give counts a=2, b=1, c=1, so a is chosen.
            // eachCount keeps encounter order and maxByOrNull returns the first maximum, so the
            // shuffle decides ties: with a and b once each, either can win on a given build.
            val banner = posts.mapNotNull { post ->
                heroImageFor(post)?.takeIf { it.isNotBlank() && !isTaggedPreviewImage(it) }
            }.shuffled().groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
            // A null banner is removed by mapNotNull, which drops the category. toSet then merges
            // equal URLs, so two categories with the same banner give one entry, and the set can
            // be smaller than the number of channels.
            banner
        }
        .toSet()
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

    /**
     * withContext moves loadStickyArticles off the caller's dispatcher and returns its Result as
     * is, so failures that it captures reach the caller as values. Callers must be in a coroutine,
     * and if that coroutine is cancelled, the call ends with a CancellationException.
     */
    suspend fun fetchStickyArticles(): Result<List<MinduArticle>> = withContext(Dispatchers.IO) {
        loadStickyArticles()
    }
}
