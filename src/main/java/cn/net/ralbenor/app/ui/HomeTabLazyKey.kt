/*
 * Maps an index to the key of the category stored at that index in items.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduCategory

private class  HomeTabLazyKey(private val key: (Any) -> Any,
                              private val items : List<MinduCategory>) : (Int) -> Any
{
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
