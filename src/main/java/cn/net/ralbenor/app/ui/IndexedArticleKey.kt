/*
 * Returns whatever key produces for the article at index; an index outside items throws.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

class IndexedArticleKey(
    private val key: (MinduArticle) -> Any,
    private val items: List<MinduArticle>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
