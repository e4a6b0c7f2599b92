/*
 * Plain immutable record of one locally kept submission: text fields plus an image count.
 */
package cn.net.ralbenor.app.ui

data class LocalSubmissionItem(
    val id: String,
    val authorName: String,
    val email: String,
    val title: String,
    val categoryName: String,
    val tags: String,
    val contentPreview: String,
    val imageCount: Int,
    val date: String,
    val status: String
)
