/*
 * Builds a comment from sanitized user input and saves it locally before posting it as a
 * form-encoded request to the site's comment endpoint. Any network exception is swallowed, so the
 * caller always gets the locally created comment back.
 */
package cn.net.ralbenor.app.data

import android.content.Context
import cn.net.ralbenor.app.model.MinduComment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun submitComment(authorName: String, commentContent: String, postId: Int, context: Context): MinduComment = withContext(Dispatchers.IO) {
    // The name is limited to 32 and the content to 1000 characters by the sanitizer, and a blank
    // name gets a default label.
    val safeName = MinduRepository.sanitizePlainUserText(authorName, 32).ifBlank { "热心读者" }
    val safeContent = MinduRepository.sanitizePlainUserText(commentContent, 1000)
    val dateStr = SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date())

    // The id is the current milliseconds modulo 1,000,000, so it lies in 0..999999 and can repeat.
    // For example, 5000123456 gives 123456.
    val newComment = MinduComment(
        id = (System.currentTimeMillis() % 1000000).toInt(),
        postId = postId,
        author = safeName,
        date = dateStr,
        content = safeContent
    )

    // 1. 先保存到本地
    MinduRepository.saveLocalComment(context, newComment)

    // 2. 再提交到服务器
    try {
        // Each value is URL-encoded as UTF-8, matching the charset declared in the Content-Type
        // header.
        val postData = "comment_post_ID=$postId&" +
                "author=${URLEncoder.encode(safeName, "UTF-8")}&" +
                "email=${URLEncoder.encode("reader@news.example", "UTF-8")}&" +
                "comment=${URLEncoder.encode(safeContent, "UTF-8")}&" +
                "submit=${URLEncoder.encode("发表评论", "UTF-8")}"

        val url = URL("https://www.news.example/wp-comments-post.php")
        val conn = url.openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("User-Agent", "NewsReaderAndroidApp/1.2")
        }

        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer -> writer.write(postData) }

        // Reading the response code sends the request and waits for the reply. The status is not
        // inspected.
        conn.responseCode

        conn.disconnect()
    } catch (e: Exception) {
        // 网络异常不影响本地评论
    }

    // The same local comment is returned whether or not the post succeeded.
    newComment
}
