package cn.net.ralbenor.app.data

import android.content.Context
import cn.net.ralbenor.app.model.MinduComment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun MinduRepository.fetchCommentsForPost(context: Context, postId: Int): List<MinduComment> = withContext(Dispatchers.IO) {
    // Local comments are loaded before the request so they are still returned if it fails.
    var localList = loadLocalComments(context, postId)
    try {
        // Only the first 30 remote comments are requested.
        val url = "https://www.reader-portal.example/index.php?rest_route=/wp/v2/comments&post=$postId&per_page=30"
        val responseText = httpGet(url)
        val arr = JSONArray(responseText)
        
        val remoteList = mutableListOf<MinduComment>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val id = obj.optInt("id")
            val authorRaw = cleanHtmlText(obj.optString("author_name", "热心读者"))
            val authorName = authorRaw.ifBlank { "热心读者" }
            val date = formatWpDate(obj.optString("date", ""))
            
            val contentHtml = obj.optJSONObject("content")?.optString("rendered", "") ?: ""
            val content = cleanHtmlText(contentHtml)
            // Comments whose text is blank after cleaning are dropped.
            if (content.isNotBlank()) {
                remoteList.add(MinduComment(id, postId, authorName, date, content))
            }
        }
        
        val remoteIds = remoteList.map { it.id }.toSet()
        // A remote comment replaces the local one with the same id; local-only comments stay first
        // and remote ones follow.
        localList = localList.filter { it.id !in remoteIds } + remoteList
    } catch (e: Exception) {
        // On any failure only the local comments are returned
    }
    localList
}
