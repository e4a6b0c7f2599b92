/*
 * Minute-tick hook that resets speed through the shared widget store.
 */
package cn.net.ralbenor.app.widget.sport

/** On a minute tick, zeroes the speed of a running workout. */
internal suspend fun WorkoutTrackingService.refreshRunningSnapshot() {
    SportWidgetStore.updateStateAndRefresh(applicationContext) { cur ->
        if (cur.workoutState == WorkoutState.RUNNING) {
            cur.copy(
                speedKmh = 0f,
            )
        } else {
            cur
        }
    }
}
