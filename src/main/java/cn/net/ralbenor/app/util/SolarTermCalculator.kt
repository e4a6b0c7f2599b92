/*
 * Computes the 24 solar terms from the sun's apparent ecliptic longitude (the low-precision solar
 * position formula, about 0.01 degrees). A term falls on the China-time (UTC+8) day in which the
 * longitude crosses its multiple of 15 degrees; the current term period is the last term reached
 * by the end of the given day.
 */
package cn.net.ralbenor.app.util

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.floor
import kotlin.math.sin

/**
 * 二十四节气计算：按太阳视黄经每 15° 一个节气，以东八区日期为准。
 */
object SolarTermCalculator {

    /** 自立春（黄经 315°）起按时序排列的二十四节气。 */
    val ALL_24_SOLAR_TERMS: List<String> = listOf(
        "立春", "雨水", "惊蛰", "春分", "清明", "谷雨", "立夏", "小满", "芒种", "夏至", "小暑", "大暑",
        "立秋", "处暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至", "小寒", "大寒"
    )

    private const val DAY_MS = 86_400_000L
    private val CHINA_TZ: TimeZone = TimeZone.getTimeZone("GMT+08:00")

    /** 太阳视黄经（度，0..360）。 */
    private fun sunApparentLongitude(epochMs: Long): Double {
        val t = (epochMs / DAY_MS.toDouble() + 2440587.5 - 2451545.0) / 36525.0
        val m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t)
        val c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(m) +
            (0.019993 - 0.000101 * t) * sin(2 * m) + 0.000289 * sin(3 * m)
        val omega = Math.toRadians(125.04 - 1934.136 * t)
        val lon = 280.46646 + 36000.76983 * t + 0.0003032 * t * t + c - 0.00569 - 0.00478 * sin(omega)
        return (lon % 360.0 + 360.0) % 360.0
    }

    /** 东八区该日结束（次日零点）时已到达的最近节气序号（ALL_24_SOLAR_TERMS 下标）。 */
    private fun termIndexAtEndOf(year: Int, month: Int, day: Int): Int {
        val cal = Calendar.getInstance(CHINA_TZ).apply { clear(); set(year, month - 1, day + 1) }
        // 黄经 0° 为春分（下标 3），故第 k 个 15° 对应下标 (k + 3) % 24
        return (floor(sunApparentLongitude(cal.timeInMillis) / 15.0).toInt() + 3) % 24
    }

    /** 该日所处的节气时段名称，如 "立冬"（按 [cal] 的年月日）。 */
    fun getCurrentSolarTermPeriod(cal: Calendar): String =
        ALL_24_SOLAR_TERMS[termIndexAtEndOf(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))]

    /** 该日（月份 1..12）恰为交节日时返回节气名，否则 null。 */
    fun getSolarTermOnDate(year: Int, month: Int, day: Int): String? {
        val index = termIndexAtEndOf(year, month, day)
        return if (index != termIndexAtEndOf(year, month, day - 1)) ALL_24_SOLAR_TERMS[index] else null
    }
}
