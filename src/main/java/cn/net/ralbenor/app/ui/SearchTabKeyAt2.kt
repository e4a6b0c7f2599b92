/*
 * Turns a list index into the key computed for that element of items.
 */
package cn.net.ralbenor.app.ui

class SearchTabKeyAt2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
