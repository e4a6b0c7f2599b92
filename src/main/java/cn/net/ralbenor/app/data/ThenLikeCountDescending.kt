/*
 * Wraps another comparator and only breaks its ties, by like count, highest first.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle

class ThenLikeCountDescending(private val comparator: Comparator<MinduArticle>) : Comparator<MinduArticle> {
    override fun compare(a: MinduArticle, b: MinduArticle): Int {
        val previousCompare = comparator.compare(a, b)
        // Example: two articles tied upstream with 7 and 3 likes put the 7-like article first.
        return if (previousCompare != 0) previousCompare else compareValues(b.likeCount, a.likeCount)
    }
}
