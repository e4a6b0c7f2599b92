/*
 * Opens MainActivity with a notify_article_id extra so that it lands straight in the article
 * reader. It then checks likes, comments, bookmarks, related posts, read-aloud and quoting a
 * selection. The reader is taken to be the last vertically scrolling list in the tree, and it
 * counts as open only while two such lists exist. Each test resets the stub first, and the helpers
 * retry for up to 20 s because content arrives asynchronously. The NoMagnifier shadow keeps the
 * long press in the quoting test from failing on Robolectric's missing drawing surface.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.ActionMode
import android.widget.Magnifier
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import cn.net.ralbenor.app.MainActivity
import cn.net.ralbenor.app.data.MinduRepository
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

/** The article reader, opened through MainActivity against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp", shadows = [NoMagnifier::class])
class ArticleDetailScreenTest {
    /**
     * An empty rule, because ActivityScenario launches the activity rather than the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * The id and title must match the post the stub serves for that id; the tests wait for this
     * exact title.
     */
    private val id = 27741
    private val title = "一碗鱼丸，福州人的乡愁"

    // The home list and, over it, the reader's list (composed later, so last).
    private val lists get() = compose.onAllNodes(hasScrollToKeyAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    /**
     * Valid only while readerOpen() is true. With just the home list present, this would return
     * the home list.
     */
    private val reader get() = lists.onLast()
    /**
     * Exactly two matching lists means the reader sits over the home list; one list means only the
     * home list is showing.
     */
    private fun readerOpen() = lists.fetchSemanticsNodes().size == 2
    /**
     * Walks the node and all its descendants depth first, gathering Text and EditableText values.
     * That lets readerShows match anything inside the reader, including typed comment text.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.children.flatMap { texts(it) }
    /**
     * Uses a substring match, so "👍 5" is found inside a longer label.
     */
    private fun readerShows(text: String) = readerOpen() && texts(reader.fetchSemanticsNode()).any { text in it }
    private fun waitReader(text: String) = compose.waitUntil("reader shows '$text'", 20_000) { readerShows(text) }
    private fun inReader(m: SemanticsMatcher) = reader.onChildren().filterToOne(m)
    /**
     * Retries the scroll until the key exists, because reader items load later than the reader
     * itself. runCatching turns the failure on a missing key into another try.
     */
    private fun scrollReader(key: Any) = compose.waitUntil("reader key $key", 20_000) { runCatching { reader.performScrollToKey(key) }.isSuccess }

    /**
     * Sends a GET by default. With post set, it sends a POST with an empty body, made by closing
     * the output stream without writing.
     */
    private fun stub(path: String, post: Boolean = false): String {
        val c = URL("https://www.portal.example/$path").openConnection() as HttpURLConnection
        if (post) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.close() }
        return c.inputStream.bufferedReader().use { it.readText() }
    }
    /**
     * Reads meta.specs_zan, which the site stores as a string, and converts it to an Int. A
     * non-numeric value throws.
     */
    private fun stubLikes() = JSONObject(stub("index.php?rest_route=/wp/v2/posts/$id")).getJSONObject("meta").getString("specs_zan").toInt()

    private fun open(postId: Int = id) {
        // The extra makes MainActivity open the reader for postId directly, skipping the home
        // list.
        scenario = ActivityScenario.launch(Intent(ctx, MainActivity::class.java).putExtra("notify_article_id", postId))
        // The splash closes by itself; a tap on 跳过 as it closes would land on the screen behind it.
        compose.waitUntil("splash closed", 20_000) { compose.onAllNodesWithText("跳过").fetchSemanticsNodes().isEmpty() }
    }

    @Before fun reset() { stub("__stub/reset", post = true) }
    @After fun close() { scenario?.close(); WorkManagerTestInitHelper.closeWorkDatabase() }

    @Test fun openByIdShowsTitleAndParagraphs_likeCountsOnSite() {
        open()
        waitReader(title)
        waitReader("老字号的师傅说")
        val before = stubLikes()
        // Waits until the reader shows the same count the site holds before tapping. The +1 check
        // then compares against that base: for example, site 5, reader 👍 5, tap, reader 👍 6, site
        // 6.
        compose.waitUntil(20_000) { readerShows("👍 $before") }
        inReader(hasText("👍", substring = true)).performClick()
        waitReader("👍 ${before + 1}")
        // Checks that the like reached the site, not only the counter on screen.
        compose.waitUntil("like counted on the site", 20_000) { stubLikes() == before + 1 }
    }

    @Test fun commentIsSubmittedAndListed_emptyOneIsNot() {
        open()
        waitReader("老字号的师傅说") // the post itself has come, as in the other tests here
        scrollReader("commentForm")
        waitReader("在外地最想的就是这一口")
        // The submit button stays disabled while the comment field is empty.
        inReader(hasText("发表评论")).assertIsNotEnabled()
        // Finds the comment field by its label or placeholder text containing 读后感, among the nodes
        // that accept text.
        inReader(hasSetTextAction() and hasText("读后感", substring = true)).performTextInput("鱼丸汤最暖胃")
        inReader(hasText("发表评论")).performClick()
        waitReader("✓ 评论已发布！")
        waitReader("鱼丸汤最暖胃")
        // Two comments: the one already on the post, shown above, plus the new one.
        assertTrue(readerShows("评论 (2)"))
        assertTrue(stub("index.php?rest_route=/wp/v2/comments&post=$id").contains("鱼丸汤最暖胃"))
    }

    @Test fun bookmarkThenBackShowsBookmarked_relatedPostOpens() {
        open()
        waitReader(title)
        inReader(hasText("收藏")).performClick()
        waitReader("已收藏")
        // The back press goes through the activity's dispatcher on the main thread and should
        // close only the reader.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil("reader closed", 20_000) { !readerOpen() }
        assertEquals(listOf(id), MinduRepository.loadBookmarks(ctx).map { it.id })
        // Opened again from the home list, the post shows as bookmarked.
        compose.waitUntil(20_000) { runCatching { lists.onFirst().performScrollToKey(id) }.isSuccess }
        lists.onFirst().onChildren().filter(hasText(title, substring = true)).onFirst().performClick()
        waitReader("已收藏")
        // Worked out from the site's own data, so the test expects whatever related post the app
        // should show first.
        val related = MinduRepositoryRelated.first(id)
        // Related items are keyed "related-<id>".
        scrollReader("related-${related.first}")
        inReader(hasText(related.second, substring = true)).performClick()
        // The reader keeps its scroll position, so the new post's related list (which holds the first post) may show.
        compose.waitUntil("related post opened", 20_000) {
            // The header's only text must be the related post's title, which proves the new post
            // is open and not the first one still shown under it.
            runCatching { reader.performScrollToKey("header") }.isSuccess && texts(reader.onChildren().onFirst().fetchSemanticsNode()) == listOf(related.second)
        }
        // The related post was never bookmarked, so its button must read 收藏, not 已收藏.
        assertTrue(readerShows("收藏") && !readerShows("已收藏"))
    }

    @Test fun speakStartsAndStopsTextToSpeech() {
        open()
        waitReader("老字号的师傅说")
        inReader(hasText("朗读")).performClick()
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        engine.setOnUtteranceProgressListener(null) // the shadow would report the utterance done at once
        val tts = shadowOf(engine)
        // The shadow does not call the init listener by itself, so the test reports a successful
        // init by hand, after which the app speaks.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        waitReader("停止朗读")
        // The spoken text must start with the title and contain the paragraph, so both are read
        // out.
        assertTrue(tts.lastSpokenText.startsWith(title) && "老字号的师傅说" in tts.lastSpokenText)
        inReader(hasText("停止朗读")).performClick()
        compose.waitUntil("speaking stopped", 20_000) { !readerShows("停止朗读") }
        assertTrue(tts.isStopped)
    }

    @Test fun quotingASelectionFillsTheCommentField() {
        open()
        waitReader("老字号的师傅说")
        val paragraph = inReader(hasText("老字号的师傅说", substring = true))
        val paragraphText = texts(paragraph.fetchSemanticsNode()).single()
        paragraph.performTouchInput { longClick() }
        compose.waitForIdle()
        // The long press selected some of the paragraph and started the reader's floating toolbar; its "评论" item quotes it.
        var mode: ActionMode? = null
        // The floating action mode is read through reflection from the decor view's
        // mFloatingActionMode field. The cast fails if the long press started no toolbar.
        scenario!!.onActivity { a -> mode = a.window.decorView.let { d -> d.javaClass.getDeclaredField("mFloatingActionMode").apply { isAccessible = true }.get(d) as ActionMode } }
        val menu = mode!!.menu
        // first fails if the toolbar has no item titled 评论.
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == "评论" }
        // The menu action runs on the main thread, as a real tap on the item would.
        scenario!!.onActivity { menu.performIdentifierAction(item.itemId, 0) }
        scrollReader("commentForm")
        waitReader("「")
        val quoted = inReader(hasSetTextAction() and hasText("「", substring = true)).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        // The field must hold exactly 「…」 around the quote. matchEntire returns null otherwise,
        // and the `!!` then fails. The quoted part must occur in the paragraph that was
        // long-pressed. The field's text is the failure message.
        assertTrue(quoted, Regex("「(.+)」").matchEntire(quoted)!!.groupValues[1] in paragraphText)
    }
}

