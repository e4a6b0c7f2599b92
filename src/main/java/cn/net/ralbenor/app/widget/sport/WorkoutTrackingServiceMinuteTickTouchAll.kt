/*
 * Minute-tick hook that hands all its work to the widget store, using the application context.
 */
package cn.net.ralbenor.app.widget.sport

/** On a minute tick, touches the stored state and refreshes all widgets. */
internal suspend fun WorkoutTrackingService.touchAllOnMinuteTick() {
    SportWidgetStore.touchAndRefreshAll(applicationContext)
}
