package cn.net.ralbenor.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import cn.net.ralbenor.app.model.ContentBlock
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.SeasonalWellnessData
import cn.net.ralbenor.app.util.SolarTermCalculator
import java.io.File
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MinduRepository {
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

    suspend fun downloadOtaApk(
        context: Context,
        downloadUrl: String,
        versionLabel: String,
        onProgress: (Int) -> Unit
    ): Result<File> {
        return withContext(Dispatchers.IO) {
            val targetFile = java.io.File(context.cacheDir, "mindu_online_update_v$versionLabel.apk")
            try {
                if (!isTrustedOtaDownloadUrl(downloadUrl)) return@withContext Result.failure(java.io.IOException("下载 APK 失败：不支持的下载地址"))
                if (targetFile.canonicalFile.parentFile != context.cacheDir.canonicalFile) return@withContext Result.failure(java.io.IOException("下载 APK 失败：无效的版本标识"))
                val connection = java.net.URL(downloadUrl).openConnection() as java.net.HttpURLConnection
                connection.connectTimeout = 15000; connection.readTimeout = 45000; connection.instanceFollowRedirects = true
                connection.connect()
                if (connection.responseCode !in 200..299) return@withContext Result.failure(java.io.IOException("下载 APK 失败：HTTP ${connection.responseCode}"))
                val contentLength = connection.contentLengthLong
                var totalBytesRead = 0L; var lastEmittedPercent = -8
                connection.inputStream.use { inputStream -> targetFile.outputStream().use { outputStream ->
                    val buffer = ByteArray(16384); var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead); totalBytesRead += bytesRead
                        val currentPercent = if (contentLength > 0L) ((totalBytesRead * 100L) / contentLength).toInt() else -1
                        if (currentPercent >= 0 && (currentPercent - lastEmittedPercent >= 8 || currentPercent >= 100)) {
                            lastEmittedPercent = currentPercent; withContext(Dispatchers.Main) { onProgress(currentPercent) }
                        }
                    }
                } }
                withContext(Dispatchers.Main) { onProgress(100) }
                Result.success(targetFile)
            } catch (e: Exception) { Result.failure(e) }
        }
    }

    fun installOtaApk(
        context: Context,
        apkFile: java.io.File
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
        SolarTermCalculator.getCurrentSolarTermPeriod(java.util.Calendar.getInstance(java.util.Locale.CHINA))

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
                    summary = cachedSummary,
                    url = finalUrl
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
        val timeShi = "时令 $systemSolarTerm"
        val dateAt = "2022年2月2日"
        val updatedAt = "02-02 16:07"
        val pageUrl = "https://www.news-portal.example/?p=$postId"
        val thumbUrl = "https://www.news-portal.example/wp-content/uploads/2022/02/zjx0106059.jpg"
        val viewCount = 0
        val categories = listOf(97)
        val reservedCmtVis = 386

        val blocks = listOf(
            ContentBlock.Paragraph(summaryText),
            ContentBlock.Paragraph("进入$systemSolarTerm后，昼夜温差进一步加大，老福州人常说要注意防寒保暖，尤其是脚部与肩颈关节，不可盲目“秋冻”。"),
            ContentBlock.Paragraph("中医认为，肺寒咳嗽哮喘容易感冒的人、心脑血管不好的人、胃肠怕冷的人、肾阳亏虚的人、关节怕冷疼痛的人尤其要注意保暖。晚饭后一小时可以泡脚，还可经常艾灸足三里穴和涌泉穴，能健脾暖胃，通达气血，强身健体。")
        )

        val article = MinduArticle(
            id = postId,
            title = seasonTitle,
            summary = summaryText,
            dateAt = dateAt,
            updatedAt = updatedAt,
            timeShi = timeShi,
            viewCount = viewCount,
            reservedCmtVis = reservedCmtVis,
            authorNick = "海峡资讯",
            updateTag = "3 分钟",
            url = pageUrl,
            thumbUrl = thumbUrl,
            categoryIds = categories,
            categoryNames = listOf("民风民俗"),
            htmlPlain = "",
            blocks = blocks
        )

        return SeasonalWellnessData(
            title = "时令与养生",
            solarTerm = systemSolarTerm,
            summaryText = summaryText,
            targetPostId = postId,
            targetUrl = "https://www.news-portal.example/?p=$postId",
            linkedArticle = article
        )
    }

}
