/*
 * Checks the calendar utilities against fixed dates. SolarTermCalculator is tested for exact term
 * days and for the term period that covers a moment. LunarCalendarHelper is tested for lunar,
 * gan-zhi and Gregorian texts. Each moment comes from ms in a given zone, at noon unless an hour
 * is passed, so every text depends on both the instant and the zone passed with it.
 */
package cn.net.ralbenor.app.util

import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Solar terms from the sun's longitude, lunar dates from the table (leap month, zone) and the date texts. */
class CalendarRulesTest {
    private val sh = "Asia/Shanghai"
    /**
     * Builds a Calendar at the given day and hour in the given zone. clear() zeroes the minutes,
     * seconds and milliseconds. m is 1-based and becomes Calendar's 0-based month, so ms(2024, 2,
     * 10) is 10 February.
     */
    private fun ms(y: Int, m: Int, d: Int, h: Int = 12, tz: String = sh) =
        Calendar.getInstance(TimeZone.getTimeZone(tz)).apply { clear(); set(y, m - 1, d, h, 0) }

    @Test
    fun solarTermsFallOnKnownDays() {
        assertEquals("立春", SolarTermCalculator.getSolarTermOnDate(2024, 2, 4))
        assertEquals("夏至", SolarTermCalculator.getSolarTermOnDate(2024, 6, 21))
        assertEquals("秋分", SolarTermCalculator.getSolarTermOnDate(2024, 9, 22))
        assertEquals("冬至", SolarTermCalculator.getSolarTermOnDate(2025, 12, 21))
        // The days just before and just after the term day give null, so only the exact day
        // carries a name.
        assertNull(SolarTermCalculator.getSolarTermOnDate(2024, 2, 3))
        assertNull(SolarTermCalculator.getSolarTermOnDate(2024, 2, 5))
        // the period runs from its term day to the day before the next term
        assertEquals("立冬", SolarTermCalculator.getCurrentSolarTermPeriod(ms(2025, 11, 21)))
        assertEquals("小雪", SolarTermCalculator.getCurrentSolarTermPeriod(ms(2025, 11, 22)))
        // A period can cross the year: 4 January 2026 still belongs to the winter solstice term
        // that began in December 2025.
        assertEquals("冬至", SolarTermCalculator.getCurrentSolarTermPeriod(ms(2026, 1, 4)))
        assertEquals(24, SolarTermCalculator.ALL_24_SOLAR_TERMS.distinct().size)
    }

    @Test
    fun lunarDatesNewYearLeapMonthAndZone() {
        val h = LunarCalendarHelper
        assertEquals("甲辰年正月初一", h.getGanZhiLunarDateText(ms(2024, 2, 10).timeInMillis, sh))
        assertEquals("乙巳年正月初一", h.getGanZhiLunarDateText(ms(2025, 1, 29).timeInMillis, sh))
        // Lunar New Year 2025 falls on 29 January, so 28 January is the 29th of the twelfth month
        // under the old gan-zhi year. That month therefore has 29 days.
        assertEquals("甲辰年腊月廿九", h.getGanZhiLunarDateText(ms(2025, 1, 28).timeInMillis, sh))
        assertEquals("闰二月初一", h.getShortLunarMonthDay(ms(2023, 3, 22).timeInMillis, sh))
        assertEquals("二月三十", h.getShortLunarMonthDay(ms(2023, 3, 21).timeInMillis, sh))
        assertEquals("农历十月初五", h.getLunarDateText(ms(2025, 11, 24).timeInMillis, sh))
        // 01:00 in Shanghai on New Year's day is still the eve in UTC
        val early = ms(2024, 2, 10, 1).timeInMillis
        assertEquals("正月初一", h.getShortLunarMonthDay(early, sh))
        // The same instant is 17:00 on 9 February in UTC, which is still the last day of the old
        // lunar year.
        assertEquals("腊月三十", h.getShortLunarMonthDay(early, "UTC"))
        // cells: the 1st shows the month name, other days the day name
        assertEquals("闰二月", h.getCalendarCellLunarLabel(2023, 3, 22, sh))
        assertEquals("初十", h.getCalendarCellLunarLabel(2024, 2, 19, sh))
        assertEquals("廿一", h.getCalendarCellLunarLabel(2024, 3, 1, sh))
    }

    @Test
    fun gregorianTexts() {
        val h = LunarCalendarHelper
        val t = ms(2024, 2, 14).timeInMillis
        assertEquals("2024年2月14日", h.getGregorianDateOnly(t, sh))
        assertEquals("星期三 Wed", h.getBilingualWeekday(t, sh))
        assertEquals("2024年2月14日 星期三", h.getGregorianDateWithWeekday(t, sh))
        assertEquals("02/14 周三", h.getShortMonthDayWithWeekday(t, sh))
        assertEquals("November", h.getEnglishMonthName(11))
    }
}
