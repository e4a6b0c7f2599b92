/*
 * Immutable snapshot of a sport widget's state: workout phase and step counters, speed and
 * calories, body profile, current and target GCJ coordinates, and the markers from the last map
 * capture. Derived properties read only these fields.
 */
package cn.net.ralbenor.app.widget.sport

data class SportWidgetSnapshot(
    val workoutState: WorkoutState = WorkoutState.IDLE,
    val sessionAccumulatedSteps: Int = 0,
    val segmentStartHwSteps: Int = 0,
    val currentSegmentDeltaSteps: Int = 0,
    val currentSpeedKmh: Float = 0f,
    val sessionBurnedKcal: Float = 0f,
    val lastOpenMeteoSyncAtMs: Long = 0L,
    val heightCm: Float = SportCalculator.DEFAULT_HEIGHT_CM,
    val weightKg: Float = SportCalculator.DEFAULT_WEIGHT_KG,
    val defaultGoalSteps: Int = SportCalculator.DEFAULT_GOAL_STEPS,
    /** 海拔（米），默认 12 */
    val altitudeMeters: Int = 12,
    val curLocationName: String = "当前位置",
    val curGcjLat: Double = DEFAULT_FUZHOU_GCJ_LAT,
    val curGcjLng: Double = DEFAULT_FUZHOU_GCJ_LNG,
    val targetName: String = "",
    val targetAddress: String = "",
    val targetGcjLat: Double = 0.0,
    val targetGcjLng: Double = 0.0,
    val amapWalkingMeters: Float = -1f,
    /** 上次抓底图时的标记坐标 */
    val lastMapGcjLat: Double = 0.0,
    val lastMapGcjLng: Double = 0.0,
    val lastMapTargetLat: Double = 0.0,
    val lastMapTargetLng: Double = 0.0,
    val customAmapKey: String = "",
) {
    /**
     * IDLE always shows 0. PAUSED shows only accumulated steps. RUNNING adds the live segment
     * delta, e.g. 1200 + 350 = 1550. Negative totals clamp to 0.
     */
    val totalSessionSteps: Int get() = when (workoutState) {
        WorkoutState.IDLE -> 0
        WorkoutState.PAUSED -> sessionAccumulatedSteps.coerceAtLeast(0)
        WorkoutState.RUNNING -> (sessionAccumulatedSteps + currentSegmentDeltaSteps).coerceAtLeast(0)
    }

    /**
     * A named target at exactly (0.0, 0.0) does not count as a destination, because zero is the
     * unset default.
     */
    val hasDestination: Boolean
        get() = targetName.isNotBlank() && (targetGcjLat != 0.0 || targetGcjLng != 0.0)

    companion object {
        const val DEFAULT_FUZHOU_GCJ_LAT = 26.0772
        const val DEFAULT_FUZHOU_GCJ_LNG = 119.2965
    }
}
