package cn.net.ralbenor.app.widget.sport

/**
 * 核心推算结构载体
 */
data class SportMetricsResult(
    val sessionSteps: Int,
    val effectiveGoalSteps: Int,
    val strideMeters: Float,
    val walkedKm: Float,
    val currentSpeedKmh: Float,
    val burnedKcal: Int,
    val targetKcal: Int, // 动态能效目标基准值
    val hasDestination: Boolean,
    val remainMeters: Float,
    val remainSteps: Int,
    val remainKcal: Int,
    val isArrived: Boolean,
    val isGoalCompleted: Boolean,
    val sweepAngle: Float,
    val calorieSweepAngle: Float
)
