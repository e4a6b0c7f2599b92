/*
 * Renders one bookmark row per list index: the item at that index is cast to MinduArticle and
 * drawn as an ArticleCardItem inside a padded, rounded surface, and a click on the card reports
 * that article.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.net.ralbenor.app.model.MinduArticle

/**
 * Every entry in items must be a MinduArticle, or composing its row throws ClassCastException.
 */
internal fun ItemContent(
    items: List<Any?>,
    listItemCardBg: Color,
    titleColor: Color,
    subTextColor: Color,
    onArticleClick: (MinduArticle) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
    val article = (items[index] as MinduArticle)
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier.padding(vertical = 4.dp, horizontal = 17.dp)) {
        Surface(shape = RoundedCornerShape(14.dp), color = listItemCardBg) {
            // The transparent background lets the Surface's listItemCardBg colour show through.
            ArticleCardItem(article, Color.Transparent, titleColor, subTextColor, { onArticleClick(article) })
        }
    }
}
