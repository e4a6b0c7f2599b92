/*
 * Index-based key lookup that applies key to items[index].
 */
package cn.net.ralbenor.app.ui

class IndexedItemKey3(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
