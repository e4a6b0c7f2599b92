/*
 * Handles opening an article picked from a search: it marks the article as the active widget
 * article, saves it for the widget, refreshes every widget and shows the item at once. A coroutine
 * then loads fuller content and replaces the shown article, using the Compose state that the
 * caller passes in as callbacks.
 */
package cn.net.ralbenor.app.widget

import android.content.Context
import androidx.compose.runtime.MutableIntState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WidgetSearchOpenArticleAction(
    private val item: MinduArticle,
    private val context: Context,
    private val scope: CoroutineScope,
    private val activeWidgetArticleId: MutableIntState,
    private val readingArticle: (MinduArticle) -> Unit,
    private val isLoadingFullArticle: (Boolean) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        activeWidgetArticleId.intValue = item.id
        MinduRepository.saveWidgetArticle(context, item)
        MinduArticleWidgetProvider.refreshAllWidgets(context, false)
        readingArticle(item)
        // The partial item is already on screen before this coroutine starts, so the reader opens
        // without waiting for the network.
        scope.launch {
            var completeArticle: MinduArticle
            isLoadingFullArticle(true)
            completeArticle = item
            if (completeArticle.rawHtmlContent.isBlank()) {
                // The post is fetched only when the body HTML is blank; a failed fetch becomes
                // null through getOrNull, which keeps the original item.
                completeArticle = MinduRepository.fetchSinglePostById(completeArticle.id).getOrNull() ?: completeArticle
            }
            val meta = MinduRepository.fetchArticleWebMeta(completeArticle)
            // Merge example: comments 12 against meta 15 keeps 15. A blank thumbnail takes meta's
            // URL. One block against meta's eight takes meta's blocks, but two against eight keeps
            // the article's own.
            readingArticle(completeArticle.copy(
                viewCount = meta.viewCount,
                commentCount = maxOf(completeArticle.commentCount, meta.commentCount),
                thumbnailUrl = completeArticle.thumbnailUrl.ifBlank { meta.thumbnailUrl },
                blocks = if (completeArticle.blocks.size <= 1 && meta.blocks.size > 1) meta.blocks else completeArticle.blocks,
            ))
            // The loading flag is cleared only after the merged article has been assigned.
            isLoadingFullArticle(false)
        }
    }
}
