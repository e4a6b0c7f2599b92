/*
 * Holds the sport widget's map helpers in a single object. It tracks cache-file locations in the
 * app cache directory, persists route polylines and the live GPS track as JSON arrays of [lat,
 * lng] pairs, and wraps place search, reverse geocoding, walking routes and tile downloads so they
 * run on Dispatchers.IO. The track grows one point at a time: each append reads, extends, thins
 * and rewrites the whole file. shouldRefreshStaticMap compares the cached preview and the last
 * drawn positions to decide whether downloadAndCacheStaticMap needs to run again. The drawing
 * helpers stitch concurrently fetched tiles into a viewport bitmap, add markers and write the
 * image out through a temporary file.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.location.Location
import android.util.LruCache

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

import kotlin.math.abs
import kotlin.math.floor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * 桌面运动微件的地图辅助：静态预览图与当前位置 mini 视口缓存、路线与 GPS 轨迹缓存、
 * 地点搜索 / 逆地理 / 步行路线入口，以及离线地标标签。
 */
object AmapWebApiClient {

    /**
     * Distance in metres that the current position must move from the last drawn map position
     * before shouldRefreshStaticMap asks for a redraw. For example, a 120 m move returns true and
     * an 80 m move returns false.
     */
    private const val QUOTA_MOVE_THRESHOLD_METERS: Float = 100f

    /** 静态预览图缓存文件名。 */
    const val STATIC_MAP_CACHE_FILE_NAME = "widget_sport_amap.png"
    /** 当前位置 mini 视口缓存文件名。 */
    const val CURRENT_MAP_CACHE_FILE_NAME = "widget_sport_cur_map.png"

    /** 当前行走路线缓存（[[lat,lng],...]） */
    private const val ROUTE_CACHE_FILE_NAME = "widget_sport_route.json"

    /** 实时轨迹缓存（GCJ 点 [[lat,lng],...]） */
    private const val GPS_TRACK_FILE_NAME = "widget_sport_gps_track.json"

    private const val USER_AGENT = "ExampleSportApp/5.98 (https://www.sport-app.example)"

