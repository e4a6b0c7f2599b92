/*
 * Every step runs against the application context. Tracking stops first, then the periodic sync,
 * the next refresh tick and the track clearing are handled, and the snapshot is reset last.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context

/**
 * 小组件内「重置」：停前台 GPS、确保周期同步与 30 分钟刷新已排期、清除 GPS 轨迹，
 * 并把运动状态恢复为空闲、清零会话计数。
 */
object ResetWorkoutAction {
    suspend fun handleResetWorkout(context: Context) {
        val appCtx = context.applicationContext
        // 先停 GPS
        WorkoutTrackingService.stop(appCtx)
        SportEnvSyncWorker.ensurePeriodicScheduled(appCtx)
        MinduSportWidgetReceiver.scheduleNextEnv30mTick(appCtx)
        AmapWebApiClient.clearGpsTrack(appCtx)
        // copy replaces only the listed fields, so every other snapshot field keeps its value.
        SportWidgetStore.updateStateAndRefresh(appCtx) { snap ->
            snap.copy(
                workoutState = WorkoutState.IDLE,
                sessionAccumulatedSteps = 0,
                currentSegmentDeltaSteps = 0,
                segmentStartHwSteps = 0,
                currentSpeedKmh = 0f,
                sessionBurnedKcal = 0f,
            )
        }
    }
}
