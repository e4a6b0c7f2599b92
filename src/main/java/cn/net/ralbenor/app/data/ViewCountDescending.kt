/*
 * Orders articles by view count, highest first; equal counts give 0.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle

class ViewCountDescending : Comparator<MinduArticle> {
    override fun compare(a: MinduArticle, b: MinduArticle) = compareValues(b.viewCount, a.viewCount)
}
