/*
 * Turns an item-based content-type lambda into an index-based one by looking up items[index].
 */
package cn.net.ralbenor.app.ui

class CategoriesTabContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = this.contentType(this.items[index])
}
