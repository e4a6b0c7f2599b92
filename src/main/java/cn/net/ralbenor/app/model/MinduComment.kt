/*
 * Holds one comment as an immutable value; date and content stay plain strings.
 */
package cn.net.ralbenor.app.model

data class MinduComment(
    val id: Int,
    val postId: Int,
    val authorName: String,
    val date: String,
    val content: String
)
