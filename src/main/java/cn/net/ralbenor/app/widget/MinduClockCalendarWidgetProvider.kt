/*
 * Renders a home-screen widget that shows an analog clock, the Gregorian date, a ganzhi lunar
 * date, a bilingual weekday, and a bitmap month calendar marked with solar terms. Most refresh
 * paths lead to updateClockCalendarWidgetsInternal: system updates, pin confirmation, date and
 * time broadcasts, the app's own refresh action and a self-scheduled midnight alarm. It builds one
 * RemoteViews per widget id and then re-arms the midnight alarm, while a resize redraws a single
 * instance directly. The time zone comes from the cached weather record and falls back to
 * Asia/Shanghai, so the text, grid and analog clock follow one zone. The logo bitmap and Kaiti
 * typeface live in volatile companion fields shared by every call in the process.
 */
package cn.net.ralbenor.app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import cn.net.ralbenor.app.MainActivity
import cn.net.ralbenor.app.R
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.util.AndroidCompatHelper
import cn.net.ralbenor.app.util.LunarCalendarHelper
import cn.net.ralbenor.app.util.SolarTermCalculator

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MinduClockCalendarWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Explicit refresh broadcast; unlike the other triggers handled in onReceive, it also
         * shows a completion toast.
         */
        const val ACTION_REFRESH_CLOCK_CALENDAR = "cn.net.ralbenor.app.widget.ACTION_REFRESH_CLOCK_CALENDAR"
        /**
         * Action of the alarm armed by scheduleNextMidnightRollover. Receiving it redraws all
         * widgets, and that redraw arms the following midnight.
         */
        const val ACTION_MIDNIGHT_ROLLOVER = "cn.net.ralbenor.app.widget.ACTION_CLOCK_CALENDAR_MIDNIGHT"
        /**
         * Received once a pin request completes. It records the success, shows a toast and redraws
         * every instance.
         */
        const val ACTION_WIDGET_PINNED = "cn.net.ralbenor.app.widget.ACTION_WIDGET_PINNED"

        /**
         * Reused until the bitmap is recycled. Volatile makes a write from one thread visible to
         * others, and a race can at most decode twice, keeping the last write.
         */
        @Volatile
        private var cachedLogoBitmap: Bitmap? = null

        /**
         * Once set it is never cleared. If loading fails, the bold serif fallback is stored
         * instead, so later calls do not retry.
         */
        @Volatile
        private var cachedKaitiTypeface: Typeface? = null

        /**
         * Redraws every placed instance on Dispatchers.IO without a toast. With no instances it
         * returns before starting a coroutine.
         */
        fun refreshAllWidgets(context: Context) {
            val appContext = context.applicationContext
            val manager = AppWidgetManager.getInstance(appContext)
            val componentName = ComponentName(appContext, MinduClockCalendarWidgetProvider::class.java)
            val ids = manager.getAppWidgetIds(componentName)
            if (ids.isEmpty()) return
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                updateClockCalendarWidgetsInternal(appContext, manager, ids, false)
            }
        }

        /**
         * Every caller runs this on a background thread. The weather cache is read here for the
         * alarm zone and again per widget inside buildClockCalendarRemoteViews.
         */
        internal fun updateClockCalendarWidgetsInternal(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray,
            showToastOnDone: Boolean
        ) {
            val cachedWeather = MinduRepository.loadCachedWeather(context)
            val tzId = cachedWeather.timeZoneId.ifBlank { "Asia/Shanghai" }
            for (wId in appWidgetIds) {
                // A failed options lookup gives null, which makes the panel use its default
                // 450-pixel height. A failed update of one id is swallowed, so the remaining ids
                // are still drawn.
                val options = runCatching { appWidgetManager.getAppWidgetOptions(wId) }.getOrNull()
                val views = buildClockCalendarRemoteViews(context, options)
                runCatching { appWidgetManager.updateAppWidget(wId, views) }
            }
            // Re-armed after each batch refresh, so the latest refresh decides the next midnight
            // alarm.
            scheduleNextMidnightRollover(context, tzId)
            if (showToastOnDone) {
                val millis = System.currentTimeMillis()
                val ganZhiLunar = LunarCalendarHelper.getGanZhiLunarDateText(millis, tzId)
                // This runs on an IO thread, so the toast is posted to the main looper.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, "已同步当前日期与农历（$ganZhiLunar）", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /** 安排一次次日零点后的刷新闹钟，使日期与干支在跨日后更新。 */
        private fun scheduleNextMidnightRollover(context: Context, timeZoneId: String) {
            // Any failure, including a missing AlarmManager, is swallowed so that scheduling never
            // breaks a refresh.
            runCatching {
                val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return@runCatching
                val tz = TimeZone.getTimeZone(timeZoneId.ifBlank { "Asia/Shanghai" })
                val cal = Calendar.getInstance(tz)
                cal.timeInMillis = System.currentTimeMillis()
                // The target is 00:00:02 of the next day in the given zone. For example, at
                // 23:59:58 on day N it is 00:00:02 on day N+1, just past the boundary, so the new
                // date is already current.
                cal.add(Calendar.DAY_OF_YEAR, 1)
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 2)
                cal.set(Calendar.MILLISECOND, 0)
                val intent = Intent(context, MinduClockCalendarWidgetProvider::class.java).apply {
                    action = ACTION_MIDNIGHT_ROLLOVER
                }
                // A fixed request code with the same intent means each call replaces the earlier
                // alarm, because AlarmManager drops an alarm with an equal PendingIntent.
                val pi = PendingIntent.getBroadcast(
                    context,
                    6598,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // RTC does not wake the device, so during sleep delivery waits for the next wake.
                // The window lets it fire anywhere in the 15 seconds after the target.
                am.setWindow(
                    AlarmManager.RTC,
                    cal.timeInMillis,
                    15_000L,
                    pi
                )
            }
        }

        /**
         * A null decode is stored as well, which leaves the cache empty so the next call decodes
         * again.
         */
        private fun getLogoBitmap(context: Context): Bitmap? {
            val cached = cachedLogoBitmap
            if (cached != null && !cached.isRecycled) return cached
            val decoded = runCatching {
                android.graphics.BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.mindu_header_logo
                )
            }.getOrNull()
            cachedLogoBitmap = decoded
            return decoded
        }

        /**
         * If ResourcesCompat.getFont throws or returns null, bold serif is used and cached in its
         * place.
         */
        private fun getKaitiTypeface(context: Context): Typeface {
            val cached = cachedKaitiTypeface
            if (cached != null) return cached
            val loaded = runCatching {
                ResourcesCompat.getFont(context, R.font.mindu_kaiti)
            }.getOrNull() ?: Typeface.create(Typeface.SERIF, Typeface.BOLD)
            cachedKaitiTypeface = loaded
            return loaded
        }

        /**
         * Builds one instance's views: zone-aware text fields, a calendar bitmap sized from
         * options, and click targets. A null options bundle is treated as a 0 dp size.
         */
        private fun buildClockCalendarRemoteViews(context: Context, options: Bundle? = null): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_mindu_clock_calendar)
            
            val cachedWeather = MinduRepository.loadCachedWeather(context)
            val tzId = cachedWeather.timeZoneId.ifBlank { "Asia/Shanghai" }
            val tz = TimeZone.getTimeZone(tzId)
            val nowMillis = System.currentTimeMillis()
            val nowCal = Calendar.getInstance(tz, Locale.CHINA).apply {
                timeInMillis = nowMillis
            }

            // Android 12 及以上为模拟时钟设置指定时区
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching {
                    // AnalogClock accepts setTimeZone through RemoteViews only from Android 12.
                    // Below that the clock shows device time while the text follows tzId. The call
                    // is wrapped so a rejected method does not abort the build.
                    views.setString(R.id.widget_clock_analog, "setTimeZone", tzId)
                }
            }

            // 1. 按指定时区生成干支农历、公历日期与中英文星期
            val ganZhiLunarText = LunarCalendarHelper.getGanZhiLunarDateText(nowMillis, tzId)
            val gregorianDateStr = LunarCalendarHelper.getGregorianDateOnly(nowMillis, tzId)
            val bilingualWeekdayStr = LunarCalendarHelper.getBilingualWeekday(nowMillis, tzId)

            views.setTextViewText(R.id.widget_clock_lunar_ganzhi, ganZhiLunarText)
            views.setTextViewText(R.id.widget_clock_gregorian_date, gregorianDateStr)
            views.setTextViewText(R.id.widget_clock_bilingual_weekday, bilingualWeekdayStr)

            // 读取当前小部件尺寸 (dp)
            val minW = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
            // A missing size reads as 0, which fails the renderer's >80 and >60 dp test and
            // selects the fixed 450-pixel height.
            val minH = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0

            // 2. 绘制带有节气标签的右侧月历面板
            val rightBmp = renderRightCalendarPanelBitmap(context, nowCal, tzId, minW, minH)
            views.setImageViewBitmap(R.id.widget_clock_calendar_img, rightBmp)

            // 3. 绑定跳转与 PendingIntent
            val wellness = MinduRepository.loadInitialSeasonalWellness(context)
            // The summary becomes the excerpt extra after cleaning. Both &amp;nbsp; and &nbsp are
            // removed, in any case and with or without the semicolon, then whitespace runs
            // collapse, so 'A&nbsp;B   C ' becomes 'AB C'.
            // 去除 &nbsp 并将连续空白合并为单个空格
            val cleaned = wellness.summaryText.replace(Regex("&amp;nbsp;?", RegexOption.IGNORE_CASE), "")
                .replace(Regex("&nbsp;?", RegexOption.IGNORE_CASE), "")
                .replace(Regex("\\s+"), " ")
                .trim()

            // Opens the linked seasonal article in MainActivity; the category extra is always the
            // same fixed label.
            val targetIntent = Intent(context, MainActivity::class.java).apply {
                action = "cn.net.ralbenor.app.ACTION_OPEN_ARTICLE"
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("extra_post_id", wellness.targetPostId)
                putExtra("extra_post_title", wellness.linkedArticle.title)
                putExtra("extra_post_excerpt", cleaned)
                putExtra("extra_post_thumb", wellness.linkedArticle.thumbnailUrl)
                putExtra("extra_post_category", "民风民俗")
                putExtra("extra_post_link", wellness.targetUrl)
            }
            // The request code is 6500 plus the post id modulo 900. For example, id 12345 gives
            // 6500 + 645 = 7145, so articles whose ids differ modulo 900 get separate
            // PendingIntents.
            val targetPendingIntent = AndroidCompatHelper.activityPendingIntent(
                context,
                (6500 + (kotlin.math.abs(wellness.targetPostId) % 900)),
                targetIntent
            )

            val openHomeIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val openHomePi = AndroidCompatHelper.activityPendingIntent(context, 6501, openHomeIntent)

            // The calendar area opens the article, while the footer and left column share the home
            // intent.
            views.setOnClickPendingIntent(R.id.widget_clock_hit_calendar, targetPendingIntent)
            views.setOnClickPendingIntent(R.id.widget_clock_hit_footer, openHomePi)
            views.setOnClickPendingIntent(R.id.widget_clock_left_col, openHomePi)

            return views
        }

        /** 渲染右侧月历与时令节气。 */
        private fun renderRightCalendarPanelBitmap(
            context: Context,
            cal: Calendar,
            timeZoneId: String,
            minWidgetWidthDp: Int,
            minWidgetHeightDp: Int
        ): Bitmap {
            // Width is fixed at 540 pixels; only the height adapts to the widget size.
            val width = 540
            val height: Int
            // Height follows the right column's aspect ratio when the size is usable. For 250 x
            // 180 dp: pixelW is 127.5, pixelH is (180 - 16) * 0.81 = 132.84, the ratio is 1.042
            // and the height is 562, clamped to 360..1100.
            if (minWidgetWidthDp > 80 && minWidgetHeightDp > 60) {
                // 按小部件右栏的宽高比推算位图高度
                val pixelW = (minWidgetWidthDp * 0.51f).coerceAtLeast(80f)
                val pixelH = (minWidgetHeightDp - 16f).coerceAtLeast(56f) * 0.81f
                val ratio = pixelH / pixelW
                height = (width * ratio).toInt().coerceIn(360, 1100)
            } else {
                height = 450
            }

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH) + 1
            val todayDay = cal.get(Calendar.DAY_OF_MONTH)

            // Drawn as the large header label. An empty result draws nothing and passes the glyph
            // check below.
            val todayTerm = SolarTermCalculator.getCurrentSolarTermPeriod(cal)
            val engMonth = LunarCalendarHelper.getEnglishMonthName(month)

            val calCopy = cal.clone() as Calendar
            calCopy.set(Calendar.DAY_OF_MONTH, 1)
            // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 puts Sunday in column 0, matching the
            // order of weekLabels.
            val dayOfWeek = calCopy.get(Calendar.DAY_OF_WEEK) - 1
            val firstCellIndex = dayOfWeek.coerceIn(0, 6)
            val daysInMonth = calCopy.getActualMaximum(Calendar.DAY_OF_MONTH)
            // Rows are the ceiling of (leading blanks + days) / 7. A 31-day month starting
            // Saturday needs (6 + 31 + 6) / 7 = 6 rows; a 28-day month starting Sunday needs 4.
            // These are the extremes, so the clamp never changes the value.
            val rowCount = (((firstCellIndex + daysInMonth) + 6) / 7).coerceIn(4, 6)

            // ==========================================
            // 面板网格布局参数
            // ==========================================
            val leftPadding = 10f
            val rightPadding = width - 10f
            val contentW = rightPadding - leftPadding

            val headerTop = 4f
            // At the default 450-pixel height the header ends at 92.25, the weekday band spans
            // 94.25 to 137, and the grid runs from 141 to 442.
            val headerBottom = (height * 0.205f).coerceIn(72f, 136f)
            val weekdayTop = headerBottom + 2f
            val weekdayBottom = weekdayTop + (height * 0.095f).coerceIn(34f, 58f)

            val gridTop = weekdayBottom + 4f
            val gridBottom = height - 8f

            val kaiti = getKaitiTypeface(context)

            // ==========================================
            // 绘制上部：节气标签
            // ==========================================
            val bigTermPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                color = 0xFFCA3A2B.toInt()
                typeface = Typeface.create(kaiti, Typeface.BOLD)
                // The size is 78% of the header height, clamped to 54..84; at 450 pixels that is
                // about 68.8.
                textSize = ((headerBottom - headerTop) * 0.78f).coerceIn(54f, 84f)
                textAlign = Paint.Align.LEFT
                isFakeBoldText = true
            }
            // 若楷体字库不支持该汉字，降级到系统衬线字体兜底
            val kaitiHasAllGlyphs = (0 until todayTerm.length).all { bigTermPaint.hasGlyph(todayTerm[it].toString()) }
            if (!kaitiHasAllGlyphs) {
                bigTermPaint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
            }
            val termFm = bigTermPaint.fontMetrics
            val headerCenterY = (headerTop + headerBottom) * 0.52f
            // Subtracting half of ascent plus descent centers the glyphs on headerCenterY, which
            // sits slightly below the header midpoint.
            val termBaseline = headerCenterY - (termFm.ascent + termFm.descent) / 2f
            canvas.drawText(todayTerm, leftPadding + 2f, termBaseline, bigTermPaint)

            // 绘制右侧英文月份
            val engPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                color = 0xFF3E7AAA.toInt()
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                textSize = ((headerBottom - headerTop) * 0.44f).coerceIn(32f, 46f)
                textAlign = Paint.Align.RIGHT
            }
            val maxEngWidth = contentW * 0.58f
            // Scales the month name down proportionally when it is wider than 58% of the 520-pixel
            // content width (301.6 pixels).
            if (engPaint.measureText(engMonth) > maxEngWidth) {
                engPaint.textSize = engPaint.textSize * (maxEngWidth / engPaint.measureText(engMonth))
            }
            val engBaseline = headerBottom - 6f
            canvas.drawText(engMonth, rightPadding - 2f, engBaseline, engPaint)

            // ==========================================
            // 绘制星期表头 (日一二三四五六)
            // ==========================================
            val cols = 7
            val colW = contentW / cols.toFloat()
            val weekLabels = arrayOf("日", "一", "二", "三", "四", "五", "六")
            val weekendColor = 0xFF7D8996.toInt()

            val weekdayPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                textSize = ((weekdayBottom - weekdayTop) * 0.58f).coerceIn(21f, 29f)
                textAlign = Paint.Align.CENTER
                isFakeBoldText = true
            }
            val wdFm = weekdayPaint.fontMetrics
            val wdCenterY = (weekdayTop + weekdayBottom) / 2f
            val wdBaseline = wdCenterY - (wdFm.ascent + wdFm.descent) / 2f

            for (c in 0 until cols) {
                // Columns 0 and 6 are Sunday and Saturday and use the muted weekend color.
                weekdayPaint.color = if (c == 0 || c == 6) weekendColor else 0xFF121820.toInt()
                val cx = leftPadding + (c + 0.5f) * colW
                canvas.drawText(weekLabels[c], cx, wdBaseline, weekdayPaint)
            }

            // ==========================================
            // 绘制日历表格线 (保证四面边框清晰)
            // ==========================================
            val rowH = (gridBottom - gridTop).coerceAtLeast(120f) / rowCount.toFloat()

            val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFA7BBD0.toInt()
                strokeWidth = 1.6f
                style = Paint.Style.STROKE
            }

            // 绘制水平线
            for (r in 0..rowCount) {
                // rowCount + 1 horizontal lines and 8 vertical lines close all four sides of the
                // grid.
                val y = gridTop + r * rowH
                canvas.drawLine(leftPadding, y, rightPadding, y, linePaint)
            }
            // 绘制垂直线
            for (c in 0..cols) {
                val x = leftPadding + c * colW
                // Vertical lines end at the last row line, which lies past gridBottom when the
                // 120-pixel minimum applied.
                canvas.drawLine(x, gridTop, x, gridTop + rowCount * rowH, linePaint)
            }

            // ==========================================
            // 绘制日期文字，今日以实心圆标记
            // ==========================================
            val dayPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                // The smaller of 44% of row height and 42% of column width, clamped to 17..29;
                // with rowH 60.2 and colW 74.3 that is 26.5.
                textSize = (rowH * 0.44f).let { t -> kotlin.math.min(t, colW * 0.42f) }.coerceIn(17f, 29f)
                textAlign = Paint.Align.CENTER
            }
            val lunarPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                // Same rule at 27% and 25%, clamped to 11.5..17.5, which gives about 16.25 in the
                // default case.
                textSize = (rowH * 0.27f).let { t -> kotlin.math.min(t, colW * 0.25f) }.coerceIn(11.5f, 17.5f)
                textAlign = Paint.Align.CENTER
                isFakeBoldText = true
            }

            // 今日圆圈填充
            val balloonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFCC4332.toInt() // 中国红
                style = Paint.Style.FILL
            }

            val dayFm = dayPaint.fontMetrics
            val lunarFm = lunarPaint.fontMetrics

            var day = 1
            var row = 0
            // Drawing starts in the weekday column of the 1st and wraps to column 0 of the next
            // row after Saturday.
            var col = firstCellIndex

            while (day <= daysInMonth) {
                // Stops if no row is left; given the row count above, every day fits.
                if (row >= rowCount) break
                val cellLeft = leftPadding + col * colW
                val cellTop = gridTop + row * rowH

                // 目标日期单元格的几何中心
                val cx = cellLeft + colW / 2f
                val cy = cellTop + rowH / 2f

                // Only the day number is compared, so the circle assumes cal holds the month being
                // drawn.
                val isToday = day == todayDay
                val weekend = col == 0 || col == 6
                val solar = SolarTermCalculator.getSolarTermOnDate(year, month, day)
                // A solar term on that date replaces the lunar label and is drawn in red;
                // otherwise the zone's lunar label is used.
                val lunarText = solar ?: LunarCalendarHelper.getCalendarCellLunarLabel(year, month, day, timeZoneId)

                if (isToday) {
                    // 半径取单元格短边的 45.5%
                    val radius = (kotlin.math.min(colW, rowH) * 0.455f).coerceAtLeast(16f)
                    // The circle is drawn before the text so the white number and label appear on
                    // top of it.
                    canvas.drawCircle(cx, cy, radius, balloonPaint)
                }

                // 字体颜色判定
                dayPaint.color = when {
                    isToday -> Color.WHITE
                    weekend -> weekendColor
                    else -> 0xFF11171E.toInt()
                }
                lunarPaint.color = when {
                    isToday -> Color.WHITE
                    solar != null -> 0xFFCA3A2B.toInt()
                    weekend -> 0xFF75828F.toInt()
                    else -> 0xFF2B3642.toInt()
                }

                // 绘制主数字与农历/节气文字
                val dayBaseline = (cellTop + rowH * 0.34f) - (dayFm.ascent + dayFm.descent) / 2f
                val lunarBaseline = (cellTop + rowH * 0.74f) - (lunarFm.ascent + lunarFm.descent) / 2f

                // 文字使用块中心对齐
                canvas.drawText("$day", cx, dayBaseline, dayPaint)

                // A null or empty label leaves the cell with only its number.
                if (!lunarText.isNullOrEmpty()) {
                    canvas.drawText(lunarText, cx, lunarBaseline, lunarPaint)
                }

                day++
                col++
                if (col >= cols) {
                    col = 0
                    row++
                }
            }

            return bitmap
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // goAsync keeps the broadcast alive while the coroutine works, and finish in the finally
        // block releases it even if the update throws.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                updateClockCalendarWidgetsInternal(context.applicationContext, appWidgetManager, appWidgetIds, false)
            } finally {
                runCatching { pending.finish() }
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val appCtx = context.applicationContext
        // Redraws only the resized instance, synchronously on the calling thread, with the new
        // options so the bitmap height matches. The midnight alarm is not re-armed here.
        val rv = buildClockCalendarRemoteViews(appCtx, newOptions)
        runCatching { appWidgetManager.updateAppWidget(appWidgetId, rv) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class still routes the standard widget broadcasts, such as update and options
        // changes, to the overrides above.
        super.onReceive(context, intent)
        val appCtx = context.applicationContext
        when (intent.action) {
            ACTION_WIDGET_PINNED -> {
                // Records the pin before the toast and redraw; the toast is posted to the main
                // looper.
                MinduRepository.recordWidgetPinSuccess(appCtx)
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(appCtx, "已成功添加“时辰时钟与农历节气”小组件到桌面", Toast.LENGTH_SHORT).show()
                }
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val mgr = AppWidgetManager.getInstance(appCtx)
                        val ids = mgr.getAppWidgetIds(ComponentName(appCtx, MinduClockCalendarWidgetProvider::class.java))
                        if (ids.isNotEmpty()) {
                            updateClockCalendarWidgetsInternal(appCtx, mgr, ids, false)
                        }
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
            ACTION_REFRESH_CLOCK_CALENDAR,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_USER_PRESENT,
            ACTION_MIDNIGHT_ROLLOVER -> {
                // Only the app's own refresh action shows the toast. Date, time, zone, boot,
                // package-replace, unlock and the midnight alarm all refresh silently.
                val manual = intent.action == ACTION_REFRESH_CLOCK_CALENDAR
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val mgr = AppWidgetManager.getInstance(appCtx)
                        val ids = mgr.getAppWidgetIds(ComponentName(appCtx, MinduClockCalendarWidgetProvider::class.java))
                        // With no widget placed, nothing is drawn and the midnight alarm is not
                        // re-armed, so the chain waits for another trigger.
                        if (ids.isNotEmpty()) {
                            updateClockCalendarWidgetsInternal(appCtx, mgr, ids, manual)
                        }
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
        }
    }
}
