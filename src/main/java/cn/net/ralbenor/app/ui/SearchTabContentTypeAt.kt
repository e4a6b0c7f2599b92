/*
 * Turns a list index into the content type of the element at that index in items.
 */
package cn.net.ralbenor.app.ui

class SearchTabContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
