/*
 * Launches MainActivity with ACTION_CONTRIBUTE, fills the contribution form, and checks two
 * things: a submission survives a relaunch, and a missing title or body is refused. open() closes
 * any earlier scenario first, so a second call acts as a restart that must read saved submissions
 * back from the device. Text fields are found by their label text, and results are judged only by
 * what is shown on screen after reopening.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import cn.net.ralbenor.app.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The contribute screen, opened by ACTION_CONTRIBUTE; submissions are kept on the device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ContributeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun open() {
        // Closing first makes open() usable as a restart, with state coming only from storage.
        scenario?.close()
        scenario = ActivityScenario.launch(Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_CONTRIBUTE))
        // The splash closes by itself; a tap on 跳过 as it closes would land on the screen behind it.
        compose.waitUntil("splash closed", 20_000) { compose.onAllNodesWithText("跳过").fetchSemanticsNodes().isEmpty() }
        // The form counts as shown once its submit button is in the tree.
        compose.waitUntil("form shown", 20_000) { shown("提交投稿") }
    }
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Picks the editable node whose text matches the label.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    /**
     * Index 2 is the list position the test expects the saved submissions to sit at. The list is
     * found as the one that also holds the submit button.
     */
    private fun scrollToList() = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("提交投稿"))).performScrollToIndex(2)

    @After fun close() { scenario?.close(); WorkManagerTestInitHelper.closeWorkDatabase() }

    @Test fun submissionIsKeptAndListedAfterRestart() {
        open()
        type("署名", "林依"); type("邮箱", "lin@example.com"); type("标题", "三坊七巷的早晨"); type("正文", "清晨的巷子里飘着鱼丸香。")
        // Picks the category chip; it comes back later as the card's badge.
        compose.onNodeWithText("文学与艺术").performClick()
        compose.onNodeWithText("提交投稿").performClick()
        compose.waitUntil("saved tip", 5_000) { shown("✓ 投稿已保存") }
        open()
        // The saved tip is not kept, so a fresh launch must not show it.
        assertFalse(shown("✓ 投稿已保存"))
        scrollToList()
        compose.waitUntil("listed", 5_000) { shown("三坊七巷的早晨") }
        assertTrue(shown("清晨的巷子里飘着鱼丸香。") && shown("署名：林依 (lin@example.com)"))
        // Two nodes: the chip in the form and the badge on the listed card.
        assertEquals("chip and card badge", 2, compose.onAllNodesWithText("文学与艺术").fetchSemanticsNodes().size)
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil("closed", 5_000) { !shown("提交投稿") }
    }

    @Test fun emptyTitleOrContentIsRefused() {
        open()
        type("正文", "只有正文")
        compose.onNodeWithText("提交投稿").performClick()
        assertTrue(shown("请填写标题和正文"))
        // The body field is now found by the text typed into it, and cleared, so only the title is
        // filled.
        type("标题", "只有标题"); compose.onNode(hasSetTextAction() and hasText("只有正文")).performTextClearance()
        compose.onNodeWithText("提交投稿").performClick()
        assertTrue(shown("请填写标题和正文"))
        open()
        // After a restart, neither the list heading nor the title-only draft appears, so no
        // refused submission was stored.
        assertFalse(shown("我的投稿") || shown("只有标题"))
    }
}
