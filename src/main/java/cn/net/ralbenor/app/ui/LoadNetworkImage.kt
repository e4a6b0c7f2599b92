/*
 * Fetches an image over HTTP, following redirects by hand, then decodes it shrunk by a power of
 * two until neither side exceeds 1400 pixels. On success it caches the bitmap and publishes it to
 * bitmapState. Every failure path sets failedState instead and leaves bitmapState unchanged.
 */
package cn.net.ralbenor.app.ui

import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import cn.net.ralbenor.app.data.MinduRepository

import java.net.HttpURLConnection
import java.net.URL

internal suspend fun loadNetworkImage(
    cleanUrl: String,
    bitmapState: MutableState<ImageBitmap?>,
    failedState: MutableState<Boolean>,
) {
    try {
        var currentUrl = cleanUrl
        var conn: HttpURLConnection? = null
        // 手动跟随重定向，最多 5 次
        for (redirect in 0..4) {
            val c = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                // The connection still reports redirects it cannot follow itself, such as a switch
                // between http and https, as 3xx codes that the branch below handles.
                instanceFollowRedirects = true
                connectTimeout = 12_000
                readTimeout = 15_000
                setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
                )
                setRequestProperty("Referer", "https://www.sample-site.example/")
                setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
            }
            // Reading responseCode sends the request.
            val code = c.responseCode
            if (code in listOf(301, 302, 303, 307, 308)) {
                val loc = c.getHeaderField("Location")
                c.disconnect()
                // A missing Location leaves conn null, so the load is marked failed.
                if (loc.isNullOrBlank()) break
                currentUrl = MinduRepository.normalizeAssetUrl(loc)
            } else {
                conn = c
                break
            }
        }
        // conn is null when the Location header was missing or when all five attempts were
        // redirects.
        val finalConn = conn ?: run {
            failedState.value = true
            return
        }
        finalConn.inputStream.use { stream ->
            val bs = stream.readBytes()
            // This pass reads only the image size, without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bs, 0, bs.size, bounds)
            var sample = 1
            // For example, a 3000x2000 image gives 1500 at sample 2, still above 1400, so it stops
            // at sample 4, which yields 750x500.
            while (bounds.outWidth / sample > 1400 || bounds.outHeight / sample > 1400) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.size, options)
            if (bitmap != null) {
                val imageBitmap = bitmap.asImageBitmap()
                // The cache key is the requested URL, not the redirect target.
                ImageMemoryCache.put(cleanUrl, imageBitmap)
                bitmapState.value = imageBitmap
            } else {
                failedState.value = true
            }
        }
    } catch (e: Exception) {
        // This also covers error responses such as 404, where reading inputStream throws.
        failedState.value = true
    }
}
