/*
 * Shows a related article as an ArticleCardItem, with the caller's colors.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import cn.net.ralbenor.app.model.MinduArticle

@Composable
fun RelatedArticleItem(
    relArticle: MinduArticle,
    surfaceColor: Color,
    textColor: Color,
    subTextColor: Color,
    onOpenRelatedArticle: (MinduArticle) -> Unit,
) {
    ArticleCardItem(
        article = relArticle,
        cardBgColor = surfaceColor,
        titleColor = textColor,
        subTextColor = subTextColor,
        onClick = { onOpenRelatedArticle(relArticle) },
    )
}
