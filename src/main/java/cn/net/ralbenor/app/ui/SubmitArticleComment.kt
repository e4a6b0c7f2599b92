/*
 * Posts a comment through MinduRepository, then updates the caller's Compose state: the busy flag
 * is set before the call and cleared at the end.
 */
package cn.net.ralbenor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.MinduComment

/** 发布文章评论并刷新本地列表 */
suspend fun submitArticleComment(
    context: Context,
    article: MinduArticle,
    isSubmittingComment: MutableState<Boolean>,
    commentAuthor: MutableState<String>,
    commentText: MutableState<String>,
    comments: MutableState<List<MinduComment>>,
    commentSubmittedTip: MutableState<String>,
) {
    isSubmittingComment.value = true
    // Suspends until the repository returns; if it throws, the busy flag is cleared, the exception
    // propagates and none of the updates below run.
    val newComment = try {
        MinduRepository.submitComment(context, article.id, commentAuthor.value, commentText.value)
    } catch (e: Exception) {
        isSubmittingComment.value = false
        throw e
    }
    // The new comment is put first, so [a, b] becomes [new, a, b].
    comments.value = listOf(newComment) + comments.value
    // Only the text is cleared; commentAuthor keeps its value for the next comment.
    commentText.value = ""
    commentSubmittedTip.value = "✓ 评论已发布！"
    isSubmittingComment.value = false
}
