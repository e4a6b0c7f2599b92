/*
 * Lazy-list item content that draws the article at each index as a card, using fixed colors and a
 * click handler bound to that article.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import cn.net.ralbenor.app.model.MinduArticle

class ArticleRowContent(
    private val items: List<MinduArticle>,
    private val cardBgColor: Color,
    private val titleColor: Color,
    private val subTextColor: Color,
    private val onArticleClick: (MinduArticle) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val article = items[index]
        // Keyed on callback and article, so one lambda instance is reused across recompositions
        // until either changes.
        val onClick = remember(onArticleClick, article) { { onArticleClick(article) } }
        ArticleCardItem(article, cardBgColor, titleColor, subTextColor, onClick)
    }
}
