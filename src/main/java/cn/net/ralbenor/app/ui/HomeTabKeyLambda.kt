/*
 * Turns an item-based key function into a lookup by list index.
 */
package cn.net.ralbenor.app.ui

private class HomeTabKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
