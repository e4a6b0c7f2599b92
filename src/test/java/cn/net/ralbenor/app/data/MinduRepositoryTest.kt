package cn.net.ralbenor.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.net.ralbenor.app.model.ContentBlock
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer as the app calls it, against the stand-in site (stubs/). */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MinduRepositoryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val repo = MinduRepository

    /** POST to a stand-in test-control route, returns the JSON answer. */
    private fun control(path: String, form: String = ""): JSONObject {
        val c = URL("https://www.portal.example/__stub/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(form.toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    }

    @Before fun setUp() { Dispatchers.setMain(Dispatchers.Unconfined); control("reset") }
    @After fun tearDown() = Dispatchers.resetMain()

    @Test fun latestPostsPageCategoryAndSearch() = runBlocking {
        val page1 = repo.fetchArticles(0, 1, 5).getOrThrow()
        val page2 = repo.fetchArticles(0, 2, 5).getOrThrow()
        assertEquals(27756, page1.first().id)
        assertEquals(5, page1.size)
        assertTrue(page1.map { it.id }.intersect(page2.map { it.id }.toSet()).isEmpty())
        assertTrue(page1.zipWithNext().all { (a, b) -> a.id > b.id })
        val season = repo.fetchArticles(categoryId = 14, perPage = 20).getOrThrow()
        assertEquals(12, season.size)
        assertTrue(season.all { 14 in it.categoryIds })
        val found = repo.fetchArticles(0, 1, 20, "鱼丸").getOrThrow()
        assertEquals(listOf(27741), found.map { it.id })
    }

    @Test fun stickyPosts() = runBlocking {
        val sticky = repo.fetchStickyArticles().getOrThrow()
        assertEquals(setOf(27756, 27748, 27741, 27733, 27714), sticky.map { it.id }.toSet())
        assertTrue(sticky.all { it.thumbnailUrl.startsWith("https://") })
    }

    @Test fun singlePostAndPageWithBlocks() = runBlocking {
        val a = repo.fetchSinglePostById(27756).getOrThrow()
        assertEquals("陈望舒", a.author)
        assertTrue(a.blocks.first() is ContentBlock.SubtitleAuthor)
        assertTrue(a.blocks.any { it is ContentBlock.ImageBlock && it.caption == "冬至前夜，三坊七巷人家搓丸" })
        assertTrue(a.blocks.any { it is ContentBlock.QuoteBlock })
        assertTrue(a.blocks.any { it is ContentBlock.AudioBlock && it.url.endsWith("cuowan-yao.mp3") })
        assertTrue(a.blocks.any { it is ContentBlock.VideoBlock && it.caption == "视频：搓丸" })
        assertTrue(a.hasAudio && a.hasVideo)
        val meta = repo.fetchArticleWebMeta(a)
        assertEquals(1863, meta.viewCount)
        assertEquals(2, meta.commentCount)
        val page = repo.fetchSinglePageAsArticle(2139, "关于十邑").getOrThrow()
        assertEquals(2139, page.id)
        assertTrue(page.blocks.any { it is ContentBlock.Paragraph })
    }

    @Test fun categories() = runBlocking {
        val cats = repo.fetchCategories().getOrThrow()
        assertEquals(14, cats.first().id)
        assertTrue(cats.none { it.id == 107 || it.id == 102 })
        assertTrue(cats.zipWithNext().all { (a, b) -> a.count >= b.count })
    }

    @Test fun commentsLoadAndSubmit() = runBlocking {
        val before = repo.fetchCommentsForPost(ctx, 27756)
        assertEquals(setOf("榕城阿伯", "三坊小林"), before.map { it.authorName }.toSet())
        val mine = repo.submitComment(ctx, 27756, "<b>小陈</b>", "写得真好")
        assertEquals("小陈", mine.authorName)
        val after = repo.fetchCommentsForPost(ctx, 27756)
        assertEquals(mine.id, after.first().id)
        assertTrue(after.drop(1).any { it.content == "写得真好" && it.authorName == "小陈" })
        assertEquals(before.size + 2, after.size)
    }

    @Test fun likeToggleCountsOnSiteAndLocally() = runBlocking {
        val a = repo.fetchSinglePostById(27590).getOrThrow()
        assertEquals(52, a.likeCount)
        assertEquals(true to 53, repo.toggleArticleLike(ctx, a))
        assertEquals(53, repo.fetchSinglePostById(27590).getOrThrow().likeCount)
        assertEquals(53, repo.applyLocalLikesToSingle(ctx, a).likeCount)
        assertEquals(false to 52, repo.toggleArticleLike(ctx, a.copy(likeCount = 53)))
        assertFalse(27590 in repo.loadLikedPostIds(ctx))
    }

    @Test fun bookmarkSyncDropsDeletedPost() = runBlocking {
        val id = control("posts", "title=%E4%B8%B4%E6%97%B6&categories=14").getInt("id")
        val temp = repo.fetchSinglePostById(id).getOrThrow()
        val kept = repo.fetchSinglePostById(27741).getOrThrow()
        repo.saveBookmarks(ctx, listOf(temp, kept))
        control("delete?id=$id")
        val synced = repo.syncBookmarksWithBackend(ctx)
        assertEquals(listOf(27741), synced.map { it.id })
        assertEquals(listOf(27741), repo.loadBookmarks(ctx).map { it.id })
    }

    @Test fun appUpdateCheckAndApkDownload() = runBlocking {
        val info = repo.checkAppUpdate().getOrThrow()
        assertEquals("6.18", info.latestVersion)
        assertTrue(repo.isRemoteVersionNewer(MinduRepository.CURRENT_APP_VERSION, info.latestVersion))
        val progress = mutableListOf<Int>()
        val apk = repo.downloadOtaApk(ctx, latestVersionLabel = info.latestVersion, downloadUrl = info.downloadUrl) { progress += it }
        assertTrue(apk.exceptionOrNull()?.toString(), apk.getOrThrow().length() > 50_000)
        assertEquals(100, progress.last())
        val foreign = repo.downloadOtaApk(ctx, "6.18", "https://www.portal.example/wp-content/uploads/app/x.apk") {}
        assertTrue(foreign.exceptionOrNull() is SecurityException)
    }

    @Test fun weatherForCoordinate() = runBlocking {
        val w = repo.fetchOpenMeteoWeather(ctx, 26.08, 119.30)
        assertTrue(w.temperatureCelsius in -40..50)
        assertEquals(repo.mapWmoWeatherCode(w.weatherCode), w.conditionText)
        assertNotNull(w.elevationMeters)
        assertTrue(w.fetchedAtMillis > 0)
        assertEquals(w.temperatureCelsius, repo.loadCachedWeather(ctx).temperatureCelsius)
    }

    @Test fun categoryArchiveSync() = runBlocking {
        val sync = repo.fetchCategoryArchiveSync(14, forceRefresh = true, context = ctx)
        assertEquals(12, sync.topViewedArticles.size)
        assertTrue(sync.topViewedArticles.zipWithNext().all { (a, b) -> a.viewCount >= b.viewCount })
        assertTrue(sync.latestFeaturedImageUrl.startsWith("https://"))
        assertTrue(sync.introDescription.isNotBlank())
        assertTrue(sync.viewsByPostId.isNotEmpty() && sync.likesByPostId.isNotEmpty())
        assertEquals(sync.topViewedArticles.map { it.id }, repo.getCachedCategoryArchiveSync(14, ctx)!!.topViewedArticles.map { it.id })
        assertEquals(sync.likesByPostId, repo.fetchCategoryLikesFromWeb(14))
    }

    @Test fun htmlToBlocks() {
        val blocks = repo.parseHtmlToBlocks(
            "<p style=\"text-align:center\">文/林</p><h3>小标题</h3><p>正文一段。</p><p><br>换行起首</p>" +
                "<p style=\"text-align:right\">落款</p><figure><img src=\"/wp-content/uploads/a.jpg\"><figcaption>图注</figcaption></figure>" +
                "<pre>一行\n两行</pre>"
        )
        assertEquals(ContentBlock.SubtitleAuthor("文/林"), blocks[0])
        assertEquals(ContentBlock.Heading("小标题", 3), blocks[1])
        assertEquals(ContentBlock.Paragraph("正文一段。", firstLineIndent = true), blocks[2])
        assertEquals(ContentBlock.Paragraph("换行起首", false, false, false, hasLeadingBr = true), blocks[3])
        assertEquals(ContentBlock.Paragraph("落款", false, false, isRightAligned = true, hasLeadingBr = false), blocks[4])
        assertEquals(ContentBlock.ImageBlock("https://www.portal.example/wp-content/uploads/a.jpg", "图注"), blocks[5])
        assertEquals(ContentBlock.Paragraph("一行\n两行", false), blocks[6])
    }

    @Test fun versionComparison() {
        assertTrue(repo.isRemoteVersionNewer("6.17", "v6.18"))
        assertTrue(repo.isRemoteVersionNewer("6.17", "6.2"))
        assertTrue(repo.isRemoteVersionNewer("1.2.3", "1.2.10"))
        assertFalse(repo.isRemoteVersionNewer("6.17", "6.17"))
        assertFalse(repo.isRemoteVersionNewer("6.17", "beta"))
        assertEquals("6.18", repo.extractVersionFromApkUrl("https://x.example/app/%E9%97%BD%E9%83%BD%E5%9C%A8%E7%BA%BF6.18.apk?v=1"))
        assertEquals("6.18", repo.cleanVersionDisplay(" v-6.18"))
    }
}
