/*
 * Turns an index into a content type through the article stored at that position; null results
 * pass through unchanged.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

class IndexedArticleContentType2(
    private val contentType: (MinduArticle) -> Any?,
    private val items: List<MinduArticle>
) : (Int) -> Any? {
    /**
     * An index outside items makes the lookup throw instead of returning null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])  // index → 条目 → 返回内容类型
    }
}
