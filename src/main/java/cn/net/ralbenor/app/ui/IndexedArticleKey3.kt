/*
 * Turns a list index into a key by applying key to the article at that index.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

class IndexedArticleKey3(
    private val key: (MinduArticle) -> Any,
    private val items: List<MinduArticle>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])  // index → 条目 → 生成唯一键
}
