/*
 * Chains a tie-breaker: the previous comparator decides first, and only when it returns 0 do
 * articles with more likes sort first.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

/** 先按 previous 比较，相同时按点赞数降序 */
class HomeTabLikeCountComparator(val previous : Comparator<MinduArticle>) : Comparator<MinduArticle> {
    override fun compare(a: MinduArticle, b: MinduArticle): Int {
        return previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(b.likeCount, a.likeCount)
    }
}
