/*
 * Writes a paused state through the given context instead of the service's own.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context

/**
 * 将快照中的 [WorkoutState.RUNNING] 收口为 [WorkoutState.PAUSED]，并将速度清零；出错时忽略。
 */
internal suspend fun WorkoutTrackingService.pauseStateAndStopSelf(appCtx: Context) {
    // Any exception from the store is caught and discarded, so callers never see it.
    runCatching {
        SportWidgetStore.updateStateAndRefresh(appCtx) { cur ->
            if (cur.workoutState == WorkoutState.RUNNING) {
                cur.copy(
                    workoutState = WorkoutState.PAUSED,
                    speedKmh = 0f,
                )
            } else {
                cur
            }
        }
    }
}
