/*
 * Adapts a per-item content-type function to look items up by index.
 */
package cn.net.ralbenor.app.ui

private fun Function1<Any?, Any?>.bookmarksContentType(items: List<Any?>) = {
    index: Int -> this.invoke(items[index])
}
