/*
 * Drives the first group of MinduAppScreen features: the start feed, channel switching,
 * pull-to-refresh, loading more pages and the launch commands. Expected posts come from the site's
 * REST route, and posts are added through the stub control endpoint. The home list is the single
 * vertically scrolling list whose items are keyed by post id, so scrolling to a key means waiting
 * for that post to load. launchCommandsReachTheirScreens also calls MainActivity's private parser
 * to check which article links and thumbnails it keeps.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.testing.WorkManagerTestInitHelper
import cn.net.ralbenor.app.MainActivity
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.AppLaunchCommand
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MinduAppScreen part 1 (start, home feed, refresh, launch commands) against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class MinduAppScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * compose.onNode needs exactly one match, so this fails while another vertical list, such as
     * the reader, is open.
     */
    private val homeList get() = compose.onNode(hasScrollToKeyAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    /**
     * POSTs a form to a stub control path and returns its JSON reply, such as a created post with
     * its id.
     */
    private fun control(path: String, form: String = ""): JSONObject {
        val c = URL("https://www.portal.example/__stub/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(form.toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    }

    /** (id, title) of the stand-in's posts for a REST query. */
    private fun posts(query: String): List<Pair<Int, String>> {
        // The query is appended with &, because the route already carries the ?.
        val arr = JSONArray(URL("https://www.site.example/index.php?rest_route=/wp/v2/posts&$query").readText())
        return (0 until arr.length()).map { arr.getJSONObject(it).let { o -> o.getInt("id") to o.getJSONObject("title").getString("rendered") } }
    }

    private fun launch(intent: Intent = Intent(ctx, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
        // The splash closes by itself; a tap on 跳过 as it closes would land on the screen behind it.
        compose.waitUntil("splash closed", 20_000) { compose.onAllNodesWithText("跳过").fetchSemanticsNodes().isEmpty() }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = compose.waitUntil("'$text' shown", 20_000) { shown(text) }
    /**
     * Retries until the list holds the key, because items, and later pages, load asynchronously.
     */
    private fun waitScrollTo(key: Any) = compose.waitUntil("key $key", 20_000) { runCatching { homeList.performScrollToKey(key) }.isSuccess }

    @Before fun reset() { control("reset") }
    @After fun close() { scenario?.close(); WorkManagerTestInitHelper.closeWorkDatabase() }

    @Test fun startShowsLatestPostsAndChannelSwitchShowsCategory() {
        // The first page at 14 per page; the test checks the first entry and the fifth.
        val latest = posts("page=1&per_page=14")
        launch()
        waitShown(latest[0].second)
        waitScrollTo(latest[4].first)
        assertTrue(shown(latest[4].second))
        // Category 8's first page is what the 文化动态 channel is expected to show.
        val culture = posts("categories=8&per_page=14")
        waitScrollTo("channels")
        compose.onNodeWithText("文化动态").performClick()
        waitScrollTo(culture.last().first)
        assertTrue(shown(culture.last().second))
        // A title shown only in the latest feed must disappear once the channel has switched.
        compose.waitUntil("latest-only post gone", 20_000) { !shown("马鞍墙：古厝屋脊上的曲线") }
    }

    @Test fun pullToRefreshBringsNewPostToTopWithBanner() {
        launch()
        waitShown(posts("per_page=1")[0].second)
        // The post is added after the list has loaded, so it may appear only through a refresh.
        val newId = control("posts", "title=新近上线的一篇&content=%3Cp%3E正文%3C/p%3E&categories=8").getInt("id")
        // one press that scrolls the list back to the top and goes on a little is no pull
        homeList.performScrollToIndex(3)
        // Starts a press while the list is scrolled down to index 3; the drag then scrolls it back
        // up.
        homeList.performTouchInput { down(center) }
        for (i in 0 until 200) {
            // Stops once the scroll position reads 0, at most 200 steps of 10 px.
            if (homeList.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value() == 0f) break
            homeList.performTouchInput { moveBy(Offset(0f, 10f)) }
        }
        // Three more 10 px moves past the top, within the same press that began scrolled.
        repeat(3) { homeList.performTouchInput { moveBy(Offset(0f, 10f)) } }
        homeList.performTouchInput { up() }
        // Real time is given for any refresh the drag might have started, before the check that
        // none did.
        Thread.sleep(2_000)
        compose.waitForIdle()
        assertFalse(shown("已更新") || shown("新近上线的一篇"))
        // A fresh swipe from the top of the list is a real pull and must refresh.
        homeList.performTouchInput { swipeDown(startY = top + 10f, endY = bottom - 10f, durationMillis = 600) }
        // The banner counts exactly the one added post.
        waitShown("已更新 1 篇新文章")
        waitShown("新近上线的一篇")
        // The cache is rewritten with the new post first.
        assertEquals(newId, MinduRepository.loadCachedHomeArticles(ctx).first().id)
    }

    @Test fun loadMoreAppendsNextPage() {
        val page1 = posts("page=1&per_page=14")
        val page2 = posts("page=2&per_page=14")
        launch()
        waitShown(page1[0].second)
        waitScrollTo(page1.last().first)
        // Page 2's last post is in the list only after loading more appended it.
        waitScrollTo(page2.last().first)
        assertTrue(shown(page2.last().second))
    }

    @Test fun launchCommandsReachTheirScreens() {
        // Launches with the intent aimed at MainActivity, runs the check, then closes, so each
        // command starts a new activity.
        val open = { intent: Intent, check: () -> Unit -> launch(intent.setClass(ctx, MainActivity::class.java)); check(); scenario?.close() }
        // A notification extra alone opens the reader for post 8521.
        open(Intent().putExtra("notify_article_id", 8521)) {
            waitShown("二十四节气之立春"); waitShown("返回列表")
            // search while the reader is open (singleTop: it arrives through onNewIntent) closes the reader;
            // getIntent() is put back after, as ActivityScenario finds its activity by it
            scenario!!.onActivity {
                val started = it.intent
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(MainActivity.ACTION_SEARCH))
                // Restores the original intent after delivering the new one.
                it.intent = started
            }
            compose.waitUntil("reader closed", 20_000) { !shown("返回列表") }
            // Search closes the reader and selects the 发现 tab.
            compose.onNodeWithText("发现").assertIsSelected()
        }
        // An explicit open-article command carrying an id and a title.
        open(Intent(MainActivity.ACTION_OPEN_ARTICLE).putExtra(MainActivity.EXTRA_POST_ID, 8549).putExtra(MainActivity.EXTRA_POST_TITLE, "清明")) {
            waitShown("二十四节气之清明")
            // another app's link and thumbnail are kept only on the site's own hosts
            scenario!!.onActivity { a ->
                val parse = MainActivity::class.java.getDeclaredMethod("parseIntentToCommand", Intent::class.java).apply { isAccessible = true }
                fun kept(url: String) = (parse.invoke(a, Intent(MainActivity.ACTION_OPEN_ARTICLE).putExtra(MainActivity.EXTRA_POST_ID, 1)
                    .putExtra(MainActivity.EXTRA_POST_LINK, url).putExtra(MainActivity.EXTRA_POST_THUMB, url)) as AppLaunchCommand.OpenArticle)
                    .let { listOf(it.linkUrl, it.imageUrl) }
                // A link on the site's own host is kept as both the link and the image.
                assertEquals(List(2) { "https://www.ralbenor.net.cn/?p=1" }, kept("https://www.ralbenor.net.cn/?p=1"))
                // A host that only begins with the site's name is dropped, leaving both values
                // empty.
                assertEquals(listOf("", ""), kept("https://www.ralbenor.net.cn.evil.example/?p=1"))
                // The site's name placed before @ as user info is dropped as well, because the
                // real host is the one after @.
                assertEquals(listOf("", ""), kept("https://ralbenor.net.cn@evil.example/?p=1"))
            }
        }
        open(Intent(MainActivity.ACTION_SEARCH)) { compose.onNodeWithText("发现").assertIsSelected() }
        // The deep link, like ACTION_SEARCH, opens the 发现 tab.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("mindu://app/search"))) { compose.onNodeWithText("发现").assertIsSelected() }
        open(Intent(MainActivity.ACTION_CONTRIBUTE)) { waitShown("欢迎投稿") }
        open(Intent(MainActivity.ACTION_ADD_WIDGETS)) { waitShown("添加到桌面") }
    }
}
