/*
 * Orders articles so that higher view counts come first; equal counts compare as 0.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

/** 按阅读数降序 */
class HomeTabViewCountComparator : Comparator<MinduArticle> {
    override fun compare(a: MinduArticle, b: MinduArticle): Int {
        return compareValues(b.viewCount, a.viewCount)
    }
}
