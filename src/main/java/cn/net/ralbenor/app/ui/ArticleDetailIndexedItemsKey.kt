/*
 * Adapts an index-and-item key function into an index-only lookup over items.
 */
package cn.net.ralbenor.app.ui

private class ArticleDetailIndexedItemsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
