/*
 * Date texts for the widgets: the Chinese lunar date (from the public 1900-2100 table of month
 * lengths and leap months), the gan-zhi year from the 60-year cycle, and Gregorian/weekday texts.
 * Every (millis, tzId) method reads the date in the given zone.
 */
package cn.net.ralbenor.app.util

import java.util.Calendar
import java.util.TimeZone

/**
 * 农历、干支与公历日期文本。农历数据表每年一项：低 4 位为闰月（0 无闰），
 * 0x8000..0x10 各位依次为正月..腊月是否大月（30 天），0x10000 位为闰月是否大月。
 */
object LunarCalendarHelper {

    /**
     * One entry per lunar year from 1900 to 2100, 201 in all, read at index y - 1900. Every lookup
     * below depends on y staying in that range.
     */
    private val LUNAR_INFO = intArrayOf(
        0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
        0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
        0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
        0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
        0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
        0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
        0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
        0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
        0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
        0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
        0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
        0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
        0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
        0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
        0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
        0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
        0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
        0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
        0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
        0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
        0x0d520                                                                                     // 2100
    )
    /**
     * The ten stems. ganZhiYear picks one with (y - 4) % 10, so 2025 gives index 1.
     */
    private const val GAN = "甲乙丙丁戊己庚辛壬癸"
    /**
     * The twelve branches. ganZhiYear picks one with (y - 4) % 12, so 2025 gives index 5. Together
     * with the stem that gives 乙巳.
     */
    private const val ZHI = "子丑寅卯辰巳午未申酉戌亥"
    private const val DIGITS = "〇一二三四五六七八九"
    /**
     * Indexed by lunar month - 1, so month 11 shows as 冬 and month 12 as 腊.
     */
    private val MONTHS = arrayOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, which puts Sunday at 0. WEEK_EN uses the same order.
     */
    private val WEEK_CN = arrayOf("日", "一", "二", "三", "四", "五", "六")
    private val WEEK_EN = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
    private val MONTHS_EN = arrayOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    )
    private const val DAY_MS = 86_400_000L

    /**
     * day is 1-based. isLeap marks the inserted repeat of month, not a thirteenth month number.
     */
    private class LunarDate(val year: Int, val month: Int, val day: Int, val isLeap: Boolean)

    /**
     * The low four bits hold the number of the leap month, and 0 means the year has none.
     */
    private fun leapMonth(y: Int) = LUNAR_INFO[y - 1900] and 0xf
    /**
     * Returns 0 for a year without a leap month. Otherwise bit 0x10000 chooses between 30 and 29
     * days.
     */
    private fun leapDays(y: Int) = if (leapMonth(y) == 0) 0 else if (LUNAR_INFO[y - 1900] and 0x10000 != 0) 30 else 29
    /**
     * m must be 1..12. The mask for month 1 is 0x8000 and the mask for month 12 is 0x10.
     */
    private fun monthDays(y: Int, m: Int) = if (LUNAR_INFO[y - 1900] and (0x10000 shr m) != 0) 30 else 29
    /**
     * Adds the lengths of the twelve regular months to the leap month's length, which is 0 in a
     * year without one.
     */
    private fun yearDays(y: Int) = (1..12).sumOf { monthDays(y, it) } + leapDays(y)

    /**
     * Java maps an unrecognised zone ID to GMT rather than throwing.
     */
    private fun calendarOf(millis: Long, tzId: String): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone(tzId)).apply { timeInMillis = millis }

    /** 公历日期（月份 1..12）转农历；表起点 1900-01-31 为庚子年正月初一。 */
    private fun toLunar(year: Int, month: Int, day: Int): LunarDate {
        // Both dates are set in UTC, so their difference is an exact number of days with no
        // daylight-saving shift.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        utc.clear(); utc.set(year, month - 1, day)
        val target = utc.timeInMillis
        utc.clear(); utc.set(1900, 0, 31)
        // Integer division gives whole days since lunar 1900-01-01. For 1900-02-01 that is 1.
        var offset = ((target - utc.timeInMillis) / DAY_MS).toInt()
        var y = 1900
        // Subtracts whole lunar years. The y < 2100 bound keeps y - 1900 inside the table.
        while (y < 2100 && offset >= yearDays(y)) { offset -= yearDays(y); y++ }
        val leap = leapMonth(y)
        var m = 1
        var isLeap = false
        // Walks the months in order. With leap = 4 the sequence runs 1, 2, 3, 4, leap 4, 5, and so
        // on.
        while (true) {
            val len = if (isLeap) leapDays(y) else monthDays(y, m)
            if (offset < len) break
            offset -= len
            // 闰月紧随同名月之后
            if (!isLeap && m == leap) isLeap = true else { isLeap = false; m++ }
        }
        // offset is zero-based inside the month, so day 1 corresponds to offset 0.
        return LunarDate(y, m, offset + 1, isLeap)
    }

    private fun lunarOf(millis: Long, tzId: String): LunarDate = calendarOf(millis, tzId).let {
        // Calendar.MONTH is zero-based, while toLunar expects 1..12.
        toLunar(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH))
    }

    /**
     * For example, leap month 2 gives 闰二月 and month 11 gives 冬月.
     */
    private fun monthText(l: LunarDate) = (if (l.isLeap) "闰" else "") + MONTHS[l.month - 1] + "月"

    /**
     * Days 1-9 take the prefix 初, for example 5 gives 初五. Days 11-19 take 十 and days 21-29 take 廿.
     */
    private fun dayText(d: Int) = when (d) {
        // Handled separately because the generic branch would give 十〇.
        10 -> "初十"
        20 -> "二十"
        // Day 30 is handled here because 30 / 10 would index past the three-entry prefix array.
        30 -> "三十"
        else -> arrayOf("初", "十", "廿")[d / 10] + DIGITS[d % 10]
    }

    /** 干支纪年，如 "乙巳年"（按农历年）。 */
    private fun ganZhiYear(y: Int) = "${GAN[(y - 4) % 10]}${ZHI[(y - 4) % 12]}年"

    /** 如 "乙巳年十月初五"。 */
    fun getGanZhiLunarDateText(millis: Long, tzId: String): String =
        lunarOf(millis, tzId).let { ganZhiYear(it.year) + monthText(it) + dayText(it.day) }

    /** 如 "农历十月初五"。 */
    fun getLunarDateText(millis: Long, tzId: String): String = "农历" + getShortLunarMonthDay(millis, tzId)

    /** 如 "十月初五"。 */
    fun getShortLunarMonthDay(millis: Long, tzId: String): String =
        lunarOf(millis, tzId).let { monthText(it) + dayText(it.day) }

    /** 如 "2025年11月24日"。 */
    fun getGregorianDateOnly(millis: Long, tzId: String): String = calendarOf(millis, tzId).let {
        "${it.get(Calendar.YEAR)}年${it.get(Calendar.MONTH) + 1}月${it.get(Calendar.DAY_OF_MONTH)}日"
    }

    /** 如 "星期一 Mon"。 */
    fun getBilingualWeekday(millis: Long, tzId: String): String =
        (calendarOf(millis, tzId).get(Calendar.DAY_OF_WEEK) - 1).let { "星期${WEEK_CN[it]} ${WEEK_EN[it]}" }

    /** 如 "2025年11月24日 星期一"。 */
    fun getGregorianDateWithWeekday(millis: Long, tzId: String): String =
        getGregorianDateOnly(millis, tzId) + " 星期" + WEEK_CN[calendarOf(millis, tzId).get(Calendar.DAY_OF_WEEK) - 1]

    /** 如 "11/24 周一"，与文章列表的短日期一致。 */
    fun getShortMonthDayWithWeekday(millis: Long, tzId: String): String = calendarOf(millis, tzId).let {
        // Locale.US keeps the digits ASCII whatever the device locale is. %02d pads March 7 to
        // 03/07.
        String.format(java.util.Locale.US, "%02d/%02d 周%s", it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH), WEEK_CN[it.get(Calendar.DAY_OF_WEEK) - 1])
    }

    /** 月份 1..12 的英文全名，如 "November"。 */
    fun getEnglishMonthName(month: Int): String = MONTHS_EN[month - 1]

    /** 月历格子的农历标签：初一显示月名（如 "十月"、"闰二月"），其余显示日名（如 "初五"）。 */
    fun getCalendarCellLunarLabel(year: Int, month: Int, day: Int, tzId: String): String? {
        // Noon in the same zone that lunarOf reads back, so the converted day is the requested
        // date.
        val noon = Calendar.getInstance(TimeZone.getTimeZone(tzId)).apply { clear(); set(year, month - 1, day, 12, 0) }
        val lunar = lunarOf(noon.timeInMillis, tzId)
        // The first day of a month shows the month name instead of 初一.
        return if (lunar.day == 1) monthText(lunar) else dayText(lunar.day)
    }
}
