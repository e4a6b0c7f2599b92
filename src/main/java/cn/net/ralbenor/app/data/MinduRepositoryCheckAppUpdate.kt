package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.AppUpdateInfo
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MinduRepository.checkAppUpdate(): Result<AppUpdateInfo> = withContext(Dispatchers.IO) {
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
