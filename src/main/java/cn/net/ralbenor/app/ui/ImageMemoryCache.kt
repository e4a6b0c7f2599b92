/*
 * Keeps decoded images in memory, keyed by URL strings, inside a size-bounded LRU cache that every
 * access locks on. Entries are stored under a plain URL or a "full::" prefixed key. The two
 * lookups try a fixed order of key variants built through MinduRepository and return the first hit
 * or null, while trimMemory lets memory-pressure callbacks shrink or clear the cache.
 */
package cn.net.ralbenor.app.ui

import android.content.ComponentCallbacks2
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap

import cn.net.ralbenor.app.data.MinduRepository

object ImageMemoryCache {
    /**
     * The budget is a sixth of the heap, clamped to 16–48 MiB; a 256 MiB heap, for example, gives
     * about 42.7 MiB.
     */
    private val maxCacheBytes = ((Runtime.getRuntime().maxMemory() / 6L)
        .coerceIn(16L * 1024 * 1024, 48L * 1024 * 1024)).toInt()
    private val cache = object : LruCache<String, ImageBitmap>(maxCacheBytes) {
        // Each entry costs four bytes per pixel with a floor of 1024, so a 300x200 image counts as
        // 240,000.
        override fun sizeOf(key: String, value: ImageBitmap): Int =
            (value.width * value.height * 4).coerceAtLeast(1024)
    }

    fun get(url: String): ImageBitmap? = synchronized(cache) { cache.get(url) }

    fun put(url: String, bitmap: ImageBitmap): ImageBitmap? = synchronized(cache) {
        cache.put(url, bitmap)
    }

    /**
     * 系统内存压力时调用：level 为 ComponentCallbacks2 的值；
     * 后台或运行时内存低/紧张时清空，界面隐藏时裁剪到三分之一。
     */
    fun trimMemory(level: Int) {
        synchronized(cache) {
            when {
                // This branch must come first, because background levels are above UI_HIDDEN and
                // would otherwise only be trimmed.
                level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND ||
                    level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
                    level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> cache.evictAll()
                // Levels below RUNNING_LOW fall to the else branch and leave the cache untouched.
                level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN ->
                    cache.trimToSize(cache.maxSize() / 3)
                else -> Unit
            }
        }
    }

    /**
     * Entries stored as full images win first, then plain keys; an empty or blank URL returns
     * null.
     */
    fun getFullImage(url: String): ImageBitmap? {
        if (url.isBlank()) return null
        val norm = MinduRepository.toFeaturedLargeImageUrl(url)
        val base = MinduRepository.stripImageDimensions(norm)
        get("full::$norm")?.let { cached -> return cached }
        get("full::$base")?.let { cached -> return cached }
        // 裁剪小缩略（如 -300x200）只接受上面的 full:: 键；不要用它们冒充「全图」。
        if (!MinduRepository.isCroppedThumbUrl(norm)) {
            get(norm)?.let { cached -> return cached }
        }
        get(base)?.let { cached -> return cached }
        return null
    }

    fun getAnyAvailable(url: String): ImageBitmap? {
        if (url.isBlank()) return null
        // Unlike getFullImage, this only normalizes the URL and accepts cropped thumbnails, tried
        // from largest to smallest after the full and plain keys.
        val norm = MinduRepository.normalizeAssetUrl(url)
        val base = MinduRepository.stripImageDimensions(norm)
        val thumb300 = MinduRepository.toWpSizedImageUrl(base, "-300x200")
        val thumb380 = MinduRepository.toWpSizedImageUrl(base, "-380x220")
        val thumb608 = MinduRepository.toWpSizedImageUrl(base, "-608x350")
        get("full::$norm")?.let { return it }
        get("full::$base")?.let { return it }
        get(norm)?.let { return it }
        get(base)?.let { return it }
        get(thumb608)?.let { return it }
        get(thumb380)?.let { return it }
        get(thumb300)?.let { return it }
        return null
    }
}
