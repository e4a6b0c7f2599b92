/*
 * Turns step counts, body size, speed and an optional destination into the numbers and arc angles
 * the sport widget shows, and formats them as text. Stride comes from height, distance from steps
 * times stride, and calories from distance times weight times a pace factor. calculate chains
 * these and then takes one of two paths. Without a destination, progress is measured against a
 * fixed step goal. With one, the goal is the current steps plus the steps still needed to cover
 * the remaining distance.
 */
package cn.net.ralbenor.app.widget.sport

import android.location.Location

import java.text.NumberFormat
import java.util.Locale

import kotlin.math.roundToInt

object SportCalculator {
    const val DEFAULT_GOAL_STEPS = 10000
    const val DEFAULT_HEIGHT_CM = 170f
    const val DEFAULT_WEIGHT_KG = 65f
    /**
     * Calories per kilogram per kilometre at a normal pace. speedKcalFactor returns exactly this
     * at 4.8 km/h or when speed is unknown.
     */
    const val NORMAL_PACE_KCAL_FACTOR = 0.873f
    const val NORMAL_ADULT_SPEED_KMH = 4.8f
    const val CALORIE_ARC_START_DEG = 132f
    const val CALORIE_ARC_MAX_SWEEP = 276f

    fun calculate(
        sessionSteps: Int,
        heightCm: Float = DEFAULT_HEIGHT_CM,
        weightKg: Float = DEFAULT_WEIGHT_KG,
        /** 步数目标（至少 100），未开导航时驱动进度环与达标。 */
        defaultGoalSteps: Int = DEFAULT_GOAL_STEPS,
        currentSpeedKmh: Float = 0f,
        /** 本次会话内累积的卡路里，大于 0.05 时优先使用。 */
        accumulatedBurnedKcal: Float = 0f,
        workoutState: WorkoutState = WorkoutState.IDLE,
        hasDestination: Boolean = false,
        amapWalkingMeters: Float = -1f,
        curGcjLat: Double = 0.0,
        curGcjLng: Double = 0.0,
        targetGcjLat: Double = 0.0,
        targetGcjLng: Double = 0.0,
    ): SportMetricsResult {
        val safeSteps = sessionSteps.coerceAtLeast(0)
        val safeHeight = heightCm.coerceIn(100f, 250f)
        val safeWeight = weightKg.coerceIn(25f, 250f)
        // Speed counts only while a workout is RUNNING. Any other state, NaN or infinity gives 0,
        // which makes the estimate use the normal-pace factor.
        val safeSpeed = if (workoutState == WorkoutState.RUNNING && !currentSpeedKmh.isNaN() && !currentSpeedKmh.isInfinite()) {
            currentSpeedKmh.coerceAtLeast(0f)
        } else 0f

        val strideMeters = computeStrideMeters(safeHeight)
        val walkedKm = computeWalkedKm(safeSteps, strideMeters)
        // 无步数时消耗归零
        val burnedKcal = when {
            safeSteps == 0 -> 0
            // A session total above 0.05 kcal wins over the step-based estimate and is rounded, so
            // 12.6 becomes 13.
            accumulatedBurnedKcal > 0.05f -> accumulatedBurnedKcal.roundToInt().coerceAtLeast(0)
            else -> computeBurnedKcal(
                walkedKm = walkedKm,
                weightKg = safeWeight,
                speedKmh = safeSpeed,
            )
        }

        if (!hasDestination) {
            val goal = defaultGoalSteps.coerceAtLeast(100)
            val goalKm = computeWalkedKm(goal, strideMeters)
            val targetKcal = computeNormalPaceKcal(goalKm, safeWeight).coerceAtLeast(1)
            val remainSteps = (goal - safeSteps).coerceAtLeast(0)
            val remainKm = computeWalkedKm(remainSteps, strideMeters)
            val remainKcal = computeNormalPaceKcal(remainKm, safeWeight)
            val isComplete = safeSteps >= goal && goal > 0
            // For a goal of 10000 and 2500 steps the ring sweeps 90 degrees; steps past the goal
            // cap it at 360.
            val sweep = (safeSteps.toFloat() / goal.coerceAtLeast(1).toFloat()).coerceIn(0f, 1f) * 360f
            val calorieSweep = (burnedKcal.toFloat() / targetKcal.coerceAtLeast(1).toFloat())
                .coerceIn(0f, 1f) * CALORIE_ARC_MAX_SWEEP
            return SportMetricsResult(
                sessionSteps = safeSteps,
                effectiveGoalSteps = goal,
                strideMeters = strideMeters,
                walkedKm = walkedKm,
                currentSpeedKmh = safeSpeed,
                burnedKcal = burnedKcal,
                targetKcal = targetKcal,
                hasDestination = false,
                remainMeters = remainSteps * strideMeters,
                remainSteps = remainSteps,
                remainKcal = remainKcal,
                isArrived = false,
                isGoalCompleted = isComplete,
                sweepAngle = sweep,
                calorieSweepAngle = calorieSweep,
            )
        }

        // A negative amapWalkingMeters means no route distance, so the straight-line estimate is
        // used instead.
        val rawRemainM = amapWalkingMeters.takeIf { it >= 0f }
            ?: computeStraightLineFallbackMeters(curGcjLat, curGcjLng, targetGcjLat, targetGcjLng)
        val remainMeters = rawRemainM.coerceAtLeast(0f)
        val isNearTarget = remainMeters < 30f
        // With 0.7038 m strides, 700 m left rounds to 995 steps. The 0.2 m floor keeps the divisor
        // positive.
        val remainSteps =
            if (isNearTarget) 0
            else (remainMeters / strideMeters.coerceAtLeast(0.2f)).roundToInt().coerceAtLeast(0)
        val remainKcal =
            if (isNearTarget) 0
            else computeNormalPaceKcal(remainMeters / 1000f, safeWeight)
        // The target moves as the remaining distance changes. It is at least 1, so the ratios
        // below never divide by zero.
        val targetSteps = (safeSteps + remainSteps).coerceAtLeast(1)

        val goalKm = computeWalkedKm(targetSteps, strideMeters)
        val targetKcal = computeNormalPaceKcal(goalKm, safeWeight).coerceAtLeast(1)

        // 已抵达但仍为 IDLE 且无步数时不算达标
        val isComplete =
            (isNearTarget && (workoutState != WorkoutState.IDLE || safeSteps > 0)) ||
                (safeSteps >= targetSteps && safeSteps > 0)
        // Being within 30 m fills the step ring even when isComplete is false.
        val progressSweepDeg = if (isComplete || isNearTarget) {
            360f
        } else {
            val ratio = safeSteps.toFloat() / targetSteps.coerceAtLeast(1)
            360f * ratio.coerceIn(0f, 1f)
        }
        val calorieSweep = if (isComplete) {
            CALORIE_ARC_MAX_SWEEP
        } else {
            val ratio = burnedKcal.toFloat() / targetKcal.coerceAtLeast(1).toFloat()
            CALORIE_ARC_MAX_SWEEP * ratio.coerceIn(0f, 1f)
        }

        return SportMetricsResult(
            sessionSteps = safeSteps,
            effectiveGoalSteps = targetSteps,
            strideMeters = strideMeters,
            walkedKm = walkedKm,
            currentSpeedKmh = safeSpeed,
            burnedKcal = burnedKcal,
            targetKcal = targetKcal,
            hasDestination = true,
            remainMeters = rawRemainM.coerceAtLeast(0f),
            remainSteps = remainSteps,
            remainKcal = remainKcal,
            isArrived = isNearTarget,
            isGoalCompleted = isComplete,
            sweepAngle = progressSweepDeg,
            calorieSweepAngle = calorieSweep,
        )
    }

