/*
 * Drives the article widget and its search overlay under Robolectric, against a site whose state
 * is reset before each test. A test places a widget with place(), which waits for a drawn title.
 * It then taps views in the RemoteViews that the shadow manager inflated for that id. waitFor
 * polls until the expected text, toast or started activity appears. The widget chooses and stores
 * its own article, so the tests read MinduRepository to learn which article to expect. The
 * SpeakingTextToSpeech shadow lets the speak button's toggle be observed.
 */
package cn.net.ralbenor.app.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.net.ralbenor.app.MainActivity
import cn.net.ralbenor.app.R
import cn.net.ralbenor.app.data.MinduRepository
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Robolectric's engine never reports speaking; this one speaks from speak() until stop(). */
@Implements(TextToSpeech::class)
class SpeakingTextToSpeech : ShadowTextToSpeech() {
    /**
     * Both lastSpokenText and isStopped come from ShadowTextToSpeech, which records the last text
     * passed to speak() and whether stop() was called.
     */
    @Implementation protected fun isSpeaking(): Boolean = lastSpokenText != null && !isStopped
}

/** The article widget and its search overlay against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeakingTextToSpeech::class], qualifiers = "w400dp-h900dp")
class ArticleWidgetTest {
    /**
     * The empty rule hosts no activity itself. The overlay tests launch
     * WidgetSearchOverlayActivity, and the rule finds that activity's Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val mgr get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Set by place(). While it is still 0, text() finds no view and returns an empty string.
     */
    private var id = 0

    /**
     * Reading responseCode is what sends the POST and blocks until the server answers. If the
     * fetch fails, getOrThrow throws and the test fails before its body runs.
     */
    @Before fun reset() {
        (URL("https://www.portal.example/__stub/reset").openConnection() as HttpURLConnection).apply { requestMethod = "POST" }.responseCode
        // The home feed has run once: its cached posts are the widget's local pool.
        MinduRepository.saveCachedHomeArticles(app, runBlocking { MinduRepository.fetchArticles(0, 1, 16).getOrThrow() })
    }

    // A click's background redraw (the thumbnail download) ends before the sandbox goes.
    @After fun settle() { val end = System.currentTimeMillis() + 2_000; waitFor("settled") { System.currentTimeMillis() > end } }

    /**
     * Idles the main looper between polls so that posted work, such as redraws and toasts, runs.
     * The sleep gives background threads time to progress. After 20 seconds it fails with "timed
     * out" and the label. settle() reuses this loop with a time-only condition, which keeps idling
     * for 2 seconds.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Gives an empty string while the widget or view is missing, so it can be polled before the
     * first render.
     */
    private fun text(viewId: Int) = mgr.getViewFor(id)?.findViewById<TextView>(viewId)?.text?.toString().orEmpty()
    private fun stored() = MinduRepository.loadOrPickWidgetArticle(app)
    /**
     * Unlike text(), this fails at once if the widget or the view is missing.
     */
    private fun view(viewId: Int): View = mgr.getViewFor(id)!!.findViewById(viewId)!!
    /**
     * Clicks run the click handlers of the inflated RemoteViews. Idling afterwards runs whatever
     * the click posted to the main looper.
     */
    private fun click(viewId: Int) { view(viewId).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Creating the widget with the article layout triggers the provider's update. A non-empty
     * title marks the first render.
     */
    private fun place() {
        id = mgr.createWidget(MinduArticleWidgetProvider::class.java, R.layout.widget_mindu_article)
        waitFor("article shown") { text(R.id.widget_article_title).isNotEmpty() }
        settle() // the placement's thumbnail redraw (of the article it placed) ends before the test acts
    }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun overlay() = ActivityScenario.launch<WidgetSearchOverlayActivity>(Intent(app, WidgetSearchOverlayActivity::class.java))
    /**
     * Matches any semantics node whose text contains the string, so partial texts such as the
     * result count are found.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun placingShowsArticleAndRefreshShowsAnother() {
        place()
        // The stored copy keeps no blocks (a built-in post's excerpt then differs from its first render): compare titles.
        waitFor("stored article shown") { text(R.id.widget_article_title) == stored().title && text(R.id.widget_article_excerpt).isNotBlank() }
        // The article is read back after the render, so the refresh check compares against what
        // the widget saved.
        val first = stored()
        click(R.id.widget_article_btn_refresh)
        waitFor("another article") { text(R.id.widget_article_title) != first.title }
        // Refresh both picks and saves a new article, so the new title must match the stored one.
        assertEquals(stored().title, text(R.id.widget_article_title))
    }

    @Test fun widgetSearchShowsMatchesInTurnAndClearReturnsToRandom() {
        place()
        val kw = "牛吃麦"
        // Runs the same search the widget will run (page 1, 16 per page), so hits gives the
        // expected order. At least two matches are needed to check stepping to the next one.
        val hits = runBlocking { MinduRepository.fetchArticles(0, 1, 16, kw).getOrThrow() }
        assertTrue(hits.size > 1 && kw in hits[0].title)
        // The overlay stores the keyword and mirrors it to the bar; the bar's search button then searches in place.
        MinduRepository.saveWidgetSearchKeyword(app, kw)
        MinduArticleWidgetProvider.updateSearchBarKeywordOnly(app, kw)
        // Robolectric has no partial widget updates: a full render draws the bar with the keyword.
        MinduArticleWidgetProvider.refreshAllWidgets(app)
        waitFor("keyword in bar") { text(R.id.widget_article_search_hint) == kw }
        settle() // each render's thumbnail redraw (of the article it drew) ends before the next tap
        click(R.id.widget_article_search_btn)
        waitFor("first match") { text(R.id.widget_article_title) == hits[0].title }
        // The toast carries the keyword, the match count and the first title. If the widget's
        // count differs from the direct fetch, the test fails here.
        waitFor("toast") { toast() == "已搜索“$kw”（共 ${hits.size} 篇）：《${hits[0].title}》" }
        settle()
        // With a keyword stored, refresh steps to the next match, hits[1], rather than to any
        // article.
        click(R.id.widget_article_btn_refresh)
        waitFor("next match") { text(R.id.widget_article_title) == hits[1].title }
        settle()
        click(R.id.widget_article_search_clear)
        // This only requires the title to differ from the last match. The following checks confirm
        // that clearing restores the placeholder hint, hides the clear button and empties the
        // stored keyword.
        waitFor("random again") { text(R.id.widget_article_title) != hits[1].title }
        assertEquals("请输入关键词", text(R.id.widget_article_search_hint))
        assertEquals(View.GONE, view(R.id.widget_article_search_clear).visibility)
        assertEquals("", MinduRepository.loadWidgetSearchKeyword(app))
    }

    @Test fun tappingTitleOpensThePostInMainActivity() {
        place()
        val a = stored()
        // the tap handler comes with the widget's full render: tap until the activity starts
        waitFor("activity started") { click(R.id.widget_article_title); shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("cn.net.ralbenor.app.ACTION_OPEN_ARTICLE", started.action)
        // The default of 0 makes a missing id extra fail. The title and link must also match the
        // stored article.
        assertEquals(a.id, started.getIntExtra("extra_post_id", 0))
        assertEquals(a.title, started.getStringExtra("extra_post_title"))
        assertEquals(a.link, started.getStringExtra("extra_post_link"))
    }

    @Test fun speakStartsAndStopsTextToSpeech() {
        place()
        val a = stored()
        click(R.id.widget_article_btn_speak)
        // The engine may appear only after several idles, so its creation is polled.
        waitFor("engine created") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        click(R.id.widget_article_btn_speak); settle() // a second tap while it initialises keeps that engine
        assertSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance())
        val tts = Shadow.extract<SpeakingTextToSpeech>(engine)
        // The test calls onInit with SUCCESS itself. Only then does the widget speak the title and
        // the two-line content, joined by "。", and show the reading toast.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("${a.title}。${MinduRepository.extractWidgetTwoLineContent(a)}", tts.lastSpokenText)
        assertEquals("正在朗读：《${a.title}》", toast())
        // A third tap, made while isSpeaking is true, stops the engine and shows the stop toast.
        click(R.id.widget_article_btn_speak)
        waitFor("stopped") { tts.isStopped && toast() == "已停止朗读" }
    }

    @Test fun overlaySearchesListsResultsAndReadsOne() {
        overlay().use { scenario ->
            compose.onNode(hasSetTextAction()).performTextInput("鱼丸")
            compose.onNodeWithText("搜索").performClick()
            compose.waitUntil("results", 20_000) { shown("共找到 1 篇") }
            // The overlay's search stores its single hit as the widget article, so stored()
            // returns that post.
            assertEquals(27741, stored().id)
            compose.onNodeWithText("一碗鱼丸，福州人的乡愁").performClick()
            // Tapping the result opens its text. Both phrases must be shown before the overlay is
            // closed.
            compose.waitUntil("paragraphs", 20_000) { shown("鳗鱼、鲨鱼肉捶打成浆") && shown("老字号的师傅说") }
            compose.onNodeWithText("关闭回桌面").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    /**
     * An empty query only raises a toast. No status text appears and no results are cached.
     */
    @Test fun overlayEmptyQuerySearchesNothing() {
        overlay().use {
            compose.onNodeWithText("搜索").performClick()
            compose.waitForIdle()
            assertEquals("请输入搜索关键词", toast())
            assertTrue(!shown("共找到") && !shown("未找到") && !shown("正在搜索"))
            assertTrue(MinduRepository.loadCachedWidgetSearchResults(app).isEmpty())
        }
    }
}
