/*
 * Drives a home-screen sport widget: lifecycle callbacks and custom broadcasts all lead to loading
 * a SportWidgetSnapshot and turning it into RemoteViews sized from each widget's reported minimum
 * width and height. Most entry points also re-arm two non-wakeup alarms and ask SportEnvSyncWorker
 * for periodic or immediate syncs. The two alarms are a roughly 30-minute environment tick and a
 * tick just after the next local midnight. Heavy work runs on Dispatchers.IO under goAsync, with
 * finish() in a finally block so the broadcast is released even on failure. Button taps come back
 * here as broadcasts and are handed to the toggle and reset actions, while other tap areas open
 * activities.
 */
package cn.net.ralbenor.app.widget.sport

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.widget.RemoteViews
import android.widget.Toast
import cn.net.ralbenor.app.MainActivity
import cn.net.ralbenor.app.R
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.util.AndroidCompatHelper
import cn.net.ralbenor.app.util.LunarCalendarHelper
import java.util.Calendar
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 运动桌面小组件，按小组件尺寸自适应排版。
 */
class MinduSportWidgetReceiver : AppWidgetProvider() {

    /**
     * On first placement of any instance, this schedules the periodic sync, requests an immediate
     * sync and arms both alarms, so data starts flowing without waiting for the periodic schedule.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appCtx = context.applicationContext
        SportEnvSyncWorker.ensurePeriodicScheduled(appCtx)
        SportEnvSyncWorker.enqueueImmediateSync(appCtx)
        scheduleNextEnv30mTick(appCtx)
        scheduleNextNonWakeMidnightTick(appCtx)
    }

    /**
     * Every update re-arms the schedule, renders from the stored snapshot, and only afterwards
     * requests a sync if the last one is missing or old. Setting an alarm with an equal
     * PendingIntent replaces the earlier one, so repeated calls to the schedulers keep at most one
     * alarm of each kind.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        val appCtx = context.applicationContext
        SportEnvSyncWorker.ensurePeriodicScheduled(appCtx)
        scheduleNextEnv30mTick(appCtx)
        scheduleNextNonWakeMidnightTick(appCtx)

        // goAsync keeps the broadcast alive after onUpdate returns, and the launched coroutine
        // must call finish. The finally block guarantees that call even when loading or rendering
        // throws, and any exception from finish itself is swallowed.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val snapshot = SportWidgetStore.loadSnapshot(appCtx)
                updateSportWidgetsInternal(appCtx, appWidgetManager, appWidgetIds, snapshot)
                
                // A sync counts as stale if it never happened (a timestamp of 0 or less) or if it
                // is at least 28 minutes old. For example, a sync from 29 minutes ago triggers a
                // new one, while one from 20 minutes ago does not. The render above has already
                // used whatever cached data exists.
                val openStale = snapshot.lastOpenMeteoSyncAtMs <= 0L ||
                    System.currentTimeMillis() - snapshot.lastOpenMeteoSyncAtMs >= 28 * 60L * 1000L
                if (openStale) {
                    SportEnvSyncWorker.enqueueImmediateSync(appCtx)
                }
            } finally {
                runCatching { pending.finish() }
            }
        }
    }

    /**
     * This resize path re-renders only the resized widget. It passes newOptions straight in, so
     * the new minimum width and height drive the layout choices in buildSportRemoteViews.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val appCtx = context.applicationContext
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val snapshot = SportWidgetStore.loadSnapshot(appCtx)
                val views = buildSportRemoteViews(appCtx, snapshot, newOptions)
                // A failure while pushing views to the host is swallowed so that finish still runs
                // in the finally block.
                runCatching { appWidgetManager.updateAppWidget(appWidgetId, views) }
            } finally {
                runCatching { pending.finish() }
            }
        }
    }

    /**
     * After a backup restore, every current instance of this provider is refreshed, not only
     * newWidgetIds, because updateAllWidgetsSync queries the ids itself.
     */
    override fun onRestored(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        val appCtx = context.applicationContext
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val snapshot = SportWidgetStore.loadSnapshot(appCtx)
                updateAllWidgetsSync(appCtx, snapshot)
            } finally {
                runCatching { pending.finish() }
            }
        }
    }

    /**
     * super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled and the
     * other callbacks above. The branches below handle only custom and system actions, and an
     * intent without an action is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val appCtx = context.applicationContext
        val action = intent.action ?: return

        when (action) {
            // Both a sport-scoped and a package-wide pin action string are accepted, and either
            // one is handled the same way.
            ACTION_WIDGET_PINNED, "cn.net.ralbenor.app.widget.ACTION_WIDGET_PINNED" -> {
                // 客户端固定请求成功的回调
                MinduRepository.recordWidgetPinSuccess(appCtx)
                // 在主线程显示 Toast 提示
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        appCtx,
                        "已成功添加“示例应用 · 运动”小组件到桌面",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // After a pin, the same scheduling as in onEnabled runs, and then all widgets are
                // redrawn off the main thread.
                SportEnvSyncWorker.ensurePeriodicScheduled(appCtx)
                SportEnvSyncWorker.enqueueImmediateSync(appCtx)
                scheduleNextEnv30mTick(appCtx)
                scheduleNextNonWakeMidnightTick(appCtx)

                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        SportWidgetStore.touchAndRefreshAll(appCtx)
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
            // Toggle and reset taps arrive here through the explicit broadcasts built in
            // buildSportRemoteViews. The state change and the redraw are delegated and run on IO
            // under goAsync.
            ACTION_TOGGLE_WORKOUT -> {
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        ToggleWorkoutAction.handleToggleWorkout(appCtx)
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
            ACTION_RESET_WORKOUT -> {
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        ResetWorkoutAction.handleResetWorkout(appCtx)
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
            // Alarms are cleared by a reboot, so both are re-armed here. A workout left RUNNING is
            // switched to PAUSED; in any other state the widgets are just redrawn.
            Intent.ACTION_BOOT_COMPLETED -> {
                SportEnvSyncWorker.ensurePeriodicScheduled(appCtx)
                SportEnvSyncWorker.enqueueImmediateSync(appCtx)
                scheduleNextEnv30mTick(appCtx)
                scheduleNextNonWakeMidnightTick(appCtx)
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val snap = SportWidgetStore.loadSnapshot(appCtx)
                        if (snap.workoutState == WorkoutState.RUNNING) {
                            // 开机后将进行中的运动置为暂停
                            SportWidgetStore.updateStateAndRefresh(appCtx) {
                                // This is a positional copy: the state becomes PAUSED and
                                // totalSessionSteps is kept, while the next three constructor
                                // fields of the snapshot are reset to 0, 0 and 0f.
                                it.copy(WorkoutState.PAUSED, it.totalSessionSteps, 0, 0, 0f)
                            }
                        } else {
                            SportWidgetStore.touchAndRefreshAll(appCtx)
                        }
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
            // After an app update, alarms and syncs are re-armed the same way, and then every
            // widget is redrawn with the current rendering code.
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                SportEnvSyncWorker.ensurePeriodicScheduled(appCtx)
                SportEnvSyncWorker.enqueueImmediateSync(appCtx)
                scheduleNextEnv30mTick(appCtx)
                scheduleNextNonWakeMidnightTick(appCtx)
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        SportWidgetStore.touchAndRefreshAll(appCtx)
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
            // The tick re-arms itself first, so the 30-minute chain continues even if the checks
            // below throw. A sync is requested only when no workout is running and the last sync
            // is at least 28 minutes old. For example, a sync done 1 minute after arming is 29
            // minutes old when the tick fires, so it is still due. No redraw happens in this
            // branch.
            ACTION_SPORT_ENV_30M_TICK -> {
                scheduleNextEnv30mTick(appCtx)
                val snap = SportWidgetStore.loadSnapshot(appCtx)
                val now = System.currentTimeMillis()
                val openStale = snap.lastOpenMeteoSyncAtMs <= 0L ||
                    now - snap.lastOpenMeteoSyncAtMs >= 28 * 60L * 1000L
                if (snap.workoutState != WorkoutState.RUNNING && openStale) {
                    SportEnvSyncWorker.enqueueImmediateSync(appCtx)
                }
            }
            // Clock and date changes, unlock and the midnight tick all re-arm both alarms, because
            // both trigger times are computed from the current wall clock. Here the sync threshold
            // is 30 minutes and the sync is skipped while a workout runs. The redraw happens
            // regardless, which rolls the date texts forward.
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_DATE_CHANGED, Intent.ACTION_USER_PRESENT, ACTION_SPORT_MINUTE_TICK -> {
                scheduleNextEnv30mTick(appCtx)
                scheduleNextNonWakeMidnightTick(appCtx)
                val snap = SportWidgetStore.loadSnapshot(appCtx)
                val now = System.currentTimeMillis()
                val openStale = snap.lastOpenMeteoSyncAtMs <= 0L ||
                    now - snap.lastOpenMeteoSyncAtMs >= 30 * 60L * 1000L
                if (snap.workoutState != WorkoutState.RUNNING && openStale) {
                    SportEnvSyncWorker.enqueueImmediateSync(appCtx)
                }
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        SportWidgetStore.touchAndRefreshAll(appCtx)
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
        }
    }

    companion object {
        const val ACTION_WIDGET_PINNED = "cn.net.ralbenor.app.widget.sport.ACTION_WIDGET_PINNED"

        const val ACTION_TOGGLE_WORKOUT = "cn.net.ralbenor.app.widget.sport.ACTION_TOGGLE_WORKOUT"
        const val ACTION_RESET_WORKOUT = "cn.net.ralbenor.app.widget.sport.ACTION_RESET_WORKOUT"
        /**
         * Fired by the alarm that scheduleNextNonWakeMidnightTick sets for just after the next
         * local midnight.
         */
        const val ACTION_SPORT_MINUTE_TICK = "cn.net.ralbenor.app.widget.sport.ACTION_SPORT_MINUTE_TICK"
        const val ACTION_SPORT_ENV_30M_TICK = "cn.net.ralbenor.app.widget.sport.ACTION_SPORT_ENV_30M_TICK"

        /**
         * Redraws every placed instance on the caller's thread. The default snapshot argument is
         * loaded at call time, so a caller that already holds a snapshot can pass it and avoid a
         * second load. If the id query throws or returns no ids, nothing happens.
         */
        fun updateAllWidgetsSync(
            context: Context,
            snapshot: SportWidgetSnapshot = SportWidgetStore.loadSnapshot(context)
        ) {
            val appCtx = context.applicationContext
            val mgr = AppWidgetManager.getInstance(appCtx)
            
            val ids = runCatching {
                mgr.getAppWidgetIds(ComponentName(appCtx, MinduSportWidgetReceiver::class.java))
            }.getOrNull() ?: return
            
            if (ids.isEmpty()) return
            updateSportWidgetsInternal(appCtx, mgr, ids, snapshot)
        }

        /**
         * Each widget gets its own views, because the layout depends on that instance's options. A
         * null options bundle falls back to the defaults in buildSportRemoteViews, and a failed
         * update for one id does not stop the others.
         */
        internal fun updateSportWidgetsInternal(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray,
            snapshot: SportWidgetSnapshot
        ) {
            for (appWidgetId in appWidgetIds) {
                val options = runCatching { appWidgetManager.getAppWidgetOptions(appWidgetId) }.getOrNull()
                val views = buildSportRemoteViews(context, snapshot, options)
                runCatching { appWidgetManager.updateAppWidget(appWidgetId, views) }
            }
        }

        /**
         * Builds complete RemoteViews for one widget from the snapshot, the cached weather and the
         * current time. Missing options give minW and minH of 0, which means the compact layout
         * and an assumed width of 340 dp.
         */
        fun buildSportRemoteViews(context: Context, snapshot: SportWidgetSnapshot, options: Bundle? = null): RemoteViews {
            val minW = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
            val minH = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0
            
            // minH 未知或不超过 162dp 时按紧凑的 4x2 布局处理
            val isCompact4x2 = minH <= 0 || minH <= 162
            // Widths of 80 dp or less, including the 0 default, are treated as 340 dp, so the
            // width-derived sizes below stay within their clamps.
            val safeWidgetW = if (minW > 80) minW.toFloat() else 340f
            
            val weather = MinduRepository.loadCachedWeather(context)
            // The time zone comes from the cached weather, with a fixed zone used when it is
            // blank. The date texts, the dial and the analog hands all share it, so they agree
            // with each other.
            val tzId = if (weather.timeZoneId.isNotBlank()) weather.timeZoneId else "Asia/Shanghai"
            val nowMs = System.currentTimeMillis()
            val shortDateWeek = LunarCalendarHelper.getShortMonthDayWithWeekday(nowMs, tzId)
            val shortLunar = LunarCalendarHelper.getShortLunarMonthDay(nowMs, tzId)

            // All progress figures come from this one calculation: sweep angles, remaining steps
            // and kcal, goal completion and remaining meters. This keeps the layout choice, dial,
            // pill text and map card consistent.
            val metrics = SportCalculator.calculate(
                sessionSteps = snapshot.totalSessionSteps,
                heightCm = snapshot.heightCm,
                weightKg = snapshot.weightKg,
                defaultGoalSteps = snapshot.defaultGoalSteps,
                currentSpeedKmh = snapshot.currentSpeedKmh,
                accumulatedBurnedKcal = snapshot.sessionBurnedKcal,
                workoutState = snapshot.workoutState,
                hasDestination = snapshot.hasDestination,
                amapWalkingMeters = snapshot.amapWalkingMeters,
                curGcjLat = snapshot.curGcjLat,
                curGcjLng = snapshot.curGcjLng,
                targetGcjLat = snapshot.targetGcjLat,
                targetGcjLng = snapshot.targetGcjLng
            )

            // 1. 设置对应的布局模板
            val layoutId = if (metrics.isGoalCompleted) {
                R.layout.widget_mindu_sport_celebrate
            } else {
                R.layout.widget_mindu_sport
            }
            // Both layouts receive the same view ids below, so each layout must contain them for
            // the host to apply these actions.
            val views = RemoteViews(context.packageName, layoutId)

            // 2. 渲染表盘背景位图
            val targetSizePx = if (isCompact4x2) 420 else 480
            val dialBitmap = SportDialRenderer.renderDialBitmap(
                context = context,
                sizePx = targetSizePx,
                sweepAngle = metrics.sweepAngle,
                calorieSweepAngle = metrics.calorieSweepAngle,
                sessionSteps = metrics.sessionSteps,
                effectiveGoalSteps = metrics.effectiveGoalSteps,
                burnedKcal = metrics.burnedKcal,
                targetKcal = metrics.targetKcal,
                temperatureCelsius = weather.temperatureCelsius,
                weatherCode = weather.weatherCode,
                conditionText = weather.conditionText,
                timeZoneId = tzId,
                shortDateWithWeek = shortDateWeek,
                shortLunarDate = shortLunar,
                isGoalCompleted = metrics.isGoalCompleted
            )
            views.setImageViewBitmap(R.id.sport_dial_bg_img, dialBitmap)

            // 2.1 API 31 及以上为指针控件设置时区
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching {
                    // setTimeZone is called by name on the analog hands view and is guarded by
                    // both the version check and runCatching. On older versions the hands follow
                    // the device's default zone.
                    views.setString(R.id.sport_dial_analog_hands, "setTimeZone", tzId)
                }
            }

            // 3. 按小组件宽度自适应顶部指标字号
            val topMetricsSp = (safeWidgetW * 0.0265f).coerceIn(8.6f, 10.2f)
            // The top metric size is 2.65% of the width, clamped to 8.6–10.2 sp. A 340 dp width
            // gives about 9.0 sp, while 300 dp gives 7.95, which is raised to 8.6.
            views.setTextViewText(R.id.sport_txt_altitude, "海拔 ${snapshot.altitudeMeters}m")
            views.setTextViewText(R.id.sport_txt_speed, "步速 ${SportCalculator.formatSpeed(metrics.currentSpeedKmh)}km/h")
            views.setTextViewTextSize(R.id.sport_txt_altitude, TypedValue.COMPLEX_UNIT_SP, topMetricsSp)
            views.setTextViewTextSize(R.id.sport_txt_speed, TypedValue.COMPLEX_UNIT_SP, topMetricsSp)

            // 4. 按估算尺寸渲染地图卡片
            val estMapWidthDp = (safeWidgetW * 0.46f).coerceIn(135f, 255f)
            // The map card width is estimated as 46% of the widget width, clamped to 135–255 dp,
            // and rendered at 1.8 px per dp. At a 340 dp width that is 156.4 dp, or 282 px. A
            // height of 108 or 152 dp becomes 194 or 274 px.
            val estMapHeightDp = if (isCompact4x2) 108f else 152f
            val mapScale = 1.8f
            val mapWidthPx = (estMapWidthDp * mapScale).roundToInt()
            val mapHeightPx = (estMapHeightDp * mapScale).roundToInt()

            val mapBitmap = SportDialRenderer.loadOrRenderMapCardBitmap(
                context, snapshot.workoutState, snapshot.hasDestination, snapshot.targetName, snapshot.curLocationName,
                snapshot.curGcjLat, snapshot.curGcjLng, snapshot.targetGcjLat, snapshot.targetGcjLng, metrics.remainMeters,
                mapWidthPx, mapHeightPx
            )
            views.setImageViewBitmap(R.id.sport_map_img, mapBitmap)

            // 5. 底部胶囊文案及主次按钮样式
            val pillText = if (metrics.isGoalCompleted) {
                "目标已完成 · 恭喜达成"
            } else {
                "预计还需 ${SportCalculator.formatNumber(metrics.remainSteps)}步 · ${metrics.remainKcal} kcal"
            }
            
            // The pill text size is 2.7% of the width, clamped to 8.4–10.0 sp; a 340 dp width
            // gives 9.18 sp. Its color switches between two fixed values depending on goal
            // completion.
            val bottomPillMetricsSp = (safeWidgetW * 0.027f).coerceIn(8.4f, 10.0f)
            views.setTextViewText(R.id.sport_txt_floating_pill, pillText)
            views.setTextViewTextSize(R.id.sport_txt_floating_pill, TypedValue.COMPLEX_UNIT_SP, bottomPillMetricsSp)
            views.setTextColor(
                R.id.sport_txt_floating_pill,
                if (metrics.isGoalCompleted) 0xFF059669.toInt() else 0xFF1F2937.toInt()
            )

            // The primary button checks only for RUNNING. Any other state, including PAUSED, shows
            // the start style, icon and label.
            val isRunning = snapshot.workoutState == WorkoutState.RUNNING
            val primaryBtnBg = if (isRunning) R.drawable.bg_sport_btn_orange else R.drawable.bg_sport_btn_green
            val primaryBtnIcon = if (isRunning) R.drawable.ic_sport_pause else R.drawable.ic_sport_play
            val primaryBtnText = if (isRunning) "暂停" else "开始"

            // Below 245 dp of width the button text is 11.2 sp regardless of height. Otherwise it
            // is 12 sp for the compact layout and 13 sp for the tall one; a 340 dp compact widget
            // gets 12 sp.
            val actionBtnSp = if (safeWidgetW < 245f) 11.2f else if (isCompact4x2) 12.0f else 13.0f
            views.setInt(R.id.sport_btn_primary, "setBackgroundResource", primaryBtnBg)
            views.setImageViewResource(R.id.sport_icon_primary, primaryBtnIcon)
            views.setImageViewResource(R.id.sport_icon_reset, R.drawable.ic_sport_reset)
            views.setTextViewText(R.id.sport_txt_primary, primaryBtnText)
            views.setTextViewText(R.id.sport_txt_reset, "重置")
            views.setTextViewTextSize(R.id.sport_txt_primary, TypedValue.COMPLEX_UNIT_SP, actionBtnSp)
            views.setTextViewTextSize(R.id.sport_txt_reset, TypedValue.COMPLEX_UNIT_SP, actionBtnSp)

            // 6. 点击热区分配
            // 唤起 App 主页入口
            val intentMain = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Each tap target has its own request code, so its PendingIntent does not replace
            // another's. The current-position and target map entries also carry different actions,
            // so TargetLocationConfigActivity can read from the intent which one was tapped.
            val openMainPi = AndroidCompatHelper.activityPendingIntent(context, 7921, intentMain)

            // 个人设置入口
            val intentProfile = Intent(context, SportProfileConfigActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val openProfilePi = AndroidCompatHelper.activityPendingIntent(context, 7922, intentProfile)

            val intentCurrentMap = Intent(context, TargetLocationConfigActivity::class.java).apply {
                action = TargetLocationConfigActivity.ACTION_OPEN_CURRENT
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val openCurrentMapPi = AndroidCompatHelper.activityPendingIntent(context, 7924, intentCurrentMap)

            val intentTargetMap = Intent(context, TargetLocationConfigActivity::class.java).apply {
                action = TargetLocationConfigActivity.ACTION_OPEN_TARGET
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val openTargetMapPi = AndroidCompatHelper.activityPendingIntent(context, 7925, intentTargetMap)

            views.setOnClickPendingIntent(R.id.sport_dial_hit_main_top, openMainPi)
            views.setOnClickPendingIntent(R.id.sport_dial_hit_main, openMainPi)
            views.setOnClickPendingIntent(R.id.sport_dial_hit_gear, openProfilePi)
            views.setOnClickPendingIntent(R.id.sport_dial_hit_profile, openProfilePi)
            views.setOnClickPendingIntent(R.id.sport_hit_cur_map, openCurrentMapPi)
            views.setOnClickPendingIntent(R.id.sport_hit_target_map, openTargetMapPi)
            // The floating pill shares the target-map intent, so tapping it opens the same screen
            // as the target map area.
            views.setOnClickPendingIntent(R.id.sport_floating_pill_box, openTargetMapPi)

            // 动态主要控制按钮：
            val primaryPendingIntent = if (!isRunning && !SportHardwareHelper.hasAllWorkoutPermissions(context)) {
                // 未运动且缺少权限时，先打开授权页
                val intentPermission = Intent(context, SportPermissionActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                }
                // Permissions are checked only when starting. While RUNNING, the button always
                // sends the toggle broadcast, so pausing never goes through the permission screen.
                // The check runs at render time, so a newly granted permission takes effect on the
                // next redraw.
                AndroidCompatHelper.activityPendingIntent(context, 7927, intentPermission)
            } else {
                val intentToggle = Intent(context, MinduSportWidgetReceiver::class.java).apply {
                    action = ACTION_TOGGLE_WORKOUT
                }
                // Toggle and reset are explicit broadcasts back to this receiver and are handled
                // in onReceive. FLAG_IMMUTABLE is required for PendingIntents from API 31 on, and
                // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code.
                PendingIntent.getBroadcast(
                    context,
                    7928,
                    intentToggle,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            val intentReset = Intent(context, MinduSportWidgetReceiver::class.java).apply {
                action = ACTION_RESET_WORKOUT
            }
            val resetPendingIntent = PendingIntent.getBroadcast(
                context,
                7929,
                intentReset,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(R.id.sport_btn_primary, primaryPendingIntent)
            views.setOnClickPendingIntent(R.id.sport_btn_reset, resetPendingIntent)

            return views
        }

        /**
         * Arms a non-wakeup RTC alarm 30 minutes from now with a one-minute delivery window. For
         * example, if armed at 10:00 it fires between 10:30 and 10:31, once the device is awake.
         * Reusing request code 7911 with the same intent replaces any pending alarm, so repeated
         * calls restart the countdown instead of stacking.
         */
        fun scheduleNextEnv30mTick(context: Context) {
            runCatching {
                // The return inside runCatching leaves the whole function, so nothing is scheduled
                // when the alarm service is unavailable. Any other exception is swallowed.
                val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                val triggerAtMs = System.currentTimeMillis() + 30L * 60L * 1000L
                val intent = Intent(context, MinduSportWidgetReceiver::class.java).apply {
                    action = ACTION_SPORT_ENV_30M_TICK
                }
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    7911,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // 非精确的 30 分钟环境刷新
                am.setWindow(AlarmManager.RTC, triggerAtMs, 60_000L, pendingIntent)
            }
        }

        /**
         * Arms one non-wakeup alarm two seconds after the next local midnight, with a 15-second
         * window; called at 14:35, it targets 00:00:02 the next day. The tick's handler calls this
         * again, which forms a daily chain. The equal PendingIntent means only one such alarm
         * exists, and if the device sleeps through midnight the alarm is delivered at its next
         * wake.
         */
        fun scheduleNextNonWakeMidnightTick(context: Context) {
            runCatching {
                val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                val cal = Calendar.getInstance().apply {
                    timeInMillis = System.currentTimeMillis()
                    // Adding a day before zeroing the time keeps the trigger in the future even
                    // when this runs right after midnight. For example, a call at 00:00:03 still
                    // picks 00:00:02 of the following day.
                    add(Calendar.DAY_OF_YEAR, 1)
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 2)
                    set(Calendar.MILLISECOND, 0)
                }
                val triggerAtMs = cal.timeInMillis
                val intent = Intent(context, MinduSportWidgetReceiver::class.java).apply {
                    action = ACTION_SPORT_MINUTE_TICK
                }
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    7910,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // 非唤醒闹钟：次日零点过后刷新一次
                am.setWindow(
                    AlarmManager.RTC,
                    triggerAtMs,
                    15_000L,
                    pendingIntent
                )
            }
        }
    }
}
