/*
 * Pushes one step-sensor reading to the widget state and the notification.
 */
package cn.net.ralbenor.app.widget.sport

/**
 * Writes step-sensor-derived numbers onto the widget snapshot (only while running), then updates the
 * ongoing notification. Nothing happens unless [shouldPushWidget] is set.
 */
internal suspend fun WorkoutTrackingService.pushHardwareStepUpdate(
    shouldPushWidget: Boolean,
    newTotal: Int,
    newAccumulated: Int,
    newStartHw: Int,
    newDelta: Int,
    snapSpeed: Float,
    snapBurned: Float,
) {
    if (shouldPushWidget) {
        // Set even when the snapshot below is left unchanged because the workout is not running.
        lastPushedTotalSteps = newTotal
        // RUNNING is checked against the stored state inside the update, not against a copy held
        // by the caller.
        SportWidgetStore.updateStateAndRefresh(applicationContext) { cur ->
            if (cur.workoutState != WorkoutState.RUNNING) cur
            else
                cur.copy(
                    accumulatedSteps = newAccumulated,
                    startHardwareSteps = newStartHw,
                    sessionDeltaSteps = newDelta,
                    speedKmh = snapSpeed,
                    calorieKcal = snapBurned,
                )
        }
        // The notification shows newTotal whatever the workout state.
        updateOngoingNotification(newTotal)
    }
}
