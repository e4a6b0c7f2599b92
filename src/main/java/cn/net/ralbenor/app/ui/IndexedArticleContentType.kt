/*
 * Returns contentType applied to the article at index; an index outside items throws.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

class IndexedArticleContentType(
    private val contentType: (MinduArticle) -> Any?,
    private val items: List<MinduArticle>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
