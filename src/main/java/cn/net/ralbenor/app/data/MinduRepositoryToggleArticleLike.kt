package cn.net.ralbenor.app.data

import android.content.Context

import cn.net.ralbenor.app.model.MinduArticle

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * 点赞/取消点赞的本地计数维护，以及点赞时向服务器提交点赞
 */
internal suspend fun MinduRepository.toggleArticleLike(
    context: Context,
    article: MinduArticle
): Pair<Boolean, Int> {
    val likedIds = loadLikedPostIds(context).toMutableSet()
    val localCounts = loadLocalLikeCounts(context).toMutableMap()

    val isSelected = likedIds.contains(article.id)
    // For example, an article count of 5 and a stored count of 7 starts from 7, so a like gives 8.
    var currentCount = maxOf(article.likeCount, localCounts[article.id] ?: 0)

    val finalSelected: Boolean
    val finalCount: Int

    if (!isSelected) {
        // 正在选中点赞
        finalSelected = true
        currentCount += 1
        finalCount = currentCount
        likedIds.add(article.id)
        localCounts[article.id] = currentCount
    } else {
        // 正在取消点赞
        finalSelected = false
        // An unlike never goes below 0.
        currentCount = (currentCount - 1).coerceAtLeast(0)
        finalCount = currentCount
        likedIds.remove(article.id)
        localCounts[article.id] = currentCount
    }

    // Both sets are written before any request, so the local change stays even when the server
    // call fails.
    saveLikedPostIds(context, likedIds)
    saveLocalLikeCounts(context, localCounts)

    // 仅在点赞时向 admin-ajax.php 提交点赞 (um_action=ding)，响应内容为服务器上的点赞总数
    if (finalSelected && article.id > 0) {
        try {
            val postData = "action=specs_zan&um_id=${article.id}&um_action=ding"
            val url = URL("https://www.portal.example/wp-admin/admin-ajax.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            conn.setRequestProperty("User-Agent", "PortalAndroidApp/5.04")

            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { os ->
                os.write(postData)
            }

            // 读取失败时视为无结果，连接照常断开
            val response = runCatching {
                conn.inputStream.bufferedReader().use { it.readText().trim() }
            }.getOrNull()
            conn.disconnect()
            val serverRealCount = response?.toIntOrNull()

            // The server total replaces the local one only when it is larger. For example, local 8
            // and server 12 returns (true, 12), while a smaller or non-numeric reply keeps 8.
            if (serverRealCount != null && serverRealCount > finalCount) {
                // 服务器点赞数更大时，更新本地计数并返回
                localCounts[article.id] = serverRealCount
                saveLocalLikeCounts(context, localCounts)
                return Pair(true, serverRealCount)
            }
        } catch (e: Throwable) {
            // 请求失败时沿用本地计数
        }
    }

    return Pair(finalSelected, finalCount)
}
