/*
 * The widget's start/pause button. IDLE or PAUSED becomes RUNNING with an unset hardware step base
 * (-1: the service takes the next counter reading as the base, so steps walked since boot or while
 * paused are not counted) and starts the tracking service; RUNNING becomes PAUSED with the live
 * segment folded into the session total, and the service stops.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context

object ToggleWorkoutAction {
    suspend fun handleToggleWorkout(context: Context) {
        val appCtx = context.applicationContext
        if (SportWidgetStore.loadSnapshot(appCtx).workoutState != WorkoutState.RUNNING) {
            startWorkoutSessionNow(appCtx)
            return
        }
        SportWidgetStore.updateStateAndRefresh(appCtx) { cur ->
            if (cur.workoutState != WorkoutState.RUNNING) return@updateStateAndRefresh cur
            // The stored delta is only written every 15 steps, so the last counter value seen by the
            // service gives the newer delta when it belongs to this segment.
            val hw = SportHardwareHelper.latestObservedHwSteps
            val liveDelta = if (cur.segmentStartHwSteps in 0..hw) hw - cur.segmentStartHwSteps else 0
            cur.copy(
                workoutState = WorkoutState.PAUSED,
                sessionAccumulatedSteps = cur.sessionAccumulatedSteps + maxOf(cur.currentSegmentDeltaSteps, liveDelta, 0),
                segmentStartHwSteps = -1,
                currentSegmentDeltaSteps = 0,
                currentSpeedKmh = 0f,
            )
        }
        WorkoutTrackingService.stop(appCtx)
    }

    suspend fun startWorkoutSessionNow(context: Context) {
        val appCtx = context.applicationContext
        SportWidgetStore.updateStateAndRefresh(appCtx) { cur ->
            if (cur.workoutState == WorkoutState.RUNNING) return@updateStateAndRefresh cur
            val fresh = cur.workoutState == WorkoutState.IDLE
            cur.copy(
                workoutState = WorkoutState.RUNNING,
                sessionAccumulatedSteps = if (fresh) 0 else cur.sessionAccumulatedSteps,
                sessionBurnedKcal = if (fresh) 0f else cur.sessionBurnedKcal,
                segmentStartHwSteps = -1,
                currentSegmentDeltaSteps = 0,
                currentSpeedKmh = 0f,
            )
        }
        WorkoutTrackingService.start(appCtx)
    }
}
