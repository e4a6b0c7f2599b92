/*
 * Supplies Compose with a floating Android text-selection toolbar that, for read-only selections,
 * offers Copy, Select All and a quote-comment item, and for editable text offers the usual copy,
 * paste, cut and select-all items. Compose calls showMenu with the selection bounds and its
 * callbacks. The first call starts a floating ActionMode, and later calls invalidate that mode so
 * the callback rebuilds the menu from the stored callbacks. The isFullArticleSelected flag is
 * shared by showMenu, hide and the click handler: after a read-only Select All, Copy and the
 * comment item use fullArticleTextProvider instead of the current selection. selectionRegistrarRef
 * is passed to every ArticleSelectionBridge call, so it must be set before the menu is used.
 */
package cn.net.ralbenor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import kotlin.math.roundToInt

internal class ArticleSelectionTextToolbar(
    private val view: View,
    private val fullArticleTextProvider: () -> String,
    private val onQuoteComment: (String) -> Unit
) : TextToolbar {
    /**
     * Holds the latest selection bounds in whole pixels; onGetContentRect copies it out so the
     * floating toolbar is placed next to the selection.
     */
    private val contentRect = Rect()
    private var actionMode: ActionMode? = null
    private var onCopyRequested: (() -> Unit)? = null
    private var onPasteRequested: (() -> Unit)? = null
    private var onCutRequested: (() -> Unit)? = null
    private var onSelectAllRequested: (() -> Unit)? = null
    /**
     * Only a read-only Select All sets this flag. It is cleared by hide, by Copy and the comment
     * item, and by showMenu once the bridge no longer reports everything as selected.
     */
    private var isFullArticleSelected = false
    /**
     * Handed unchanged to each ArticleSelectionBridge call; this class never reads it itself.
     */
    var selectionRegistrarRef: Any? = null

    override var status: TextToolbarStatus = TextToolbarStatus.Hidden
        private set
    override fun showMenu(rect: androidx.compose.ui.geometry.Rect, onCopyRequested: (() -> Unit)?, onPasteRequested: (() -> Unit)?, onCutRequested: (() -> Unit)?, onSelectAllRequested: (() -> Unit)?) {
        // Compose gives float coordinates, so each edge is rounded to the nearest pixel; for
        // example, a left edge of 12.6 becomes 13.
        contentRect.set(rect.left.roundToInt(), rect.top.roundToInt(), rect.right.roundToInt(), rect.bottom.roundToInt())
        // The full-article state survives only while the bridge still reports all composed text as
        // selected, so a narrowed selection falls back to the normal copy path.
        if (!ArticleSelectionBridge.isAllComposedSelected(selectionRegistrarRef)) {
            isFullArticleSelected = false
        }
        this.onCopyRequested = onCopyRequested
        this.onPasteRequested = onPasteRequested
        this.onCutRequested = onCutRequested
        this.onSelectAllRequested = onSelectAllRequested
        val currentMode = actionMode
        // A new mode starts only when none is active; otherwise the existing mode is invalidated,
        // which repopulates the menu and moves the toolbar to the new rect.
        if (currentMode == null) {
            status = TextToolbarStatus.Shown
            actionMode = view.startActionMode(floatingActionCallback, ActionMode.TYPE_FLOATING)
        } else {
            currentMode.invalidate()
            currentMode.invalidateContentRect()
        }
    }
    override fun hide() {
        this.status = TextToolbarStatus.Hidden
        isFullArticleSelected = false
        // The field is also cleared here, so the next showMenu starts a fresh mode rather than
        // invalidating a finished one.
        actionMode?.finish()
        actionMode = null
    }
    private val floatingActionCallback = object : ActionMode.Callback2() {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Both create and prepare rebuild the whole menu, so an invalidate shows any change in
            // the stored callbacks or in isFullArticleSelected.
            if (mode == null || menu == null) return false
            populateMenu(menu)
            return true
        }
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            if (mode == null || menu == null) return false
            populateMenu(menu)
            return true
        }
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            item ?: return false
            val registrar = selectionRegistrarRef
            when (item.itemId) {
                MENU_ID_COPY -> {
                    // In full-article mode the clipboard gets the provider's text directly and
                    // Compose's copy callback is skipped; blank text leaves the clipboard
                    // unchanged, but the selection is cleared either way.
                    if (isFullArticleSelected) {
                        val fullText = fullArticleTextProvider()
                        if (fullText.isNotBlank()) {
                            val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            clipboard?.setPrimaryClip(ClipData.newPlainText("示例网文章", fullText))
                        }
                        isFullArticleSelected = false
                        ArticleSelectionBridge.clearSelection(registrar)
                    } else {
                        onCopyRequested?.invoke()
                    }
                    mode?.finish()
                    return true
                }
                MENU_ID_SELECT_ALL -> {
                    // Uses the same read-only test as populateMenu. The bridge is asked to select
                    // everything first, and Compose's own select-all runs only if the bridge
                    // returns false. The mode stays open and is invalidated, so the rebuilt menu
                    // drops Select All.
                    val isReadOnlySelection = onPasteRequested == null && onCutRequested == null
                    if (isReadOnlySelection) {
                        isFullArticleSelected = true
                        val selectedAll = ArticleSelectionBridge.selectAllInContainer(registrar)
                        if (!selectedAll) {
                            onSelectAllRequested?.invoke()
                        }
                        mode?.invalidate()
                        mode?.invalidateContentRect()
                    } else {
                        onSelectAllRequested?.invoke()
                        mode?.finish()
                    }
                    return true
                }
                MENU_ID_COMMENT -> {
                    // The quoted text is read before clearSelection runs, and onQuoteComment is
                    // called only after the mode has finished and only for non-blank text.
                    val quotedText = if (isFullArticleSelected) {
                        fullArticleTextProvider()
                    } else {
                        ArticleSelectionBridge.getSelectedText(registrar)
                    }
                    isFullArticleSelected = false
                    ArticleSelectionBridge.clearSelection(registrar)
                    mode?.finish()
                    if (quotedText!!.isNotBlank()) {
                        onQuoteComment(quotedText)
                    }
                    return true
                }
                MENU_ID_PASTE -> {
                    onPasteRequested?.invoke()
                    mode?.finish()
                    return true
                }
                MENU_ID_CUT -> {
                    onCutRequested?.invoke()
                    mode?.finish()
                    return true
                }
            }
            // Unrecognised item ids are reported as unhandled.
            return false
        }
        // Runs however the mode ends, including when the system dismisses it, so status and
        // actionMode stay in step with what is on screen.
        override fun onDestroyActionMode(mode: ActionMode?) {
            actionMode = null
            this@ArticleSelectionTextToolbar.status = TextToolbarStatus.Hidden
        }
        override fun onGetContentRect(mode: ActionMode?, view: View?, outRect: Rect?) {
            outRect?.set(contentRect)
        }
    }
    private fun populateMenu(menu: Menu) {
        menu.clear()
        // Without paste or cut callbacks the selection is read-only article text.
        val isReadOnlySelection = onPasteRequested == null && onCutRequested == null
        // Copy is pinned as always visible for read-only text but only shown if there is room for
        // editable text. The order values 0 to 3 fix the item sequence.
        if (onCopyRequested != null) {
            if (isReadOnlySelection) {
                menu.add(Menu.NONE, MENU_ID_COPY, 0, android.R.string.copy)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            } else {
                menu.add(Menu.NONE, MENU_ID_COPY, 0, android.R.string.copy)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
        }
        // Read-only menus hide Select All once the full article is selected, and offer the comment
        // item only when copy is available. Editable menus add paste, cut and select all, each
        // only if its callback is non-null.
        if (isReadOnlySelection) {
            if (!isFullArticleSelected) {
                menu.add(Menu.NONE, MENU_ID_SELECT_ALL, 1, android.R.string.selectAll)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
            if (onCopyRequested != null) {
                menu.add(Menu.NONE, MENU_ID_COMMENT, 2, "评论")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        } else {
            if (onPasteRequested != null) {
                menu.add(Menu.NONE, MENU_ID_PASTE, 1, android.R.string.paste)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            if (onCutRequested != null) {
                menu.add(Menu.NONE, MENU_ID_CUT, 2, android.R.string.cut)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            if (onSelectAllRequested != null) {
                menu.add(Menu.NONE, MENU_ID_SELECT_ALL, 3, android.R.string.selectAll)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
        }
    }
    /**
     * These ids only need to differ from each other, because onActionItemClicked matches on them.
     */
    companion object {
        private const val MENU_ID_COPY = 1001
        private const val MENU_ID_SELECT_ALL = 1002
        private const val MENU_ID_COMMENT = 1003
        private const val MENU_ID_PASTE = 1004
        private const val MENU_ID_CUT = 1005
    }
}
