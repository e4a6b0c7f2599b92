/*
 * Fetches a batch of feed pages in parallel, with the semaphore capping how many run at once, and
 * returns one (items, hasMore) pair per offset.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// 分类归档：一批翻页并发抓取，由信号量限流；单页失败时按空页且无更多处理。
internal suspend fun fetchArchiveBatch(
    batchOffsets: List<Int>,
    sem: Semaphore,
    categoryId: Int,
    catName: String,
    now: Long
): List<Pair<List<MinduArticle>, Boolean>> =
    coroutineScope {
        // The returned list follows batchOffsets order, not completion order.
        batchOffsets.map { off ->
            async {
                sem.withPermit {
                    // A failed page becomes an empty list with hasMore false, so the batch still
                    // completes.
                    runCatching {
                        MinduRepository.fetchInfiniteArchiveFeedPage(categoryId, catName, off, false, now)
                    }.getOrDefault(emptyList<MinduArticle>() to false)
                }
            }
        }.awaitAll()
    }
