/*
 * Replaces comments with those fetched for displayArticle's current id, keeping isLoadingComments
 * true while the suspended fetch runs.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.MinduComment

internal suspend fun refreshComments(
    context: Context,
    isLoadingComments: MutableState<Boolean>,
    displayArticle: MutableState<MinduArticle>,
    comments: MutableState<List<MinduComment>>,
) {
    isLoadingComments.value = true
    // The id is read before suspending, so a later article change doesn't alter this request.
    comments.value = MinduRepository.fetchCommentsForPost(
        context,
        displayArticle.value.id,
    )
    isLoadingComments.value = false
}
