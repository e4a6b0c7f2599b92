/*
 * Lets a lazy list ask for content type by index, resolving items[index] and then applying
 * contentType.
 */
package cn.net.ralbenor.app.ui

class IndexedItemContentType2(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
