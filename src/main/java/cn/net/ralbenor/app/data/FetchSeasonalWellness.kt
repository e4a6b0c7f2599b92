/*
 * Builds the seasonal wellness card by scraping the site's home page for the solar-term widget,
 * then loading the post it links to through the WordPress REST API. Fallback data fills any field
 * the page lacks. The solar term name is chosen from several sources, and the locally computed
 * term is the last resort. A successful result is cached when a context is given. On any failure
 * the fallback article is fetched again and merged into the fallback data, so the result is always
 * a success.
 */
package cn.net.ralbenor.app.data

import android.content.Context
import cn.net.ralbenor.app.model.SeasonalWellnessData
import cn.net.ralbenor.app.util.SolarTermCalculator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MinduRepository.fetchSeasonalWellness(
    context: Context?
): Result<SeasonalWellnessData> {
    // All network and parsing work runs on Dispatchers.IO, so the caller only suspends.
    return withContext(Dispatchers.IO) {
        // 有 context 时读取初始数据作为兜底，否则用 defaultSeasonalWellness
        val fallback = if (context != null) loadInitialSeasonalWellness(context) else defaultSeasonalWellness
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
