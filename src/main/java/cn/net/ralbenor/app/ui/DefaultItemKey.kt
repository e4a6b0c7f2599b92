/*
 * Key function that returns null for every item.
 */
package cn.net.ralbenor.app.ui

object DefaultItemKey : (Any) -> Any? {
    override fun invoke(it: Any) = null
}
