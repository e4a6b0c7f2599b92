/*
 * Renders the shared composables directly, as the screens use them: the article card list, the
 * network image and the article block items. They are fed a post fetched by id through
 * MinduRepository. The host rule at order 0 registers ComponentActivity before the compose rule at
 * order 1 launches it; the order matters because the launch fails for an unregistered activity.
 * NATIVE graphics mode lets the image test read real pixels from the decoded bitmap.
 */
package cn.net.ralbenor.app.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ApplicationProvider
import cn.net.ralbenor.app.data.MinduRepository
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The shared composables of Components.kt, used as the screens use them, against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComponentsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    // The manifest declares no host activity for createComposeRule: register it first.
    @get:Rule(order = 0) val host = object : ExternalResource() {
        // Adds the activity to the shadow package manager only when it is missing, so running the
        // rule twice does no harm.
        override fun before() { shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)) }
    }
    @get:Rule(order = 1) val compose = createComposeRule()
    // 牛吃麦 post with a centred byline, paragraphs, an image with caption, a quote, an audio link and a video.
    private val post by lazy { runBlocking { MinduRepository.fetchSinglePostById(27756).getOrThrow() } }
    /**
     * Searches the unmerged tree, so content descriptions on inner nodes are found as well.
     */
    private fun exists(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(m.description, 20_000) { exists(m) }
    private fun text(s: String) = androidx.compose.ui.test.hasText(s, substring = true)

    @Test fun articleCardShowsTitleAndBadges_clickCallsBack() {
        // The copy has no video or audio and a new id, so each badge should appear exactly once,
        // on the original post's card.
        val plain = post.copy(id = 1, title = "无角标的文章", hasVideo = false, hasAudio = false)
        val clicked = mutableListOf<Int>()
        compose.setContent {
            // Each item's click lambda captures its own article, so the ids recorded show which
            // card was tapped.
            LazyColumn { items(listOf(post, plain)) { a -> ArticleCardItem(a, Color.White, Color.Black, Color.Gray) { clicked += a.id } } }
        }
        compose.onNodeWithText(post.title).assertExists()
        assertEquals(1, compose.onAllNodes(text("影像")).fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodes(text("有声")).fetchSemanticsNodes().size)
        compose.onNodeWithText(plain.title).performClick()
        compose.onNodeWithText(post.title).performClick()
        // The ids are recorded in tap order: the plain copy first, then the original.
        assertEquals(listOf(1, 27756), clicked)
    }

    @Test fun networkImageShowsTheStandInsImage() {
        val url = "https://www.portal.example/wp-content/uploads/2026/12/cuowan-120x80.png"
        // Reads the expected colour at (60, 40), the centre of the 120×80 image, straight from the
        // server with ImageIO.
        val expected = ImageIO.read(URL(url)).getRGB(60, 40)
        // Drawn at 60×40 dp, but the bitmap checked below keeps the image's own size.
        compose.setContent { NetworkImage(url, "搓丸", Modifier.size(60.dp, 40.dp)) }
        waitFor(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("搓丸")))
        // The bitmap on screen is the one decoded from the stand-in's reply: its size and colour.
        val pixels = ImageMemoryCache.get(MinduRepository.normalizeAssetUrl(url))!!.toPixelMap()
        assertEquals(120 to 80, pixels.width to pixels.height)
        assertEquals(expected, pixels[60, 40].toArgb())
    }

    @Test fun articleBlockItemRendersParagraphQuoteAndImageBlocks() {
        compose.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each item is given the whole block list and its own index, in the same way the
                // screens pass them.
                post.blocks.indices.forEach { ArticleBlockItem(post.blocks, it, Color.Black, 17.sp, 27.sp, Color.White, Color.Gray, post) }
            }
        }
        compose.onNode(text("老福州人讲“冬节暝，搓丸时”")).assertExists()
        compose.onNode(text("丸子圆，人团圆")).assertExists()
        compose.onNodeWithText("冬至前夜，三坊七巷人家搓丸").assertExists()
        // The caption is also expected as an image's content description. waitFor retries for up
        // to 20 s until that node appears.
        waitFor(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("冬至前夜，三坊七巷人家搓丸")))
    }

}
