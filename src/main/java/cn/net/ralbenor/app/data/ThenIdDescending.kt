/*
 * Wraps another comparator and only breaks its ties, by id, larger id first.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle

class ThenIdDescending(private val comparator: Comparator<MinduArticle>) : Comparator<MinduArticle> {
    override fun compare(a: MinduArticle, b: MinduArticle): Int {
        val previousCompare = comparator.compare(a, b)
        // Only equal ids, meaning identical ordering keys, still return 0.
        return if (previousCompare != 0) previousCompare else compareValues(b.id, a.id)
    }
}
