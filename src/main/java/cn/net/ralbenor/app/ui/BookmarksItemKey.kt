/*
 * Turns a per-item key function into one that takes a list index.
 */
package cn.net.ralbenor.app.ui

private fun Function1<Any?, Any?>.bookmarksItemKey(items: List<Any?>) = {
    index: Int -> this.invoke(items[index])
}
