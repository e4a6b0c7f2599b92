/*
 * Keeps the sport widget's state as a flat set of keys in one private SharedPreferences file and
 * pushes that state to the home-screen widgets. loadSnapshot rebuilds a SportWidgetSnapshot from
 * those keys and saveMirror writes one back under the same key names. Callers change state through
 * updateStateAndRefresh, which runs read, transform and write as one step and then redraws every
 * widget. touchAndRefreshAll only redraws widgets from what is already stored.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SharedPreferences mirror 存储 (no Hilt, no DataStore).
 */
internal object SportWidgetStore {
    /**
     * Both loadSnapshot and saveMirror open this file, so renaming it leaves earlier values unread
     * and every field falls back to its default.
     */
    private const val MIRROR_PREFS = "mindu_sport_widget_mirror"

    /**
     * Each key has a default, so a fresh install yields a complete snapshot. Doubles are kept as
     * their raw long bits because SharedPreferences has no double type, and the round trip through
     * doubleToRawLongBits and longBitsToDouble is exact. A null or blank location name falls back
     * to the same fixed label. Walking metres default to -1 rather than 0.
     */
    fun loadSnapshot(context: Context): SportWidgetSnapshot {
        val sp = context.getSharedPreferences(MIRROR_PREFS, Context.MODE_PRIVATE)
        return SportWidgetSnapshot(
            workoutState = WorkoutState.fromRaw(sp.getString("workout_state", "IDLE")),
            sessionAccumulatedSteps = sp.getInt("session_accumulated_steps", 0),
            segmentStartHwSteps = sp.getInt("segment_start_hw_steps", 0),
            currentSegmentDeltaSteps = sp.getInt("current_segment_delta_steps", 0),
            currentSpeedKmh = sp.getFloat("current_speed_kmh", 0f),
            sessionBurnedKcal = sp.getFloat("session_burned_kcal", 0f),
            lastOpenMeteoSyncAtMs = sp.getLong("last_open_meteo_sync_ms", 0L),
            heightCm = sp.getFloat("height_cm", SportCalculator.DEFAULT_HEIGHT_CM),
            weightKg = sp.getFloat("weight_kg", SportCalculator.DEFAULT_WEIGHT_KG),
            defaultGoalSteps = sp.getInt("default_goal_steps", SportCalculator.DEFAULT_GOAL_STEPS),
            altitudeMeters = sp.getInt("altitude_meters", 12),
            curLocationName = sp.getString("cur_location_name", "当前位置").orEmpty().ifBlank { "当前位置" },
            curGcjLat = java.lang.Double.longBitsToDouble(sp.getLong("cur_gcj_lat", java.lang.Double.doubleToRawLongBits(SportWidgetSnapshot.DEFAULT_FUZHOU_GCJ_LAT))),
            curGcjLng = java.lang.Double.longBitsToDouble(sp.getLong("cur_gcj_lng", java.lang.Double.doubleToRawLongBits(SportWidgetSnapshot.DEFAULT_FUZHOU_GCJ_LNG))),
            targetName = sp.getString("target_name", "").orEmpty(),
            targetAddress = sp.getString("target_address", "").orEmpty(),
            targetGcjLat = java.lang.Double.longBitsToDouble(sp.getLong("target_gcj_lat", java.lang.Double.doubleToRawLongBits(0.0))),
            targetGcjLng = java.lang.Double.longBitsToDouble(sp.getLong("target_gcj_lng", java.lang.Double.doubleToRawLongBits(0.0))),
            amapWalkingMeters = sp.getFloat("amap_walking_meters", -1f),
            lastMapGcjLat = java.lang.Double.longBitsToDouble(sp.getLong("last_map_gcj_lat", java.lang.Double.doubleToRawLongBits(0.0))),
            lastMapGcjLng = java.lang.Double.longBitsToDouble(sp.getLong("last_map_gcj_lng", java.lang.Double.doubleToRawLongBits(0.0))),
            lastMapTargetLat = java.lang.Double.longBitsToDouble(sp.getLong("last_map_target_lat", java.lang.Double.doubleToRawLongBits(0.0))),
            lastMapTargetLng = java.lang.Double.longBitsToDouble(sp.getLong("last_map_target_lng", java.lang.Double.doubleToRawLongBits(0.0))),
            customAmapKey = sp.getString("custom_amap_key", "").orEmpty(),
        )
    }

