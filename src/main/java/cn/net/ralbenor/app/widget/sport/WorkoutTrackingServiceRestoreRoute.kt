/*
 * Recovers a walking-route distance from the current and target GCJ coordinates in the initial
 * snapshot.
 */
package cn.net.ralbenor.app.widget.sport

/**
 * When a destination is set and no usable cached polyline exists, fetches a free walking route and
 * stores its distance on the snapshot.
 */
internal suspend fun WorkoutTrackingService.restoreFreeWalkingRoute(initialSnap: SportWidgetSnapshot) {
    if (!initialSnap.hasDestination) return
    // Fewer than two cached points cannot form a route, so they trigger a fetch.
    if (AmapWebApiClient.loadCachedRoutePolyline(applicationContext).size >= 2) return

    // A null route ends without writing.
    val route =
        AmapWebApiClient.fetchFreeWalkingRoute(
            applicationContext,
            initialSnap.curGcjLng,
            initialSnap.curGcjLat,
            initialSnap.targetGcjLng,
            initialSnap.targetGcjLat,
        )
            ?: return

    // Only the distance is written, and all other fields keep their current values.
    SportWidgetStore.updateStateAndRefresh(applicationContext) { cur ->
        cur.copy(
            routeDistanceMeters = route.distanceMeters,
        )
    }
}
