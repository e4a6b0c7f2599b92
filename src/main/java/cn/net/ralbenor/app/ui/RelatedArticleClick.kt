/*
 * Wraps a related-article callback and its article as a no-argument click handler.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

internal class RelatedArticleClick(
    private val onOpenRelatedArticle: (MinduArticle) -> Unit,
    private val relArticle: MinduArticle
) : () -> Unit {
    override fun invoke() = onOpenRelatedArticle(relArticle)
}