/** The first related post the stand-in gives for a post: another post of its first category. */
private object MinduRepositoryRelated {
    /**
     * Makes two GETs: the post, for its first category, then page 1 of that category at six per
     * page. For example, categories [8, 3] lists category 8 and returns the first entry whose id
     * is not postId, as (id, rendered title). It throws if no other post is among those six.
     */
    fun first(postId: Int): Pair<Int, String> {
        val post = JSONObject(URL("https://www.site.example/index.php?rest_route=/wp/v2/posts/$postId").readText())
        val cat = post.getJSONArray("categories").getInt(0)
        val arr = JSONArray(URL("https://www.site.example/index.php?rest_route=/wp/v2/posts&categories=$cat&page=1&per_page=6").readText())
        return (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.getInt("id") != postId }
            .let { it.getInt("id") to it.getJSONObject("title").getString("rendered") }
    }
}

/** Robolectric has no surface to copy pixels from: the long press's magnifier shows nothing. */
@Implements(Magnifier::class)
class NoMagnifier {
    /**
     * show, update and dismiss do nothing, so the long press's magnifier never touches a drawing
     * surface.
     */
    @Implementation fun show(sourceX: Float, sourceY: Float, magnifierX: Float, magnifierY: Float) {}
    @Implementation fun update() {}
    @Implementation fun dismiss() {}
}
