/*
 * Renders one list entry as an article card, reading the item at the given index and opening it
 * when the card is clicked.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import cn.net.ralbenor.app.model.MinduArticle

@Composable
private fun LazyItemScope.ArticleDetailLazyItem(
    items: List<Any?>,
    index: Int,
    surfaceColor: Color,
    textColor: Color,
    subTextColor: Color,
    onOpenRelatedArticle: (MinduArticle) -> Unit
) {
    // Any item that is not a MinduArticle makes this cast throw ClassCastException.
    val relArticle = items[index] as MinduArticle
    // Keyed on both inputs, so the click object is rebuilt only when the callback or the article
    // changes.
    val onClick = remember(onOpenRelatedArticle, relArticle) {
        RelatedArticleClick(onOpenRelatedArticle, relArticle)
    }
    ArticleCardItem(
        article = relArticle,
        cardBgColor = surfaceColor,
        titleColor = textColor,
        subTextColor = subTextColor,
        onClick = onClick
    )
}
