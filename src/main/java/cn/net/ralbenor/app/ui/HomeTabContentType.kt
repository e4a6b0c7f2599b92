/*
 * Turns an item-based content-type lambda into an index-based one via items[index].
 */
package cn.net.ralbenor.app.ui

class HomeTabContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = this.contentType(this.items[index])
}
