/*
 * Looks up app update info by trying three portal endpoints in order and returning the first
 * response that is 2xx and parses as update JSON. If none works, it downloads the home page and
 * tries an embedded version object, then the first matching APK link, taking the version from that
 * link. Thrown errors are kept in lastError so that a failure result carries the latest one.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.AppUpdateInfo
import java.net.HttpURLConnection
import java.net.URL

/** 依次请求各更新接口；均不可用时从首页解析 MINDU_APP_VERSION_INFO 或 APK 下载链接 */
internal suspend fun checkAppUpdate(): Result<AppUpdateInfo> {
    // The same timestamp goes on every URL, giving each run a fresh query string that caches will
    // not match.
    val cacheBust = System.currentTimeMillis()
    val candidateEndpoints = listOf(
        "https://www.app-portal.example/?mindu_app_update=1&_t=" + cacheBust,
        "https://www.app-portal.example/index.php?rest_route=/mindu/v1/app-update&_t=" + cacheBust,
        "https://www.app-portal.example/wp-json/mindu/v1/app-update?_t=" + cacheBust
    )
    var lastError: Exception? = null

    for (endpoint in candidateEndpoints) {
        try {
            val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                useCaches = false
                connectTimeout = 9000
                readTimeout = 10000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                setRequestProperty("Pragma", "no-cache")
                setRequestProperty("User-Agent", "RalbeNorAndroidApp/5.04")
            }
            try {
                val code = conn.responseCode
                // A non-2xx status skips to the next endpoint without setting lastError, and the
                // finally block still disconnects.
                if (code !in 200..299) {
                    continue
                }
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // A body that throws or yields null while parsing also just moves on to the next
                // endpoint.
                val parsed = runCatching { MinduRepository.parseAppUpdateJson(body) }.getOrNull() ?: continue
                return Result.success(parsed)
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Only thrown exceptions land here, and a later one replaces an earlier one, including
            // one from the home page step.
            lastError = e
        }
    }

    try {
        val html = MinduRepository.httpGet("https://www.app-portal.example/?_t=" + cacheBust)

        // The lazy group captures from the first brace up to the first closing brace that is
        // followed by a semicolon.
        val infoRegex = Regex("""window\.MINDU_APP_VERSION_INFO\s*=\s*(\{.*?\});""", RegexOption.DOT_MATCHES_ALL)
        val infoMatch = infoRegex.find(html)
        if (infoMatch != null) {
            val parsed = runCatching { MinduRepository.parseAppUpdateJson(infoMatch.groupValues[1]) }.getOrNull()
            if (parsed != null) return Result.success(parsed)
        }

        val hrefRegex = Regex("""href=["']([^"']*?闽都在线[^"']*?\.apk)["']""", RegexOption.IGNORE_CASE)
        val hrefMatch = hrefRegex.find(html)
        if (hrefMatch != null) {
            val apkUrl = hrefMatch.groupValues[1]
            val version = MinduRepository.cleanVersionDisplay(MinduRepository.extractVersionFromApkUrl(apkUrl))
            return Result.success(
                AppUpdateInfo(
                    "闽都在线",
                    version,
                    MinduRepository.normalizeAssetUrl(apkUrl),
                    apkUrl
                )
            )
        }
    } catch (e: Exception) {
        lastError = e
    }

    // When nothing threw, for example when every endpoint returned 404 and the page had no match,
    // the generic exception is used.
    return Result.failure(lastError ?: RuntimeException("无法获取网站版本信息"))
}
