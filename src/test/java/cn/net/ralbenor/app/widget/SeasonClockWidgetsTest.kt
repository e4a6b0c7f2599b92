/*
 * Checks the season widget against data the test fetches itself, and the clock-calendar widget
 * against a fixed clock. Each test creates a widget through the AppWidgetManager shadow and waits
 * until the provider has armed its alarm. It then reads the inflated views, inspects the alarms
 * scheduled in AlarmManager, and clicks views to follow the refresh and open actions. Listing the
 * clock-calendar provider in instrumentedPackages has Robolectric instrument it, so
 * SystemClock.setCurrentTimeMillis decides the day that provider draws.
 */
package cn.net.ralbenor.app.widget

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.test.core.app.ApplicationProvider
import cn.net.ralbenor.app.MainActivity
import cn.net.ralbenor.app.R
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.util.LunarCalendarHelper
import java.net.URL
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToInt
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Season widget and clock-calendar widget; the clock-calendar provider reads a fixed clock (SystemClock). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["cn.net.ralbenor.app.widget.MinduClockCalendarWidgetProvider"])
class SeasonClockWidgetsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val ctx: Context = app
    private val mgr = AppWidgetManager.getInstance(ctx)
    private val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val sh = "Asia/Shanghai"

    /**
     * The same polling loop as the other widget tests, with 60 seconds allowed for the season
     * widget's network fetches.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun view(id: Int, viewId: Int): View = shadowOf(mgr).getViewFor(id)!!.findViewById(viewId)!!
    private fun text(id: Int, viewId: Int) = (view(id, viewId) as TextView).text.toString()
    private fun click(id: Int, viewId: Int) = view(id, viewId).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Returns the first scheduled alarm whose PendingIntent wraps an intent with the given action,
     * or null if none does.
     */
    private fun alarm(action: String) = shadowOf(am).scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.action == action }
    /**
     * A plain GET with 10-second connect and read timeouts, returning the body as text.
     */
    private fun get(url: String) = URL(url).openConnection().apply { connectTimeout = 10_000; readTimeout = 10_000 }.getInputStream().reader().readText()
    private fun shanghai(ms: Long) = Calendar.getInstance(TimeZone.getTimeZone(sh)).apply { timeInMillis = ms }
    /**
     * Gives the instant for a Shanghai wall-clock hour and second. Minutes are always 0 and the
     * month is 1-based.
     */
    private fun ms(y: Int, m: Int, d: Int, h: Int, s: Int = 0) =
        Calendar.getInstance(TimeZone.getTimeZone(sh)).apply { clear(); set(y, m - 1, d, h, 0, s) }.timeInMillis

    @Test
    fun seasonWidgetShowsSiteTermWeatherAndWellnessArmsAlarmsRefreshesAndOpensArticle() {
        val id = shadowOf(mgr).createWidget(MinduSeasonWidgetProvider::class.java, R.layout.widget_mindu_season)
        // the live pass (after both fetches) is the one that arms the alarms
        waitFor("alarms") { alarm(MinduSeasonWidgetProvider.ACTION_HOURLY_WEATHER_SYNC) != null }
        val now = System.currentTimeMillis()
        // The expected value is the current temperature rounded with roundToInt, so 18.5 must show
        // as 19.
        val temp = JSONObject(get("https://api.open-meteo.com/v1/forecast?latitude=26.0745&longitude=119.2965&current=temperature_2m"))
            .getJSONObject("current").getDouble("temperature_2m").roundToInt()
        // Takes the first solar widget card on the home page. Group 1 is the post id from the
        // link's p= parameter and group 2 is the term name. DOT_MATCHES_ALL lets the lazy match
        // span line breaks between them.
        val card = Regex("solar-widget-card\" href=\"[^\"]*[?&]p=(\\d+)\".*?solar-term-name\">([^<]+)<", RegexOption.DOT_MATCHES_ALL)
            .find(get("https://www.wellness-site.example/"))!!.groupValues
        assertEquals("时令与养生", text(id, R.id.widget_season_title_main))
        assertEquals(card[2], text(id, R.id.widget_season_term_name))
        assertEquals("$temp", text(id, R.id.widget_season_temp))
        assertEquals(LunarCalendarHelper.getGregorianDateWithWeekday(now, sh), text(id, R.id.widget_season_gregorian))
        assertEquals(LunarCalendarHelper.getLunarDateText(now, sh), text(id, R.id.widget_season_lunar))
        val page = (view(id, R.id.widget_season_flipper) as ViewFlipper).getChildAt(0)
        // The first line of the first flipper page must begin with two ideographic spaces.
        assertTrue(page.findViewById<TextView>(R.id.widget_season_line_1)!!.text.startsWith("\u3000\u3000"))

        val boundary = alarm(MinduSeasonWidgetProvider.ACTION_AMPM_BOUNDARY)!!
        val at = shanghai(boundary.triggerAtTime)
        assertEquals(AlarmManager.RTC, boundary.type)
        // The boundary alarm is RTC, so it does not wake the device. It must fall at 00:00:02 or
        // 12:00:02 Shanghai time, at most 12 hours ahead.
        assertTrue(at.get(Calendar.HOUR_OF_DAY) in setOf(0, 12) && at.get(Calendar.MINUTE) == 0 && at.get(Calendar.SECOND) == 2)
        assertTrue(boundary.triggerAtTime - now in 0..12 * 3600_000L)
        val hourly = alarm(MinduSeasonWidgetProvider.ACTION_HOURLY_WEATHER_SYNC)!!
        assertEquals(AlarmManager.RTC_WAKEUP, hourly.type)
        // now is read after the alarms were armed, so an alarm set one hour ahead lands between
        // 3500 and 3600 seconds after now.
        assertTrue(hourly.triggerAtTime - now in 3500_000L..3600_000L)

        // the weather box sends the manual refresh: a new fetch, then the toast
        val fetchedBefore = MinduRepository.loadCachedWeather(ctx).fetchedAtMillis
        click(id, R.id.widget_season_weather_box)
        waitFor("refresh toast") { ShadowToast.getTextOfLatestToast()?.startsWith("已同步 ${card[2]} 养生与实时天气 ($temp°") == true }
        // A newer fetch time shows that the tap fetched again rather than reusing the cache.
        assertTrue(MinduRepository.loadCachedWeather(ctx).fetchedAtMillis > fetchedBefore)

        click(id, R.id.widget_season_header_box)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("cn.net.ralbenor.app.ACTION_OPEN_ARTICLE", open.action)
        // The header opens the card's post, using the id from group 1 of the page match, with a
        // fixed category. Starting an activity from outside an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(card[1].toInt(), open.getIntExtra("extra_post_id", 0))
        assertEquals("民风民俗", open.getStringExtra("extra_post_category"))
        assertTrue(open.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun clockCalendarShowsLunarGanZhiDrawsMonthAndRearmsMidnightAlarm() {
        // Fixes the clock at noon on 24 November 2025, Shanghai time, before the widget exists.
        // Its first render and its midnight alarm therefore use that day.
        SystemClock.setCurrentTimeMillis(ms(2025, 11, 24, 12))
        val id = shadowOf(mgr).createWidget(MinduClockCalendarWidgetProvider::class.java, R.layout.widget_mindu_clock_calendar)
        waitFor("midnight alarm") { alarm(MinduClockCalendarWidgetProvider.ACTION_MIDNIGHT_ROLLOVER) != null }
        assertEquals("乙巳年十月初五", text(id, R.id.widget_clock_lunar_ganzhi))
        assertEquals("2025年11月24日", text(id, R.id.widget_clock_gregorian_date))
        assertEquals("星期一 Mon", text(id, R.id.widget_clock_bilingual_weekday))
        // November 2025 starts on a Saturday: the 24th is row 4, column 1 of the 540x450 grid, circled in red
        val bmp = ((view(id, R.id.widget_clock_calendar_img) as ImageView).drawable as BitmapDrawable).bitmap
        assertEquals(540 to 450, bmp.width to bmp.height)
        // rowH = (450 − 8 − 141) / 6 ≈ 50.17. The sampled pixel is at x = 10 + 1.5·520/7 − 18 ≈
        // 103.4 and y = 141 + 4.5·rowH ≈ 366.75. That is 18 px left of the centre of column 1, at
        // the centre of row 4, counting from 0.
        val rowH = (450 - 8f - 141f) / 6
        assertEquals(0xFFCC4332.toInt(), bmp.getPixel((10 + 1.5f * 520 / 7 - 18).toInt(), (141 + 4.5f * rowH).toInt()))

        val midnight = alarm(MinduClockCalendarWidgetProvider.ACTION_MIDNIGHT_ROLLOVER)!!
        assertEquals(AlarmManager.RTC, midnight.type)
        // The rollover alarm falls at two seconds past the next Shanghai midnight.
        assertEquals(ms(2025, 11, 25, 0, 2), midnight.triggerAtTime)
        // the alarm fires just after midnight: the widget shows the new day and arms the next midnight
        SystemClock.setCurrentTimeMillis(ms(2025, 11, 25, 0, 3))
        // Cancelling the alarm before sending its PendingIntent makes the fire look like a real
        // one. The shadow then lists no rollover alarm until the provider arms the next.
        am.cancel(midnight.operation!!)
        midnight.operation!!.send()
        // Waiting for the following midnight's trigger time shows that the provider re-armed from
        // the new clock, not that the old alarm was found again.
        waitFor("re-armed") { alarm(MinduClockCalendarWidgetProvider.ACTION_MIDNIGHT_ROLLOVER)?.triggerAtTime == ms(2025, 11, 26, 0, 2) }
        assertEquals("乙巳年十月初六", text(id, R.id.widget_clock_lunar_ganzhi))
    }
}
