/*
 * Renders a home-screen widget that shows the solar term, Gregorian and lunar dates, a clock, the
 * current weather and a paged wellness summary, and keeps it up to date. Every refresh path
 * (system update, pin confirmation, unlock, a tap on the bottom row, alarms, and time or boot
 * broadcasts) goes to updateSeasonWidgetsInternal. That method first draws from cache, then
 * fetches weather and wellness data in parallel and draws again. buildSeasonRemoteViews turns the
 * data into views, using wrapWellnessSummaryLines to split the summary into lines of estimated
 * width for a four-line flipper. After each live redraw two one-shot alarms are set: one at the
 * next noon or midnight and one an hour later, so each run schedules the next.
 */
package cn.net.ralbenor.app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import android.widget.Toast

import cn.net.ralbenor.app.MainActivity
import cn.net.ralbenor.app.R
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.OpenMeteoWeatherInfo
import cn.net.ralbenor.app.model.SeasonalWellnessData
import cn.net.ralbenor.app.util.AndroidCompatHelper
import cn.net.ralbenor.app.util.LunarCalendarHelper

import java.util.Calendar
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 桌面小组件提供者
 * 展示节气、公历日期、农历日期、实时气温与天气，以及当季养生摘要。
 */
class MinduSeasonWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Custom broadcast actions that onReceive handles. The refresh, AM/PM and hourly actions
         * are sent back to this same provider through PendingIntents built below.
         */
        const val ACTION_WIDGET_PINNED = "cn.net.ralbenor.app.widget.ACTION_WIDGET_PINNED"
        const val ACTION_REFRESH_SEASON = "cn.net.ralbenor.app.widget.ACTION_REFRESH_SEASON"
        const val ACTION_AMPM_BOUNDARY = "cn.net.ralbenor.app.widget.ACTION_AMPM_BOUNDARY"
        const val ACTION_HOURLY_WEATHER_SYNC = "cn.net.ralbenor.app.widget.ACTION_HOURLY_WEATHER_SYNC"
        /**
         * One hour, 3,600,000 ms. It is both the delay of the weather alarm and the freshness
         * limit that lets onReceive skip refreshing on ACTION_USER_PRESENT.
         */
        private const val WEATHER_SYNC_INTERVAL_MS = 60 * 60 * 1000L

        /**
         * Characters the line wrapper never moves to the start of a new line. If one of them would
         * overflow the line, it is appended anyway, so a line can run past the width limit by that
         * character's width.
         */
        private val CLOSING_PUNCTUATION = setOf(
            '，', '。', '、', '；', '：', '”', '’', '！', '？', '）', '》',
            ',', '.', ';', ':', '!', '?'
        )

        /**
         * 便捷工具：刷新全部桌面小组件
         */
        fun refreshAllWidgets(context: Context) {
            // Widget ids are looked up from the application context, so callers may pass any
            // context. With no placed widgets it returns before starting any work.
            val appContext = context.applicationContext
            val mgr = AppWidgetManager.getInstance(appContext)
            val ids = mgr.getAppWidgetIds(ComponentName(appContext, MinduSeasonWidgetProvider::class.java))
            if (ids.isEmpty()) return
            // This is a fire-and-forget scope that no lifecycle owns and nothing cancels. Unlike
            // the receiver paths, there is no goAsync here to keep a broadcast alive.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                updateSeasonWidgetsInternal(appContext, mgr, ids, showToastOnDone = false)
            }
        }

        /**
         * Runs off the main thread in two passes: cached data first, then fetched data. Both
         * passes build views from each widget's own options, so font sizing follows each widget's
         * width. Alarms are rescheduled only after the second pass. If the weather fetch throws,
         * coroutineScope cancels the wellness fetch and rethrows, so the live pass and the alarm
         * chain are skipped for that run.
         */
        internal suspend fun updateSeasonWidgetsInternal(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray,
            showToastOnDone: Boolean
        ) {
            // The loaded wellness data serves twice: for the first render and as the fallback when
            // the wellness fetch returns a failed Result.
            val fallbackWellness = MinduRepository.loadInitialSeasonalWellness(context)
            val cachedWeather = MinduRepository.loadCachedWeather(context)

            // 先用缓存数据渲染，避免等待网络期间出现空白
            for (appWidgetId in appWidgetIds) {
                // A missing or failing options lookup yields null, which makes
                // buildSeasonRemoteViews keep the layout's default font size. Each update is
                // wrapped so that one failing widget id does not stop the others.
                val options = runCatching { appWidgetManager.getAppWidgetOptions(appWidgetId) }.getOrNull()
                val fallbackViews = buildSeasonRemoteViews(context, fallbackWellness, cachedWeather, options)
                runCatching { appWidgetManager.updateAppWidget(appWidgetId, fallbackViews) }
            }

            // 并行拉取天气与养生数据；养生数据失败时沿用缓存
            val (weatherRes, wellnessRes) = coroutineScope {
                // The weather result is used as returned, with no fallback, while the wellness
                // fetch is unwrapped from a Result with getOrElse. Both calls start before either
                // await, so they overlap.
                val weatherJob = async { MinduRepository.fetchOpenMeteoWeather(context) }
                val wellnessJob = async {
                    MinduRepository.fetchSeasonalWellness(context).getOrElse { fallbackWellness }
                }
                weatherJob.await() to wellnessJob.await()
            }

            // 用最新数据重新渲染
            for (appWidgetId in appWidgetIds) {
                val options = runCatching { appWidgetManager.getAppWidgetOptions(appWidgetId) }.getOrNull()
                val liveViews = buildSeasonRemoteViews(context, wellnessRes, weatherRes, options)
                runCatching { appWidgetManager.updateAppWidget(appWidgetId, liveViews) }
            }

            // The fetched time zone decides when the next AM/PM boundary falls, matching the zone
            // the clock is drawn in.
            scheduleNextAmPmBoundary(context, weatherRes.timeZoneId)
            scheduleNextHourlyWeatherSync(context)

            if (showToastOnDone) {
                // This function runs on an IO thread, so the toast is posted to the main looper to
                // be shown.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        context,
                        "已同步 ${wellnessRes.solarTerm} 养生与实时天气 (${weatherRes.temperatureCelsius}° ${weatherRes.conditionText})",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        /**
         * Sets a single alarm just after the next noon or midnight in the given zone. Its
         * broadcast causes a full rebuild, which rewrites the literal AM/PM text in the clock
         * format. Any exception is swallowed, which leaves no alarm but does not abort the caller.
         */
        private fun scheduleNextAmPmBoundary(context: Context, timeZoneId: String) {
            runCatching {
                // This return sits inside an inline lambda, so it exits scheduleNextAmPmBoundary
                // itself when no AlarmManager is available.
                val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                val timeZone = TimeZone.getTimeZone(timeZoneId.ifBlank { "Asia/Shanghai" })
                val now = System.currentTimeMillis()
                val calendar = Calendar.getInstance(timeZone).apply {
                    timeInMillis = now
                    val hour24 = get(Calendar.HOUR_OF_DAY)
                    // Example: at 09:30 the target is today at 12:00:02; at 15:10 it is tomorrow
                    // at 00:00:02. The two extra seconds place the trigger past the boundary, so
                    // the hour read during the rebuild is already on the new side.
                    if (hour24 < 12) {
                        set(Calendar.HOUR_OF_DAY, 12)
                    } else {
                        add(Calendar.DAY_OF_YEAR, 1)
                        set(Calendar.HOUR_OF_DAY, 0)
                    }
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 2)
                    set(Calendar.MILLISECOND, 0)
                }
                val intent = Intent(context, MinduSeasonWidgetProvider::class.java).apply {
                    action = ACTION_AMPM_BOUNDARY
                }
                // Fixed request code plus the same intent, so each reschedule updates the same
                // PendingIntent, and setWindow replaces the earlier alarm instead of adding
                // another one.
                val pi = PendingIntent.getBroadcast(
                    context,
                    6398,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // RTC does not wake the device, so a boundary passed while it sleeps is delivered
                // when it next wakes. The 15-second window lets the system batch the alarm.
                am.setWindow(
                    AlarmManager.RTC,
                    calendar.timeInMillis,
                    15_000L,
                    pi
                )
            }
        }

        /**
         * Sets a one-shot weather refresh an hour from now. Since every successful live pass calls
         * this again, the refreshes form a chain rather than a repeating alarm.
         */
        private fun scheduleNextHourlyWeatherSync(context: Context) {
            runCatching {
                val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                val triggerAt = System.currentTimeMillis() + WEATHER_SYNC_INTERVAL_MS
                val intent = Intent(context, MinduSeasonWidgetProvider::class.java).apply {
                    action = ACTION_HOURLY_WEATHER_SYNC
                }
                val pi = PendingIntent.getBroadcast(
                    context,
                    6397,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Unlike the boundary alarm, this one uses RTC_WAKEUP and may wake the device,
                // with a 60-second delivery window. It uses its own fixed request code, so each
                // call replaces the previous pending sync.
                am.setWindow(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    60_000L,
                    pi
                )
            }
        }

        /**
         * Greedy wrapper driven by estimated glyph widths in em, with no measured text. Each
         * character adds its width to the running total, and a line is closed before a character
         * that would push the total past maxEmPerLine. At 23 em a line fits 23 CJK characters, or
         * 21 after the two-em indent on the first line.
         */
        private fun wrapWellnessSummaryLines(indentedText: String, maxEmPerLine: Float = 23f): List<String> {
            val lines = mutableListOf<String>()
            var currentLine = StringBuilder()
            var currentWidth = 0f

            var index = 0
            while (index < indentedText.length) {
                val ch = indentedText[index]
                // A newline closes the current line, but runs of newlines yield no empty lines
                // because an empty builder is never added. The caller collapses whitespace first,
                // so from that path no newline arrives.
                if (ch == '\n') {
                    if (currentLine.isNotEmpty()) {
                        lines.add(currentLine.toString())
                        currentLine.clear()
                        currentWidth = 0f
                    }
                    index++
                    continue
                }

                // Example: "AB" costs 1.1 em, a curly quote costs 0.65, and any other non-ASCII
                // character, CJK included, costs 1.0.
                val charWidth = when {
                    ch in listOf('“', '”', '‘', '’', '·') -> 0.65f
                    ch.code < 128 -> 0.55f
                    else -> 1.0f
                }

                // 超宽时换行，但收尾标点留在当前行末，避免出现在下一行行首
                if (currentWidth + charWidth > maxEmPerLine && ch !in CLOSING_PUNCTUATION) {
                    // currentWidth starts at 0 and no single character is wider than 1.0, so this
                    // branch never fires on an empty line and never emits a blank line.
                    lines.add(currentLine.toString())
                    currentLine.clear()
                    currentWidth = 0f
                }

                currentLine.append(ch)
                currentWidth += charWidth
                index++
            }

            if (currentLine.isNotEmpty()) {
                lines.add(currentLine.toString())
            }

            // Only empty input reaches this fallback, and it returns a one-element list holding
            // that empty string.
            return lines.ifEmpty { listOf(indentedText) }
        }

        /**
         * Builds the full widget view tree from data alone, with no I/O apart from what
         * LunarCalendarHelper does. Both update passes and the options-changed handler call it, so
         * every view and click binding is set here again on each render.
         */
        private fun buildSeasonRemoteViews(
            context: Context,
            wellness: SeasonalWellnessData,
            weather: OpenMeteoWeatherInfo,
            options: Bundle? = null
        ): RemoteViews {
            // Both dates are taken from the weather data's epochMillis, not the current time, in
            // the weather's zone or Asia/Shanghai if that zone is blank.
            val remoteViews = RemoteViews(context.packageName, R.layout.widget_mindu_season)

            // 时区：使用天气数据所带的时区，为空时回退到 Asia/Shanghai
            val timeZoneId = weather.timeZoneId.ifBlank { "Asia/Shanghai" }
            val gregorianDate = LunarCalendarHelper.getGregorianDateWithWeekday(weather.epochMillis, timeZoneId)
            val lunarDate = LunarCalendarHelper.getLunarDateText(weather.epochMillis, timeZoneId)

            // Removes nbsp entities, whether escaped as "&amp;nbsp" or plain, with or without the
            // trailing semicolon. It then collapses every whitespace run to one space. The result,
            // without the indent, is also passed to the article screen as the excerpt.
            val rawSummary = wellness.summaryText
                .replace(Regex("&amp;nbsp;?", RegexOption.IGNORE_CASE), "")
                .replace(Regex("&nbsp;?", RegexOption.IGNORE_CASE), "")
                .replace(Regex("\\s+"), " ")
                .trim()

            // 首行缩进两个全角空格
            val indentedSummary = "\u3000\u3000$rawSummary"

            // 1. 顶部标题与节气名
            remoteViews.setTextViewText(
                R.id.widget_season_title_main,
                wellness.widgetTitle.ifBlank { "时令与养生" }
            )
            remoteViews.setTextViewText(R.id.widget_season_term_name, wellness.solarTerm)

            // 2. 公历、农历与天气信息
            remoteViews.setTextViewText(R.id.widget_season_gregorian, gregorianDate)
            remoteViews.setTextViewText(R.id.widget_season_lunar, lunarDate)
            // The temperature is written as its plain toString form; the degree sign here comes
            // only from the layout, if the layout adds one.
            remoteViews.setTextViewText(R.id.widget_season_temp, weather.temperatureCelsius.toString())
            remoteViews.setTextViewText(R.id.widget_season_cond, weather.conditionText)

            // 时钟由 TextClock 自行按分钟走动
            // 上下午标记按当前小时写入格式中 (如：5:34 PM)，并由上下午分界闹钟触发重建来切换
            val sysTimeZone = TimeZone.getTimeZone(timeZoneId)
            // The hour is read when the views are built, and the AM/PM text stays fixed until the
            // next rebuild. Example: at 17:34 the format becomes "h:mm 'PM'" and shows "5:34 PM",
            // with the quotes keeping PM literal.
            val currentHour24 = Calendar.getInstance(sysTimeZone).get(Calendar.HOUR_OF_DAY)
            val clockText = if (currentHour24 < 12) "AM" else "PM"
            // 12/24 小时制都使用同一格式
            val clockFormat = "h:mm '$clockText'"
            // These calls set TextClock properties by method name through RemoteViews. Giving the
            // 12-hour and 24-hour formats the same value makes the device's 24-hour setting
            // irrelevant.
            remoteViews.setString(R.id.widget_season_clock, "setTimeZone", timeZoneId)
            remoteViews.setCharSequence(R.id.widget_season_clock, "setFormat12Hour", clockFormat)
            remoteViews.setCharSequence(R.id.widget_season_clock, "setFormat24Hour", clockFormat)

            // 3. 摘要换行排版
            // 估算字宽：汉字 1.0em；英文半角字符 0.55em；弯引号/中点 0.65em。
            val minWidthDp = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0

            // 动态字号：仅在 140..330dp 宽度内按宽度计算并限制在 11.5..15.8sp，其余宽度沿用布局默认字号
            val dynamicFontSp = if (minWidthDp in 140..330) {
                // Examples: a min width of 200 dp gives (200−30)/23.8 ≈ 7.1, clamped up to 11.5
                // sp; 330 dp gives 300/23.8 ≈ 12.6 sp. Any width below about 304 dp inside the
                // range lands on 11.5.
                val scale = (minWidthDp - 30f) / 23.8f
                scale.coerceIn(11.5f, 15.8f)
            } else null

            // The wrap width is fixed at 23 em whatever the widget size or the dynamic font size.
            val wrappedLines = wrapWellnessSummaryLines(indentedSummary, 23.0f)
            // A trailing blank entry separates the end of the summary from its restart when the
            // pages loop.
            val perfectLoopList = wrappedLines + listOf("")
            val totalLines = perfectLoopList.size

            // 4. 四行一页的循环滚动，每页从下一行开始
            remoteViews.removeAllViews(R.id.widget_season_flipper)
            // One page per entry, each showing four consecutive entries taken modulo the list
            // size. Example: 3 lines plus the blank gives 4 pages, and page 1 shows L2, L3, blank,
            // L1. With fewer than four entries, lines repeat within a page.
            for (panelIdx in 0 until totalLines) {
                val pagedRv = RemoteViews(context.packageName, R.layout.widget_mindu_season_scroll_item)
                pagedRv.setTextViewText(R.id.widget_season_line_1, perfectLoopList[(panelIdx + 0) % totalLines])
                pagedRv.setTextViewText(R.id.widget_season_line_2, perfectLoopList[(panelIdx + 1) % totalLines])
                pagedRv.setTextViewText(R.id.widget_season_line_3, perfectLoopList[(panelIdx + 2) % totalLines])
                pagedRv.setTextViewText(R.id.widget_season_line_4, perfectLoopList[(panelIdx + 3) % totalLines])
                
                // When the width is outside 140..330 dp or unknown, no size is set and the item
                // layout's own text size applies.
                if (dynamicFontSp != null) {
                    pagedRv.setTextViewTextSize(R.id.widget_season_line_1, android.util.TypedValue.COMPLEX_UNIT_SP, dynamicFontSp)
                    pagedRv.setTextViewTextSize(R.id.widget_season_line_2, android.util.TypedValue.COMPLEX_UNIT_SP, dynamicFontSp)
                    pagedRv.setTextViewTextSize(R.id.widget_season_line_3, android.util.TypedValue.COMPLEX_UNIT_SP, dynamicFontSp)
                    pagedRv.setTextViewTextSize(R.id.widget_season_line_4, android.util.TypedValue.COMPLEX_UNIT_SP, dynamicFontSp)
                }

                // removeAllViews above makes the flipper's children exactly these pages each time
                // the views are applied.
                remoteViews.addView(R.id.widget_season_flipper, pagedRv)
            }

            // 5. 配图与点击（立冬展示专属枝条图，其他节气展示柿子枝）
            val isLidongPhase = wellness.solarTerm == "立冬"
            // Only an exact match of the solar term with "立冬" selects the alternate image; every
            // other value, blank included, gets the persimmon branch.
            val branchResId = if (isLidongPhase) {
                R.drawable.widget_branch_lidong
            } else {
                R.drawable.widget_branch_persimmon
            }
            remoteViews.setImageViewResource(R.id.widget_season_branch_img, branchResId)
            remoteViews.setImageViewResource(R.id.widget_season_family_img, R.drawable.widget_family_warmth)

            // NEW_TASK is set because the launch comes from outside an activity. CLEAR_TOP brings
            // an existing MainActivity forward, removing the activities above it.
            val openPostIntent = Intent(context, MainActivity::class.java).apply {
                action = "cn.net.ralbenor.app.ACTION_OPEN_ARTICLE"
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("extra_post_id", wellness.targetPostId)
                putExtra("extra_post_title", wellness.linkedArticle.title)
                putExtra("extra_post_excerpt", rawSummary)
                putExtra("extra_post_thumb", wellness.linkedArticle.thumbnailUrl)
                putExtra("extra_post_category", "民风民俗")
                putExtra("extra_post_link", wellness.targetUrl)
            }
            // 请求码由文章 id 派生，落在 6300..7199 区间
            val openPostRequestCode = (kotlin.math.abs(wellness.targetPostId) % 900) + 6300
            // Example: post id 12345 gives 12345 % 900 = 645, so the request code is 6945. Ids
            // that differ by a multiple of 900 share a code.
            val openPostPendingIntent = AndroidCompatHelper.activityPendingIntent(
                context,
                openPostRequestCode,
                openPostIntent
            )

            // 6. 点击区域绑定
            // 点击卡面主体区域：打开当季关联文章
            remoteViews.setOnClickPendingIntent(R.id.widget_season_header_box, openPostPendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.widget_season_hero_row, openPostPendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.widget_season_summary_box, openPostPendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.widget_season_flipper, openPostPendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.widget_season_branch_img, openPostPendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.widget_season_family_img, openPostPendingIntent)

            // 点击底部天气与时钟区域：手动刷新
            val refreshIntent = Intent(context, MinduSeasonWidgetProvider::class.java).apply {
                action = ACTION_REFRESH_SEASON
            }
            // The refresh broadcast is identical for every widget, so all instances share one
            // PendingIntent.
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context,
                6399,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The clock and weather areas send the manual refresh action, which is the only path
            // that shows the completion toast.
            remoteViews.setOnClickPendingIntent(R.id.widget_season_bottom_row, refreshPendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.widget_season_weather_box, refreshPendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.widget_season_clock, refreshPendingIntent)

            return remoteViews
        }
    }

    /**
     * goAsync keeps the broadcast alive while the coroutine runs. The finally block finishes it
     * even if the update throws, and runCatching absorbs an error from a second or late finish.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                updateSeasonWidgetsInternal(
                    context.applicationContext,
                    appWidgetManager,
                    appWidgetIds,
                    showToastOnDone = false
                )
            } finally {
                runCatching { pendingResult.finish() }
            }
        }
    }

    /**
     * Called when a widget is resized. It redraws that widget synchronously from cached data only,
     * with no network fetch, so the new min width takes effect at once. It does not reschedule
     * alarms.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val appContext = context.applicationContext
        val fallbackWellness = MinduRepository.loadInitialSeasonalWellness(appContext)
        val cachedWeather = MinduRepository.loadCachedWeather(appContext)
        val liveViews = buildSeasonRemoteViews(appContext, fallbackWellness, cachedWeather, newOptions)
        runCatching { appWidgetManager.updateAppWidget(appWidgetId, liveViews) }
    }

    /**
     * 接收系统广播事件与点击触发事件
     */
    override fun onReceive(context: Context, intent: Intent) {
        // The base class first routes standard widget broadcasts, such as update and
        // options-changed, to the callbacks above. The when below then handles the custom and
        // system actions.
        super.onReceive(context, intent)
        val appContext = context.applicationContext
        // Broadcasts without an action are ignored.
        val action = intent.action ?: return

        when (action) {
            // Records the pin, confirms it with a toast, then refreshes every placed widget in the
            // same goAsync pattern as onUpdate.
            ACTION_WIDGET_PINNED -> {
                MinduRepository.recordWidgetPinSuccess(appContext)
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        appContext,
                        "已成功添加“时令与养生”小组件到桌面",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                val pendingResult = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val mgr = AppWidgetManager.getInstance(appContext)
                        val ids = mgr.getAppWidgetIds(ComponentName(appContext, MinduSeasonWidgetProvider::class.java))
                        if (ids.isNotEmpty()) {
                            updateSeasonWidgetsInternal(appContext, mgr, ids, showToastOnDone = false)
                        }
                    } finally {
                        runCatching { pendingResult.finish() }
                    }
                }
            }
            Intent.ACTION_USER_PRESENT -> {
                val cachedWeather = MinduRepository.loadCachedWeather(appContext)
                val lastFetchedAt = cachedWeather.fetchedAtMillis
                // Skips the refresh when the cached weather is less than an hour old. Example:
                // fetched 40 minutes ago, it returns early. A fetchedAtMillis of 0 counts as never
                // fetched and always refreshes.
                if (lastFetchedAt > 0L && System.currentTimeMillis() - lastFetchedAt < WEATHER_SYNC_INTERVAL_MS) {
                    return
                }

                val pendingResult = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val mgr = AppWidgetManager.getInstance(appContext)
                        val ids = mgr.getAppWidgetIds(ComponentName(appContext, MinduSeasonWidgetProvider::class.java))
                        if (ids.isNotEmpty()) {
                            updateSeasonWidgetsInternal(appContext, mgr, ids, showToastOnDone = false)
                        }
                    } finally {
                        runCatching { pendingResult.finish() }
                    }
                }
            }
            ACTION_REFRESH_SEASON,
            ACTION_AMPM_BOUNDARY,
            ACTION_HOURLY_WEATHER_SYNC,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Every action in this group performs the same full refresh. Only a tap on the
                // refresh area asks for the completion toast.
                val isManualRefresh = action == ACTION_REFRESH_SEASON
                val pendingResult = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val mgr = AppWidgetManager.getInstance(appContext)
                        val ids = mgr.getAppWidgetIds(ComponentName(appContext, MinduSeasonWidgetProvider::class.java))
                        if (ids.isNotEmpty()) {
                            updateSeasonWidgetsInternal(appContext, mgr, ids, showToastOnDone = isManualRefresh)
                        }
                    } finally {
                        runCatching { pendingResult.finish() }
                    }
                }
            }
        }
    }
}