    /**
     * Key names and types must match loadSnapshot exactly; storing a key under a different type
     * than it is read with makes the typed getter throw. apply() updates the in-memory preferences
     * at once and writes to disk later, so a loadSnapshot that follows in the same process already
     * sees the new values.
     */
    private fun saveMirror(context: Context, snapshot: SportWidgetSnapshot) {
        context.getSharedPreferences(MIRROR_PREFS, Context.MODE_PRIVATE).edit()
            .putString("workout_state", snapshot.workoutState.name)
            .putInt("session_accumulated_steps", snapshot.sessionAccumulatedSteps)
            .putInt("segment_start_hw_steps", snapshot.segmentStartHwSteps)
            .putInt("current_segment_delta_steps", snapshot.currentSegmentDeltaSteps)
            .putFloat("current_speed_kmh", snapshot.currentSpeedKmh)
            .putFloat("session_burned_kcal", snapshot.sessionBurnedKcal)
            .putLong("last_open_meteo_sync_ms", snapshot.lastOpenMeteoSyncAtMs)
            .putFloat("height_cm", snapshot.heightCm)
            .putFloat("weight_kg", snapshot.weightKg)
            .putInt("default_goal_steps", snapshot.defaultGoalSteps)
            .putInt("altitude_meters", snapshot.altitudeMeters)
            .putString("cur_location_name", snapshot.curLocationName)
            .putLong("cur_gcj_lat", java.lang.Double.doubleToRawLongBits(snapshot.curGcjLat))
            .putLong("cur_gcj_lng", java.lang.Double.doubleToRawLongBits(snapshot.curGcjLng))
            .putString("target_name", snapshot.targetName)
            .putString("target_address", snapshot.targetAddress)
            .putLong("target_gcj_lat", java.lang.Double.doubleToRawLongBits(snapshot.targetGcjLat))
            .putLong("target_gcj_lng", java.lang.Double.doubleToRawLongBits(snapshot.targetGcjLng))
            .putFloat("amap_walking_meters", snapshot.amapWalkingMeters)
            .putLong("last_map_gcj_lat", java.lang.Double.doubleToRawLongBits(snapshot.lastMapGcjLat))
            .putLong("last_map_gcj_lng", java.lang.Double.doubleToRawLongBits(snapshot.lastMapGcjLng))
            .putLong("last_map_target_lat", java.lang.Double.doubleToRawLongBits(snapshot.lastMapTargetLat))
            .putLong("last_map_target_lng", java.lang.Double.doubleToRawLongBits(snapshot.lastMapTargetLng))
            .putString("custom_amap_key", snapshot.customAmapKey)
            .apply()
    }

    suspend fun updateStateAndRefresh(
        context: Context,
        transform: (SportWidgetSnapshot) -> SportWidgetSnapshot,
    ): SportWidgetSnapshot {
        val appCtx = context.applicationContext
        // The lock makes load, transform and save one step for concurrent callers in this process,
        // so two updates cannot both start from the same old snapshot. For example, two transforms
        // that each add 50 to a stored 1200 steps end at 1300, not 1250. The transform runs while
        // the lock is held.
        val updated = synchronized(this) {
            val current = loadSnapshot(appCtx)
            val next = transform(current)
            saveMirror(appCtx, next)
            next
        }
        // Redrawing happens after the lock is released and on the IO dispatcher, so slow widget
        // work does not block other updates. The snapshot that was just saved is passed in
        // directly rather than read again.
        withContext(Dispatchers.IO) {
            MinduSportWidgetReceiver.updateAllWidgetsSync(appCtx, updated)
        }
        return updated
    }

    /**
     * Nothing is written here. The state is read without the lock, so it reflects whatever was
     * last saved.
     */
    suspend fun touchAndRefreshAll(context: Context) {
        val appCtx = context.applicationContext
        val snapshot = loadSnapshot(appCtx)
        withContext(Dispatchers.IO) {
            MinduSportWidgetReceiver.updateAllWidgetsSync(appCtx, snapshot)
        }
    }

    /** On a minute tick, zeroes the speed of a running workout. */
    suspend fun resetIdleSpeed(context: Context) {
        updateStateAndRefresh(context.applicationContext) { cur ->
            if (cur.workoutState == WorkoutState.RUNNING) {
                cur.copy(
                    currentSpeedKmh = 0f,
                )
            } else {
                cur
            }
        }
    }

    /** On a minute tick, touches the stored state and refreshes all widgets. */
    suspend fun recordMinuteTick(context: Context) {
        touchAndRefreshAll(context.applicationContext)
    }

    /**
     * 将快照中的 [WorkoutState.RUNNING] 收口为 [WorkoutState.PAUSED]，并将速度清零；出错时忽略。
     */
    suspend fun markWorkoutPaused(appCtx: Context) {
        // Any exception from the store is caught and discarded, so callers never see it.
        runCatching {
            updateStateAndRefresh(appCtx) { cur ->
                if (cur.workoutState == WorkoutState.RUNNING) {
                    cur.copy(
                        workoutState = WorkoutState.PAUSED,
                        currentSpeedKmh = 0f,
                    )
                } else {
                    cur
                }
            }
        }
    }
}
