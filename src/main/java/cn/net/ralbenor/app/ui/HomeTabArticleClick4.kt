/*
 * Holds one article and hands it to onArticleClick whenever this no-argument handler is invoked.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

private class HomeTabArticleClick4(
    private val onArticleClick: (MinduArticle) -> Unit,
    private val article: MinduArticle,
) : () -> Unit {
    override fun invoke() = onArticleClick(article)
}