    /**
     * Stride is 0.414 of height, so 170 cm gives 0.7038 m.
     */
    fun computeStrideMeters(heightCm: Float): Float {
        val safeHeight = heightCm.coerceIn(100f, 250f)
        return safeHeight / 100f * 0.414f
    }

    fun computeWalkedKm(sessionSteps: Int, strideMeters: Float): Float {
        val walkedMeters = sessionSteps.coerceAtLeast(0) * strideMeters
        return walkedMeters / 1000f
    }

    /**
     * Speed is clamped to 2 to 14 km/h, and each km/h above 4.8 adds 0.163 to a multiplier kept
     * within 0.72 to 1.58. At 8 km/h the multiplier is 1.5216 and the factor is about 1.328.
     */
    fun speedKcalFactor(speedKmh: Float): Float {
        if (speedKmh <= 0.2f || speedKmh.isNaN() || speedKmh.isInfinite()) return NORMAL_PACE_KCAL_FACTOR
        val speedBoost = ((speedKmh.coerceIn(2f, 14f) - NORMAL_ADULT_SPEED_KMH) * 0.163f + 1f)
            .coerceIn(0.72f, 1.58f)
        return NORMAL_PACE_KCAL_FACTOR * speedBoost
    }

    /**
     * Ignores speed and always uses the normal-pace factor; 7.038 km at 65 kg gives 399 kcal.
     */
    fun computeNormalPaceKcal(
        distanceKm: Float,
        weightKg: Float,
    ): Int {
        val safeWeight = weightKg.coerceIn(25f, 250f)
        val kcal = distanceKm.coerceAtLeast(0f) * safeWeight * NORMAL_PACE_KCAL_FACTOR
        return kcal.roundToInt().coerceAtLeast(0)
    }

