/*
 * Records the last visible home article as the last-read position while the home list is being
 * scrolled.
 */
package cn.net.ralbenor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

import kotlinx.coroutines.flow.FlowCollector

internal class HomeVisibleItemsCollector(
        private val context: Context,
        private val homeArticles: MutableState<List<MinduArticle>>
) : FlowCollector<Triple<Int, Int, List<Int>>> {
    override suspend fun emit(value: Triple<Int, Int, List<Int>>) {
        val (firstIdx, firstOffset, visibleIds) = value
        // Nothing is saved at the very top of the list, so the stored position survives a scroll
        // back up.
        if (firstIdx > 0 || firstOffset > 60) {
            // Takes the last id in visibleIds that belongs to homeArticles, and ignores ids of any
            // other rows.
            val targetId = visibleIds.findLast { id -> homeArticles.value.any { it.id == id } }
            if (targetId != null && targetId > 0) {
                MinduRepository.saveLastReadArticleId(context, targetId)
            }
        }
    }
}
