/*
 * Turns an item-based contentType function into an index-based one by calling it on items[index].
 */
package cn.net.ralbenor.app.ui

private class ItemContentTypeAt(
    private val contentType: (LocalSubmissionItem) -> Any?,
    private val items: List<LocalSubmissionItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