    fun computeBurnedKcal(
        walkedKm: Float,
        weightKg: Float,
        speedKmh: Float = 0f,
    ): Int {
        val safeWeight = weightKg.coerceIn(25f, 250f)
        val kcal = walkedKm.coerceAtLeast(0f) * safeWeight * speedKcalFactor(speedKmh)
        return kcal.roundToInt().coerceAtLeast(0)
    }

    /**
     * 单次计步增量里程的消耗（千卡，带小数）。
     */
    fun computeSegmentBurnedKcalFloat(
        deltaSteps: Int,
        strideMeters: Float,
        weightKg: Float,
        speedKmh: Float,
    ): Float {
        if (deltaSteps <= 0) return 0f
        val safeWeight = weightKg.coerceIn(25f, 250f)
        // Stride is floored at 0.3 m. Ten steps of 0.7038 m at 65 kg with no speed give about 0.40
        // kcal, kept fractional so small increments can be summed without rounding loss.
        val deltaKm = deltaSteps * strideMeters.coerceAtLeast(0.3f) / 1000f
        return (deltaKm * safeWeight * speedKcalFactor(speedKmh)).coerceAtLeast(0f)
    }

    /**
     * 步行路径距离不可用时的备用估算：直线距离 × 曲折系数（米）。
     */
    fun computeStraightLineFallbackMeters(
        curLat: Double,
        curLng: Double,
        targetLat: Double,
        targetLng: Double,
    ): Float {
        val results = FloatArray(1)
        return try {
            // The straight distance is scaled by 1.2, so 500 m becomes 600 m. Any exception from
            // the distance call yields 0.
            Location.distanceBetween(curLat, curLng, targetLat, targetLng, results)
            (results[0].coerceAtLeast(0f) * 1.2f)
        } catch (_: Exception) {
            0f
        }
    }

    fun formatNumber(value: Int): String {
        // Uses US digit grouping and shows negatives as 0, so 12345 becomes 12,345.
        return NumberFormat.getIntegerInstance(Locale.US).format(value.coerceAtLeast(0))
    }

    fun formatSpeed(speedKmh: Float): String {
        val safe = if (speedKmh.isNaN() || speedKmh.isInfinite()) 0f else speedKmh
        // Speeds at or below 0.05 show as 0.0, and the displayed value is capped at 45.0.
        val normalized = if (safe > 0.05f) safe else 0f
        return String.format(Locale.US, "%.1f", normalized.coerceIn(0f, 45f))
    }

    /**
     * Under 30 m shows the arrival label, matching calculate's near-target threshold. From 100 m
     * up it shows kilometres to one decimal, such as 2400 giving 2.4km; otherwise it shows whole
     * metres, such as 50m.
     */
    fun formatRemainDistance(remainMeters: Float): String = when {
        remainMeters < 30f -> "已到达"
        remainMeters / 1000f >= 0.1f -> "%.1fkm".format(Locale.US, remainMeters / 1000f)
        else -> "${remainMeters.toInt()}m"
    }
}
