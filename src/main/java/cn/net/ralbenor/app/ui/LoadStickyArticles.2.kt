/*
 * Fetches the sticky articles and stores them after local likes are applied, but only when the
 * result is non-empty. A failure or an empty result keeps the previous list.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

internal suspend fun loadStickyArticles(ctx: Context, stickyArticles: MutableState<List<MinduArticle>>) {
    MinduRepository.fetchStickyArticles()
        .onSuccess { st ->
            if (st.isNotEmpty()) stickyArticles.value = MinduRepository.applyLocalLikes(ctx, st)
        }
}
