/*
 * Fetches one XYZ map tile as a bitmap by checking the shared in-process LRU cache, then a PNG
 * file under the app cache directory, then downloading from an ordered list of candidate URLs. A
 * downloaded tile is written to disk and put in the memory cache under the same key, so later
 * calls stop at an earlier layer. Every access to the memory cache locks on the cache object
 * itself. Null is returned when the row is out of range or every source fails.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 拉取一张 XYZ 底图瓦片：先查内存缓存，再查磁盘缓存，最后依次尝试候选 URL。
 *
 * - [useChineseGcjTiles]=true：使用高德中国瓦片（`webrd` / `wprd`）。
 * - [useChineseGcjTiles]=false：CARTO / OpenStreetMap。
 */
suspend fun fetchTileBitmap(
    zoom: Int,
    tileY: Int,
    tileX: Int,
    useChineseGcjTiles: Boolean,
    context: Context,
): Bitmap? {
    // Zoom is clamped to 3..18, so a request at zoom 20 loads the zoom-18 tile with the same x and
    // y; n is the tile count per axis, for example 8 at z=3.
    val z = zoom.coerceIn(3, 18)
    val n = 1 shl z
    // Rows do not wrap, so an out-of-range row returns null before any cache is touched.
    if (tileY !in 0 until n) return null
    // Columns wrap around, so with n=8 a tileX of -1 gives ((-1%8)+8)%8 = 7 and a tileX of 9 gives
    // 1.
    val xWrapped = ((tileX % n) + n) % n
    val kind = if (useChineseGcjTiles) "cn" else "osm"
    // The key includes the source kind, so the two tile sets never share cache entries.
    val diskKey = "$kind/$z/$xWrapped/$tileY"
    // A recycled bitmap that is still in the cache is skipped, and the lookup falls through to
    // disk.
    synchronized(memoryTileCache) {
        memoryTileCache.get(diskKey)
            ?.takeIf { !it.isRecycled }
            ?.let { return it }
    }
    val dir = File(context.cacheDir, "free_map_tiles").apply { mkdirs() }
    val diskFile = File(dir, "${kind}_${z}_${xWrapped}_$tileY.png")
    // Files of 128 bytes or fewer count as broken and are fetched again, and a decode failure also
    // falls through to the network.
    if (diskFile.exists() && diskFile.length() > 128L) {
        runCatching { BitmapFactory.decodeFile(diskFile.absolutePath) }.getOrNull()?.let { b ->
            synchronized(memoryTileCache) { memoryTileCache.put(diskKey, b) }
            return b
        }
    }

    // The host shard is picked from (x+y) and 3, which spreads tiles over four subdomains; for
    // example x=5, y=2 gives 7 and 3 = 3, so shard 4 and letter 'd'.
    val sub = ((xWrapped + tileY) and 3) + 1
    val subOsm = "abcd"[(xWrapped + tileY) and 3]
    // Order matters, because the first URL that returns a usable image wins.
    val urls = buildList {
        if (useChineseGcjTiles) {
            add(
                "http://webrd0$sub.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=2&style=8&x=$xWrapped&y=$tileY&z=$z",
            )
            add(
                "https://wprd0$sub.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=2&style=7&x=$xWrapped&y=$tileY&z=$z",
            )
            add(
                "http://wprd0$sub.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=2&style=7&x=$xWrapped&y=$tileY&z=$z",
            )
            add(
                "https://webrd0$sub.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=2&style=8&x=$xWrapped&y=$tileY&z=$z",
            )
        } else {
            add("https://$subOsm.basemaps.cartocdn.com/rastertiles/voyager/$z/$xWrapped/$tileY@2x.png")
            add("https://tile.openstreetmap.org/$z/$xWrapped/$tileY.png")
        }
    }

    // 高德瓦片请求使用浏览器 UA 与 Referer
    val chineseGcjBrowserUa =
        "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36"

    for (url in urls) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 2500
                readTimeout = 3000
                setRequestProperty(
                    "User-Agent",
                    if (useChineseGcjTiles) chineseGcjBrowserUa
                    else "SampleAndroidApp/5.98 (https://www.sample.example)",
                )
                if (useChineseGcjTiles) {
                    setRequestProperty("Referer", "https://ditu.amap.com/")
                }
                setRequestProperty("Accept", "image/png,image/*;q=0.8")
            }
            // A continue still runs the finally block, so the connection is always disconnected.
            if (conn.responseCode != 200) continue
            val bytes = conn.inputStream.use { it.readBytes() }
            if (bytes.size < 128) continue
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
            // A failed disk write is ignored, and the bitmap is still cached in memory and
            // returned.
            runCatching { FileOutputStream(diskFile).use { it.write(bytes) } }
            synchronized(memoryTileCache) { memoryTileCache.put(diskKey, bmp) }
            return bmp
        } catch (_: Exception) {
            // 尝试下一 URL
        } finally {
            conn?.disconnect()
        }
    }
    // Nothing is cached on total failure, so the next call tries the network again.
    return null
}