    /** 瓦片内存缓存（按 KB 计量）。 */
    internal val memoryTileCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024L / 16L).toInt()) {
        // Bitmaps are counted in KB so that their size matches the capacity unit, which is one
        // sixteenth of the max heap in KB. A 256×256 ARGB_8888 tile is 262144 bytes and counts as
        // 256, so a 512 MB heap (32768 KB of capacity) holds about 128 such tiles.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /** 内置福州地区地标（GCJ-02），用于离线区域标签。 */
    internal val BUILTIN_FUJIAN_LANDMARKS: List<AmapPoiTip> = listOf(
        AmapPoiTip("lm_01", "\u4e09\u574a\u4e03\u5df7\u5357\u540e\u8857", "\u9f13\u697c\u533a",
            "\u5357\u540e\u8857\u4e0e\u6768\u6865\u4e1c\u8def\u4ea4\u53c9\u53e3", 26.0772, 119.2965),
        AmapPoiTip("lm_02", "\u798f\u5dde\u897f\u6e56\u516c\u56ed", "\u9f13\u697c\u533a",
            "\u6e56\u6ee8\u8def70\u53f7", 26.0894, 119.2886),
        AmapPoiTip("lm_03", "\u5de6\u6d77\u516c\u56ed", "\u9f13\u697c\u533a", "\u94dc\u76d8\u8def29\u53f7",
            26.0968, 119.2816),
        AmapPoiTip("lm_04", "\u798f\u90533\u53f7\u53e3(\u6885\u5cf0\u5c71\u5730\u516c\u56ed)",
            "\u9f13\u697c\u533a", "\u6885\u5cf0\u8def\u6885\u5cf0\u5c71\u5730\u516c\u56ed", 26.0916, 119.2662),
        AmapPoiTip("lm_05", "\u798f\u90535\u53f7\u53e3(\u91d1\u725b\u5c71\u516c\u56ed)", "\u9f13\u697c\u533a",
            "\u6768\u6865\u897f\u8def\u91d1\u725b\u5c71\u4f53\u80b2\u516c\u56ed", 26.0825, 119.257),
        AmapPoiTip("lm_06", "\u4e4c\u5c71\u5386\u53f2\u98ce\u8c8c\u533a", "\u9f13\u697c\u533a",
            "\u4e4c\u5c71\u8def\u4e4c\u77f3\u5c71", 26.0712, 119.2942),
        AmapPoiTip("lm_07", "\u4e8e\u5c71\u98ce\u666f\u533a", "\u9f13\u697c\u533a",
            "\u53e4\u7530\u8def\u4e8e\u5c71\u767d\u5854", 26.0725, 119.3065),
        AmapPoiTip("lm_08", "\u5c4f\u5c71\u516c\u56ed(\u9547\u6d77\u697c)", "\u9f13\u697c\u533a",
            "\u798f\u98de\u5357\u8def\u5c4f\u5c71\u516c\u56ed", 26.1032, 119.2974),
        AmapPoiTip("lm_09", "\u6e29\u6cc9\u516c\u56ed", "\u9f13\u697c\u533a",
            "\u6e29\u6cc9\u516c\u56ed\u8def8\u53f7", 26.0942, 119.3156),
        AmapPoiTip("lm_10", "\u4e1c\u8857\u53e3", "\u9f13\u697c\u533a",
            "\u516b\u4e00\u4e03\u5317\u8def\u4e1c\u8857\u53e3", 26.0818, 119.3005),
        AmapPoiTip("lm_11", "\u4e94\u4e00\u5e7f\u573a", "\u9f13\u697c\u533a",
            "\u53e4\u7530\u8def\u4e94\u4e00\u5e7f\u573a", 26.0706, 119.309),
        AmapPoiTip("lm_12", "\u8336\u4ead\u516c\u56ed", "\u53f0\u6c5f\u533a",
            "\u516b\u4e00\u4e03\u4e2d\u8def\u8336\u4ead\u516c\u56ed", 26.0638, 119.3036),
        AmapPoiTip("lm_13", "\u4e0a\u4e0b\u676d\u5386\u53f2\u6587\u5316\u8857\u533a", "\u53f0\u6c5f\u533a",
            "\u4e0b\u676d\u8def\u4e0e\u9686\u5e73\u8def", 26.0535, 119.3018),
        AmapPoiTip("lm_14", "\u9752\u5e74\u4f1a\u5e7f\u573a(\u95fd\u6c5f\u4e4b\u5fc3)", "\u53f0\u6c5f\u533a",
            "\u6c5f\u6ee8\u897f\u5927\u9053\u89e3\u653e\u5927\u6865\u5934", 26.0498, 119.3088),
        AmapPoiTip("lm_15", "\u95fd\u6c5f\u516c\u56ed\u5317\u56ed(\u671b\u9f99\u56ed)", "\u53f0\u6c5f\u533a",
            "\u6c5f\u6ee8\u897f\u5927\u9053", 26.0595, 119.2762),
        AmapPoiTip("lm_16", "\u70df\u53f0\u5c71\u516c\u56ed", "\u4ed3\u5c71\u533a",
            "\u6885\u575e\u8def14\u53f7", 26.0466, 119.3137),
        AmapPoiTip("lm_17", "\u91d1\u5c71\u5bfa(\u6d2a\u5858\u53e4\u6e21)", "\u4ed3\u5c71\u533a",
            "\u4e4c\u9f99\u6c5f\u7554\u6d2a\u5858\u5927\u6865\u65c1", 26.0652, 119.2398),
        AmapPoiTip("lm_18", "\u91d1\u5c71\u516c\u56ed", "\u4ed3\u5c71\u533a",
            "\u91d1\u5c71\u5927\u9053\u4e0e\u6d2a\u6e7e\u4e2d\u8def", 26.0485, 119.2598),
        AmapPoiTip("lm_19", "\u82b1\u6d77\u516c\u56ed", "\u4ed3\u5c71\u533a",
            "\u5357\u6c5f\u6ee8\u897f\u5927\u9053\u9f13\u5c71\u5927\u6865\u4e0b", 26.0318, 119.3496),
        AmapPoiTip("lm_20", "\u6c99\u6ee9\u516c\u56ed(\u5357\u6c5f\u6ee8)", "\u4ed3\u5c71\u533a",
            "\u5357\u6c5f\u6ee8\u897f\u5927\u9053\u6d2a\u5858\u6bb5", 26.0578, 119.2455),
        AmapPoiTip("lm_21", "\u4e4c\u9f99\u6c5f\u6e7f\u5730\u516c\u56ed", "\u4ed3\u5c71\u533a",
            "\u4e4c\u9f99\u6c5f\u5927\u9053\u6a58\u56ed\u6d32\u5357", 26.0312, 119.2375),
        AmapPoiTip("lm_22", "\u98de\u51e4\u5c71\u5965\u4f53\u516c\u56ed", "\u4ed3\u5c71\u533a",
            "\u76d8\u5c7f\u8def\u6d77\u5ce1\u5965\u4f53\u65c1", 26.0172, 119.2768),
        AmapPoiTip("lm_23", "\u9ad8\u76d6\u5c71\u516c\u56ed", "\u4ed3\u5c71\u533a",
            "\u9996\u5c71\u8def\u9ad8\u76d6\u5c71\u751f\u6001\u516c\u56ed", 26.0135, 119.3055),
        AmapPoiTip("lm_24", "\u9f13\u5c71\u98ce\u666f\u533a\u53e4\u9053\u53e3", "\u664b\u5b89\u533a",
            "\u798f\u9a6c\u8def\u9f13\u5c71\u811a\u4e0b\u4e0b\u9662", 26.0598, 119.3834),
        AmapPoiTip("lm_25", "\u9f13\u5cad\u65c5\u6e38\u5ea6\u5047\u533a(\u67f3\u6749\u738b)",
            "\u664b\u5b89\u533a", "\u9f13\u5cad\u5b9c\u590f\u6751", 26.0938, 119.4062),
        AmapPoiTip("lm_26", "\u664b\u5b89\u6e56\u516c\u56ed", "\u664b\u5b89\u533a",
            "\u5316\u5de5\u8def\u4e0e\u798f\u65b0\u4e1c\u8def\u664b\u5b89\u6e56", 26.0778, 119.3448),
        AmapPoiTip("lm_27", "\u725b\u5c97\u5c71\u516c\u56ed", "\u664b\u5b89\u533a",
            "\u9e64\u6797\u8def\u725b\u5c97\u5c71\u516c\u56ed", 26.0865, 119.3462),
        AmapPoiTip("lm_28", "\u7434\u4ead\u6e56\u516c\u56ed", "\u664b\u5b89\u533a",
            "\u4e94\u56db\u5317\u79c0\u5cf0\u8def\u7f57\u6c49\u5c71", 26.1228, 119.3095),
        AmapPoiTip("lm_29", "\u798f\u5dde\u56fd\u5bb6\u68ee\u6797\u516c\u56ed", "\u664b\u5b89\u533a",
            "\u65b0\u5e97\u4e0a\u8d64\u6865", 26.1536, 119.2892),
        AmapPoiTip("lm_30", "\u4e1c\u6c5f\u6ee8\u516c\u56ed", "\u9a6c\u5c3e\u533a",
            "\u6c5f\u6ee8\u4e1c\u5927\u9053\u9a6c\u5c3e\u6bb5", 25.9985, 119.4352),
        AmapPoiTip("lm_31", "\u8239\u653f\u6587\u5316\u666f\u533a(\u7f57\u661f\u5854)", "\u9a6c\u5c3e\u533a",
            "\u6e2f\u53e3\u8def\u7f57\u661f\u5854\u516c\u56ed", 25.9845, 119.4508),
        AmapPoiTip("lm_32", "\u957f\u4e50\u5357\u5c71\u516c\u56ed", "\u957f\u4e50\u533a",
            "\u5434\u822a\u8857\u9053\u5357\u5c71\u8def", 25.9578, 119.5246),
        AmapPoiTip("lm_33", "\u957f\u4e50\u4e1c\u6e56\u6570\u5b57\u5c0f\u9547", "\u957f\u4e50\u533a",
            "\u6587\u6b66\u7802\u4e1c\u6e56\u8def", 25.8992, 119.6225),
        AmapPoiTip("lm_34", "\u957f\u4e50\u6c7d\u8f66\u7ad9", "\u957f\u4e50\u533a", "\u671d\u9633\u4e2d\u8def",
            25.9665, 119.5208),
        AmapPoiTip("lm_35", "\u65d7\u5c71\u6e56\u516c\u56ed(\u5927\u5b66\u57ce)", "\u95fd\u4faf\u53bf",
            "\u4e0a\u8857\u9547\u5927\u5b66\u65b0\u6821\u533a\u4e2d\u5fc3\u5171\u4eab\u533a", 26.0468, 119.1972),
        AmapPoiTip("lm_36", "\u95fd\u8d8a\u6c34\u9547", "\u95fd\u4faf\u53bf",
            "\u7af9\u5c90\u4e61\u9ea6\u6d66\u8def", 26.1025, 119.1246),
        AmapPoiTip("lm_37", "\u8fde\u6c5f\u9752\u829d\u5c71", "\u8fde\u6c5f\u53bf",
            "\u742f\u5934\u9547\u9752\u829d\u5c71\u98ce\u666f\u533a", 26.1275, 119.5562),
        AmapPoiTip("lm_38", "\u798f\u6e05\u9f99\u6c5f\u516c\u56ed", "\u798f\u6e05\u5e02",
            "\u5357\u6c5f\u6ee8\u8def\u9f99\u6c5f\u751f\u6001\u6587\u5316\u56ed", 25.7128, 119.3895),
        AmapPoiTip("lm_39", "\u6c38\u6cf0\u9752\u4e91\u5c71", "\u6c38\u6cf0\u53bf",
            "\u5cad\u8def\u4e61\u9752\u4e91\u5c71\u666f\u533a", 25.7924, 118.9658),
        AmapPoiTip("lm_40", "\u5e73\u6f6d\u9f99\u738b\u5934\u6c99\u6ee9\u516c\u56ed", "\u5e73\u6f6d\u53bf",
            "\u6d77\u575b\u4e1c\u8def\u9f99\u738b\u5934\u6d77\u6d0b\u516c\u56ed", 25.5056, 119.8055),
    )

    // 无需密钥：恒视为已配置

    fun isKeyConfigured(key: String = ""): Boolean = true

    /**
     * Ignores customKey and returns the same constant for any input, matching isKeyConfigured
     * always being true.
     */
    fun resolveEffectiveKey(customKey: String = ""): String = "FREE_NO_KEY"

    /**
     * Only builds the path under cacheDir and does not create the file; callers check exists()
     * themselves.
     */
    fun getStaticMapCacheFile(context: Context): File = File(context.cacheDir, STATIC_MAP_CACHE_FILE_NAME)

    fun getCurrentMapCacheFile(context: Context): File = File(context.cacheDir, CURRENT_MAP_CACHE_FILE_NAME)

    /**
     * Deletes the static preview together with the cached route, because both describe the same
     * target; the GPS track file is left alone. Any I/O error is swallowed by runCatching.
     */
    fun clearStaticMapCache(context: Context) {
        runCatching {
            val f = getStaticMapCacheFile(context)
            if (f.exists()) f.delete()
            val r = File(context.cacheDir, ROUTE_CACHE_FILE_NAME)
            if (r.exists()) r.delete()
        }
    }

    /** 下载单张地图瓦片（IO 线程）。 */
    suspend fun fetchTileBitmap(
        context: Context?,
        zoom: Int,
        tileX: Int,
        tileY: Int,
        useChineseGcjTiles: Boolean,
    ): Bitmap? = withContext(Dispatchers.IO) {
        // Named arguments keep tileX and tileY matched even though the call lists y before x. The
        // whole call runs on Dispatchers.IO, so main-thread callers can invoke it safely.
        cn.net.ralbenor.app.widget.sport.fetchTileBitmap(zoom = zoom, tileY = tileY, tileX = tileX, useChineseGcjTiles = useChineseGcjTiles, context = context ?: return@withContext null)
    }

    /** 地点搜索（IO 线程），以 [nearGcjLat],[nearGcjLng] 为参考位置。 */
    suspend fun searchPoiTips(
        keywords: String,
        customKey: String = "",
        cityHint: String = "\u798f\u5dde",
        nearGcjLat: Double = SportWidgetSnapshot.DEFAULT_FUZHOU_GCJ_LAT,
        nearGcjLng: Double = SportWidgetSnapshot.DEFAULT_FUZHOU_GCJ_LNG,
        context: Context? = null,
    ): Result<List<AmapPoiTip>> = withContext(Dispatchers.IO) {
        // When the caller gives no reference point, the defaults are the coordinates of the first
        // built-in landmark (26.0772, 119.2965). The Result is returned unchanged from the block.
        searchPoiTipsLookup(
            keywords = keywords,
            context = context,
            cityHint = cityHint,
            nearGcjLat = nearGcjLat,
            nearGcjLng = nearGcjLng,
        )
    }

    /**
     * Suspend wrapper that moves reverse geocoding onto Dispatchers.IO; the lookup always yields a
     * label (its last tier is the offline one).
     */
    suspend fun reverseGeocodePlaceName(
        gcjLat: Double,
        gcjLng: Double,
        context: Context? = null,
    ): String = withContext(Dispatchers.IO) {
        reverseGeocodePlaceNameLookup(gcjLat = gcjLat, gcjLng = gcjLng, context = context)
    }

    /**
     * Produces a label in three tiers by distance to the nearest built-in landmark. At 1 km it
     * gives district, separator, name and a fixed suffix. At 5 km it gives the district plus
     * longitude and latitude to three decimals. Beyond 12 km, or when the district is blank, it
     * gives a generic label with latitude and longitude to four decimals.
     */
    internal fun resolveOfflineAreaLabel(gcjLat: Double, gcjLng: Double): String {
        // 取距离最近的内置地标
        val r = FloatArray(1)
        // The selector reuses one FloatArray: distanceBetween writes the metres into r[0], and the
        // lambda returns that value as the comparison key.
        val nearest = BUILTIN_FUJIAN_LANDMARKS.minByOrNull { tip ->
            Location.distanceBetween(gcjLat, gcjLng, tip.gcjLat, tip.gcjLng, r)
            r[0]
        }
        if (nearest != null) {
            // Recomputes the winner's distance, because after minByOrNull r[0] holds the distance
            // of whichever landmark was evaluated last, not necessarily the nearest one.
            Location.distanceBetween(gcjLat, gcjLng, nearest.gcjLat, nearest.gcjLng, r)
            val d = r[0]
            // ~2.5km 内直接吸附地标
            if (d <= 2500f) {
                return "${nearest.district}\u00b7${nearest.name}\u9644\u8fd1"
            }
            // 次级（12km 内）：只给区县 + 坐标
            if (d <= 12_000f && nearest.district.isNotBlank()) {
                // Locale.US forces a dot as the decimal separator. Note that this tier prints
                // longitude before latitude, while the fallback below prints latitude first.
                return String.format(Locale.US, "%s(%.3f,%.3f)", nearest.district, gcjLng, gcjLat)
            }
        }
        // Reached when the landmark list is empty, the nearest landmark is over 12 km away, or it
        // lies within 12 km but its district is blank.
        return String.format(Locale.US, "\u5730\u56fe\u9009\u70b9(%.4f, %.4f)", gcjLat, gcjLng)
    }

    suspend fun fetchFreeWalkingRoute(
        context: Context?,
        curGcjLng: Double,
        curGcjLat: Double,
        targetGcjLng: Double,
        targetGcjLat: Double,
    ): FreeWalkingRouteResult? = withContext(Dispatchers.IO) {
        // The public signature takes longitude before latitude; the named arguments map each value
        // to the right parameter of the block.
        pickFreeWalkingRoute(
            curGcjLat = curGcjLat,
            curGcjLng = curGcjLng,
            targetGcjLat = targetGcjLat,
            targetGcjLng = targetGcjLng,
            context = context ?: return@withContext null,
        )
    }

    /**
     * 步行距离：有 context 时走 [fetchFreeWalkingRoute]，否则按 WGS-84 坐标对直接查询。
     */
    suspend fun fetchWalkingDistanceMeters(
        curGcjLng: Double,
        curGcjLat: Double,
        targetGcjLng: Double,
        targetGcjLat: Double,
        customKey: String = "",
        context: Context? = null,
    ): Float? {
        // With a context, the distance comes from the full walking route and is null whenever no
        // route is returned.
        if (context != null) {
            return fetchFreeWalkingRoute(
                curGcjLng = curGcjLng,
                curGcjLat = curGcjLat,
                targetGcjLng = targetGcjLng,
                targetGcjLat = targetGcjLat,
                context = context,
            )?.distanceMeters
        }
        // Without a context, both GCJ-02 points are converted back to WGS-84 and joined as
        // "lng,lat;lng,lat" with six decimals. Locale.US keeps the separators as dots, e.g. origin
        // lng 119.29, lat 26.07 becomes "119.290000,26.070000;…".
        val origin = Wgs84ToGcj02Util.gcj02ToWgs84(curGcjLat, curGcjLng)
        val dst = Wgs84ToGcj02Util.gcj02ToWgs84(targetGcjLat, targetGcjLng)
        val pair = String.format(
            Locale.US,
            "%.6f,%.6f;%.6f,%.6f",
            origin.lng,
            origin.lat,
            dst.lng,
            dst.lat,
        )
        // Only the network part is moved to Dispatchers.IO; the string building above runs on the
        // caller's dispatcher.
        return withContext(Dispatchers.IO) {
            cn.net.ralbenor.app.widget.sport.fetchWalkingDistanceMeters(pair)
        }
    }

    internal fun saveCachedRoutePolyline(context: Context, points: List<Wgs84ToGcj02Util.GcjPoint>) {
        runCatching {
            val arr = JSONArray()
            // Thins long routes by taking every step-th point. For example, 500 points give step 2
            // and 250 entries, 1000 points give step 5 and 200 entries, and any list of 180 or
            // fewer is stored whole.
            val step = if (points.size > 180) (points.size / 180).coerceAtLeast(1) else 1
            var i = 0
            while (i < points.size) {
                val p = points[i]
                arr.put(JSONArray().put(p.lat).put(p.lng))
                i += step
            }
            // After the loop, i - step is the last index that was written. If it is not the final
            // point, the final point is appended so the stored line still ends at the destination.
            // For example, 500 points with step 2 last write 498, so 499 is added. An empty list
            // skips both the loop and this step.
            if (points.isNotEmpty() && i - step != points.lastIndex) {
                val last = points.last()
                arr.put(JSONArray().put(last.lat).put(last.lng))
            }
            // Overwrites the previous route completely. A write failure is swallowed by
            // runCatching, so callers are not told and may read an older file.
            File(context.cacheDir, ROUTE_CACHE_FILE_NAME).writeText(arr.toString(), Charsets.UTF_8)
        }
    }

    /**
     * Returns an empty list both when the file is missing and when its JSON cannot be parsed, so
     * callers never need to handle an exception.
     */
    fun loadCachedRoutePolyline(context: Context): List<Wgs84ToGcj02Util.GcjPoint> {
        return try {
            val f = File(context.cacheDir, ROUTE_CACHE_FILE_NAME)
            if (!f.exists()) return emptyList()
            val arr = JSONArray(f.readText(Charsets.UTF_8))
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    // Skips entries that are not arrays and entries with fewer than two values.
                    // optDouble yields NaN for non-numeric values rather than failing.
                    val p = arr.optJSONArray(i) ?: continue
                    if (p.length() >= 2) add(
                        Wgs84ToGcj02Util.GcjPoint(lat = p.optDouble(0), lng = p.optDouble(1)),
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Deletes only the live track, leaving the route and map caches untouched; errors are ignored.
     */
    fun clearGpsTrack(context: Context) {
        runCatching {
            val f = File(context.cacheDir, GPS_TRACK_FILE_NAME)
            if (f.exists()) f.delete()
        }
    }

    /**
     * Reads the same [[lat,lng],...] format that appendGpsTrackPoint writes; a missing or corrupt
     * file gives an empty list.
     */
    fun loadGpsTrack(context: Context): List<Wgs84ToGcj02Util.GcjPoint> {
        return try {
            val f = File(context.cacheDir, GPS_TRACK_FILE_NAME)
            if (!f.exists()) return emptyList()
            val arr = JSONArray(f.readText(Charsets.UTF_8))
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val p = arr.optJSONArray(i) ?: continue
                    if (p.length() >= 2) add(
                        Wgs84ToGcj02Util.GcjPoint(lat = p.optDouble(0), lng = p.optDouble(1)),
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun appendGpsTrackPoint(context: Context, gcjLat: Double, gcjLng: Double) {
        // A point at exactly (0, 0) is treated as having no position fix and is never recorded.
        if (gcjLat == 0.0 && gcjLng == 0.0) return
        runCatching {
            // Each append reloads the whole track from disk, so the file on disk is the only
            // state; no copy is kept in memory between calls.
            val cur = loadGpsTrack(context).toMutableList()
            val last = cur.lastOrNull()
            if (last != null) {
                val d = FloatArray(1)
                Location.distanceBetween(last.lat, last.lng, gcjLat, gcjLng, d)
                // Ignores points less than 8 m from the last stored point to keep jitter out of
                // the track. This return leaves the whole function, so the file is not rewritten.
                if (d[0] < 8f) return
            }
            cur.add(Wgs84ToGcj02Util.GcjPoint(lat = gcjLat, lng = gcjLng))
            // 超过 240 点时隔点抽稀，保留首尾
            val trimmed = if (cur.size > 240) {
                // Keeps even indices plus the last point. For example, 241 points (indices 0 to
                // 240) shrink to 121, so the track halves each time it passes 240 and then grows
                // again.
                cur.filterIndexed { i, _ -> i == 0 || i == cur.lastIndex || i % 2 == 0 }
            } else {
                cur
            }
            val arr = JSONArray()
            trimmed.forEach { p ->
                arr.put(JSONArray().put(p.lat).put(p.lng))
            }
            // Rewrites the full trimmed track each time; a failure leaves the previous file in
            // place.
            File(context.cacheDir, GPS_TRACK_FILE_NAME).writeText(arr.toString(), Charsets.UTF_8)
        }
    }

    fun shouldRefreshStaticMap(
        context: Context,
        forceRefresh: Boolean,
        curGcjLat: Double,
        curGcjLng: Double,
        targetGcjLat: Double,
        targetGcjLng: Double,
        lastMapGcjLat: Double,
        lastMapGcjLng: Double,
        lastMapTargetLat: Double,
        lastMapTargetLng: Double,
    ): Boolean {
        // The checks run in order, and the first that matches decides: forced refresh, missing
        // cache file, changed target, unknown last position, then distance moved.
        if (forceRefresh) return true
        val outFile = getStaticMapCacheFile(context)
        if (!outFile.exists()) return true
        // A target change of more than 1e-5 degrees on either axis counts as a new target and
        // always triggers a redraw.
        if (abs(targetGcjLat - lastMapTargetLat) > 1e-5 || abs(targetGcjLng - lastMapTargetLng) > 1e-5) return true
        // A last map position of (0, 0) means no map has been drawn for a known position yet.
        if (lastMapGcjLat == 0.0 && lastMapGcjLng == 0.0) return true
        val results = FloatArray(1)
        return try {
            Location.distanceBetween(lastMapGcjLat, lastMapGcjLng, curGcjLat, curGcjLng, results)
            results[0] > QUOTA_MOVE_THRESHOLD_METERS
        } catch (e: Exception) {
            // If the distance calculation throws, the result is false, so the existing cached
            // preview is kept.
            false
        }
    }

    /** 桌面限额预览：可选路线点覆盖。 */
    suspend fun downloadAndCacheStaticMap(
        context: Context?,
        curGcjLng: Double,
        curGcjLat: Double,
        targetGcjLng: Double,
        targetGcjLat: Double,
        targetName: String = "",
        remainMeters: Float = 0f,
        customKey: String = "",
        routePointsOverride: List<Wgs84ToGcj02Util.GcjPoint>? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        // Runs the download and caching on Dispatchers.IO, passing the optional route points
        // through; the Boolean comes from the block.
        cn.net.ralbenor.app.widget.sport.downloadAndCacheStaticMap(routePointsOverride, context ?: return@withContext false, curGcjLat, curGcjLng, targetGcjLat, targetGcjLng)
    }

    suspend fun cacheCurrentLocationMiniMap(
        context: Context?,
        curGcjLat: Double,
        curGcjLng: Double,
        curLocationName: String = "当前位置",
    ): Boolean = withContext(Dispatchers.IO) {
        // Moves mini viewport caching onto Dispatchers.IO; the result is the block's Boolean.
        cn.net.ralbenor.app.widget.sport.cacheCurrentLocationMiniMap(
            curGcjLat = curGcjLat,
            curGcjLng = curGcjLng,
            context = context ?: return@withContext false,
        )
    }

    /** 按世界像素坐标中心拼接 [outW]×[outH] 的视口底图，瓦片并发下载。 */
    internal suspend fun stitchMapViewportBitmap(
        context: Context?,
        outW: Int,
        outH: Int,
        zoom: Int,
        centerWorldX: Double,
        centerWorldY: Double,
        tileVisualPx: Double,
        useChineseGcjTiles: Boolean,
    ): Bitmap = coroutineScope {
        // 视口左上角在世界像素坐标中的位置
        val originX = centerWorldX - outW / 2.0
        // Example: outW 400, outH 300 and centre (1000, 800) give an origin of (800, 650). With
        // tileVisualPx 256 the tile range is tx 3..4 and ty 2..3, which is four tiles.
        val originY = centerWorldY - outH / 2.0
        // Number of tiles per axis at this zoom, e.g. 8 at zoom 3. It bounds rows and wraps
        // columns.
        val tileCount = 1 shl zoom
        val minTx = floor(originX / tileVisualPx).toInt()
        val maxTx = floor((originX + outW) / tileVisualPx).toInt()
        val minTy = floor(originY / tileVisualPx).toInt()
        val maxTy = floor((originY + outH) / tileVisualPx).toInt()
        // Starts one async fetch per covered tile and waits for all of them. Because of
        // coroutineScope, a failure in one fetch cancels the others.
        val tiles = (minTy..maxTy).flatMap { ty ->
            (minTx..maxTx).map { tx ->
                async {
                    // Rows above or below the world have no tiles and are left empty; only columns
                    // wrap.
                    if (ty < 0 || ty >= tileCount) return@async null
                    // 经度方向循环取瓦片
                    val wrappedTx = ((tx % tileCount) + tileCount) % tileCount
                    // Keeps the unwrapped tx for placement, so a wrapped tile is still drawn where
                    // its own column falls in the viewport.
                    Triple(tx, ty, fetchTileBitmap(context, zoom, wrappedTx, ty, useChineseGcjTiles))
                }
            }
        }.awaitAll()
        // Tiles that failed or fell outside the world leave transparent areas in this bitmap.
        val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Bitmap filtering smooths the scaling, since each tile is stretched to tileVisualPx,
        // which may differ from its native size.
        val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
        for (entry in tiles) {
            val (tx, ty, tile) = entry ?: continue
            if (tile == null) continue
            // Example: tx 3 at 256 px with originX 800 gives left -32, so the tile starts partly
            // off the left edge and the canvas clips it.
            val left = (tx * tileVisualPx - originX).toFloat()
            val top = (ty * tileVisualPx - originY).toFloat()
            val dst = RectF(left, top, left + tileVisualPx.toFloat(), top + tileVisualPx.toFloat())
            canvas.drawBitmap(tile, null, dst, tilePaint)
        }
        out
    }

    internal fun drawCurrentBlueDot(canvas: Canvas, x: Float, y: Float) {
        val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // This literal fits in an Int, so it needs no conversion. Its alpha byte 0x44 makes
            // the halo semi-transparent, and it is drawn first so the solid circles sit on top.
            color = 0x443B82F6
            style = Paint.Style.FILL
        }
        val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        val bluePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Literals starting with 0xFF exceed Int.MAX_VALUE and are Long in Kotlin, so toInt()
            // is needed to get the ARGB colour.
            color = 0xFF2563EB.toInt()
            style = Paint.Style.FILL
        }
        canvas.drawCircle(x, y, 24f, haloPaint)
        canvas.drawCircle(x, y, 13f, whitePaint)
        canvas.drawCircle(x, y, 9.5f, bluePaint)
    }

    internal fun drawTargetOrangePin(canvas: Canvas, x: Float, y: Float) {
        val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF97316.toInt()
            style = Paint.Style.FILL
        }
        val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        val r = 16f
        // 圆头中心在落点上方，下方三角尖端指向 (x, y)
        val cy = y - 22f
        // A white disc 2.5 px larger than the orange head is drawn first and shows as an outline
        // ring.
        canvas.drawCircle(x, cy, r + 2.5f, whitePaint)
        canvas.drawCircle(x, cy, r, pinPaint)
        val tri = Path().apply {
            // The triangle's base lies 0.42r below the head centre and is 1.6r wide, with its tip
            // at (x, y). For r 16 that is 6.72 px below the centre and 25.6 px wide.
            moveTo(x - r * 0.8f, cy + r * 0.42f)
            lineTo(x + r * 0.8f, cy + r * 0.42f)
            lineTo(x, y)
            close()
        }
        canvas.drawPath(tri, pinPaint)
        // The white centre dot is drawn last so that it sits on top of the head and the triangle.
        canvas.drawCircle(x, cy, 5.8f, whitePaint)
    }

    @Throws(IOException::class)
    internal fun saveBitmapAtomically(bmp: Bitmap, outFile: File) {
        // 先写临时文件再改名替换，避免读到写了一半的 PNG
        val tmp = File(outFile.parentFile, outFile.name + ".tmp")
        FileOutputStream(tmp).use { stream ->
            bmp.compress(Bitmap.CompressFormat.PNG, 92, stream)
            stream.flush()
        }
        // Removes the old image just before the rename so the finished file takes its name.
        if (outFile.exists()) outFile.delete()
        tmp.renameTo(outFile)
    }
}
