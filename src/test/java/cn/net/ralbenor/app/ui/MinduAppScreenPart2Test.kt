/*
 * Drives the second group of MinduAppScreen features: search, categories, the 侬家 tab with
 * bookmarks, font size and theme, the update dialog and the add-widgets dialog. Expected titles
 * and categories are read from the site's REST routes, so the tests follow whatever data the stub
 * serves. The stub is reset both before and after each test because one test deletes a post.
 * launch waits for the splash to go and can then select a tab by its label.
 */
package cn.net.ralbenor.app.ui

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import cn.net.ralbenor.app.MainActivity
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.widget.MinduClockCalendarWidgetProvider
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MinduAppScreen part 2 (search, categories, 侬家, update dialog, add-widgets) against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class MinduAppScreenPart2Test {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Sends an empty POST to a stub control path and reads the whole reply, which completes the
     * request. An error status throws and fails the test.
     */
    private fun control(path: String) {
        val c = URL("https://www.portal.example/__stub/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(ByteArray(0)) }
        c.inputStream.use { it.readBytes() }
    }

    /**
     * GETs a REST route and parses the reply as a JSON array. Callers append the query with &,
     * because the route itself carries the ?.
     */
    private fun rest(route: String) = JSONArray(URL("https://www.site.example/index.php?rest_route=/wp/v2/$route").readText())
    /**
     * Returns the rendered titles in the order the site lists them.
     */
    private fun titles(query: String) = rest("posts&$query").let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONObject("title").getString("rendered") } }

    private fun launch(intent: Intent = Intent(ctx, MainActivity::class.java), tab: String? = null) {
        scenario = ActivityScenario.launch(intent)
        // The splash closes by itself; a tap on 跳过 as it closes would land on the screen behind it.
        compose.waitUntil("splash closed", 20_000) { compose.onAllNodesWithText("跳过").fetchSemanticsNodes().isEmpty() }
        // The tab is tapped only after the splash has closed, for the reason given above.
        if (tab != null) compose.onNodeWithText(tab).performClick()
    }

    private fun relaunch(tab: String) { scenario?.close(); launch(tab = tab) }
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = compose.waitUntil("'$text' shown", 20_000) { shown(text) }

    @Before fun reset() { control("reset") }
    /**
     * The stub is reset here too, so a post deleted by the bookmark test does not remain gone for
     * later tests.
     */
    @After fun close() { scenario?.close(); control("reset"); WorkManagerTestInitHelper.closeWorkDatabase() }

    @Test fun searchShowsMatchingTitlesKeepsHistoryAndBlankDoesNothing() {
        launch(tab = "发现")
        val history = MinduRepository.loadSearchHistory(ctx)
        val field = compose.onNode(hasSetTextAction())
        // Whitespace-only input must neither run a search nor enter the history.
        field.performTextInput("   ")
        compose.onNodeWithText("搜索").performClick()
        compose.waitForIdle()
        // The history is unchanged, and with no 返回列表 the results view never opened.
        assertEquals(history, MinduRepository.loadSearchHistory(ctx))
        assertFalse(shown("返回列表"))

        // The first two characters of the newest title, so at least that post matches.
        val keyword = titles("per_page=1")[0].take(2)
        // The expected results come from the site's own search with 20 per page; the keyword is
        // URL-encoded because it may be non-ASCII.
        val expected = titles("search=${java.net.URLEncoder.encode(keyword, "UTF-8")}&per_page=20")
        field.performTextClearance()
        field.performTextInput(keyword)
        compose.onNodeWithText("搜索").performClick()
        waitShown(expected[0])
        // The new keyword must be the first, most recent, history entry.
        assertEquals(keyword, MinduRepository.loadSearchHistory(ctx).first())
        compose.onNodeWithText("返回列表").performClick()
        waitShown("搜索历史")
    }

    @Test fun categoryOpensWithItsPosts() {
        val cats = rest("categories&per_page=100")
        // The first category that has posts and is not id 1; first throws if none qualifies.
        val cat = (0 until cats.length()).map { cats.getJSONObject(it) }.first { it.getInt("count") > 0 && it.getInt("id") != 1 }
        launch(tab = "栏目")
        // The category list is keyed by category id; retrying lets the categories load first.
        compose.waitUntil("category shown", 20_000) { runCatching { compose.onNode(hasScrollToKeyAction()).performScrollToKey(cat.getInt("id")) }.isSuccess }
        // Takes the first node with the name, because the name can appear more than once on
        // screen.
        compose.onAllNodesWithText(cat.getString("name"))[0].performClick()
        waitShown(titles("categories=${cat.getInt("id")}&per_page=20")[0])
    }

    @Test fun bookmarksShowAndDeletedPostIsDroppedOnRefresh() {
        // Destructuring takes the first two articles returned and fails if fewer come back.
        val (kept, deleted) = runBlocking { MinduRepository.fetchArticles(0, 1, 2).getOrThrow() }
        MinduRepository.saveBookmarks(ctx, listOf(kept, deleted))
        launch(tab = "侬家")
        waitShown(kept.title); waitShown(deleted.title)
        // The post is deleted on the site only after both bookmarks are shown, so the swipe-down
        // refresh alone must remove it.
        control("delete?id=${deleted.id}")
        compose.onNode(hasScrollToKeyAction()).performTouchInput { swipeDown() }
        compose.waitUntil("deleted bookmark dropped", 20_000) { !shown(deleted.title) }
        assertTrue(shown(kept.title))
        // Stored bookmarks are updated too, not just the list on screen.
        assertEquals(listOf(kept.id), MinduRepository.loadBookmarks(ctx).map { it.id })
    }

    @Test fun fontSizeAndThemeAreStoredAndReadBack() {
        launch(tab = "侬家")
        compose.onNodeWithText("大号").performClick()
        compose.onNodeWithText("古厝宣纸").performClick()
        // The stored values are enum-like names, not the Chinese labels.
        assertEquals("LARGE", MinduRepository.loadFontScaleName(ctx))
        assertEquals("WARM_SEPIA", MinduRepository.loadThemeName(ctx))
        // A fresh launch must read both settings back and mark their chips as selected.
        relaunch("侬家")
        compose.onNodeWithText("大号").assertIsSelected()
        compose.onNodeWithText("古厝宣纸").assertIsSelected()
    }

    @Test fun updateDialogDownloadsFromStandInAndFiresInstallIntent() {
        // Without this, the app could not request the package install the test waits for.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        launch(tab = "侬家")
        // Tapping the version label is expected to check for an update and show the dialog.
        compose.onNodeWithText("v6.17").performClick()
        waitShown("发现新版本 v6.18")
        compose.onNodeWithText("立即更新").performClick()
        val app = shadowOf(ctx as Application)
        // The download hops to the main thread for every percent: run the main looper as a device would.
        var install: Intent? = null
        // Waits up to 60 s. Each pass runs the main looper, sleeps 20 ms, then drains the started
        // activities looking for one with the APK MIME type. generateSequence stops at the first
        // null.
        val deadline = System.currentTimeMillis() + 60_000
        while (install == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            install = generateSequence { app.nextStartedActivity }.firstOrNull { it.type == "application/vnd.android.package-archive" }
        }
        // The install is expected as an ACTION_VIEW of the downloaded package.
        assertEquals(Intent.ACTION_VIEW, install!!.action)
    }

    @Test fun addWidgetsDialogRequestsPinForChosenWidget() {
        val manager = AppWidgetManager.getInstance(ctx)
        // Without this, the shadow reports pinning as unsupported and the request cannot be made.
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        launch(Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_ADD_WIDGETS))
        waitShown("添加到桌面")
        // Swipes past the two named previews, so the page then selected is the one after them,
        // whose widget the assertion below expects.
        listOf("随机文章与搜索小组件预览", "时令与养生小组件预览").forEach { page -> compose.onAllNodesWithContentDescription(page)[0].performTouchInput { swipeLeft() } }
        compose.waitForIdle()
        compose.onNodeWithText("添加到桌面").performClick()
        compose.onNodeWithText("确认并授权").performClick()
        compose.waitForIdle()
        // One id for this provider shows the shadow accepted the pin request for the chosen
        // widget.
        assertEquals(1, manager.getAppWidgetIds(ComponentName(ctx, MinduClockCalendarWidgetProvider::class.java)).size)
        // The app records when a pin succeeded; any positive time passes.
        assertTrue(MinduRepository.getLastWidgetPinSuccessAt(ctx) > 0L)
    }
}
