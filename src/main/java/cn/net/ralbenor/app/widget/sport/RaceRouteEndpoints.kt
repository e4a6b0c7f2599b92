/*
 * Wraps the endpoint requests in their own coroutineScope, so all child fetches finish or are
 * cancelled before this returns.
 */
package cn.net.ralbenor.app.widget.sport

import kotlinx.coroutines.coroutineScope

internal suspend fun raceRouteEndpoints(
    endpoints: List<String>,
    curGcjLat: Double,
    curGcjLng: Double,
    targetGcjLat: Double,
    targetGcjLng: Double
): FreeWalkingRouteResult? = coroutineScope {
    firstRouteResult(endpoints, curGcjLat, curGcjLng, targetGcjLat, targetGcjLng)
}
