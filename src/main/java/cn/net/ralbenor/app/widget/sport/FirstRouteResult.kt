/*
 * As an extension on the caller's scope, each request is a child coroutine, so the outer 2400 ms
 * timeout cancels every pending fetch.
 */
package cn.net.ralbenor.app.widget.sport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** 并发请求所有端点，全部完成后按端点顺序取第一个非空结果。 */
internal suspend fun CoroutineScope.firstRouteResult(
    endpoints: List<String>,
    curGcjLat: Double,
    curGcjLng: Double,
    targetGcjLat: Double,
    targetGcjLng: Double
): FreeWalkingRouteResult? {
    val deferreds = endpoints.map { url ->
        async {
            fetchEndpointRoute(url, curGcjLat, curGcjLng, targetGcjLat, targetGcjLng)
        }
    }
    val results = deferreds.awaitAll()
    // List order sets priority: the first URL's route wins even if the second answered sooner.
    return results.firstOrNull { it != null }
}
