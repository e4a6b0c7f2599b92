/*
 * Maps an index to the content type that contentType gives for the category at that index in
 * items.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduCategory

private class HomeTabLazyContentType(private val contentType: (Any) -> Any,
                                     private val items : List<MinduCategory>) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
