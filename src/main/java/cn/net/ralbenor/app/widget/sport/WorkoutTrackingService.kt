/*
 * Runs a foreground workout tracker that turns hardware step-counter readings, barometer pressure
 * and location fixes into the shared sport widget snapshot. The companion start and stop functions
 * launch or stop the service. onCreate seeds the step and calorie accumulators from the stored
 * snapshot and promotes the service to foreground. Only then does it register sensors, location
 * updates, a minute-tick receiver and a ten-minute environment sync loop. Step events flow through
 * handleHardwareStepUpdate, which derives session totals, speed and calories and persists them on
 * IO coroutines, while location fixes feed GPS speed and drive reverse geocoding, route distance
 * and map caching. Volatile fields are shared between sensor, location and receiver callbacks and
 * those coroutines.
 */
package cn.net.ralbenor.app.widget.sport

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import cn.net.ralbenor.app.MainActivity
import cn.net.ralbenor.app.R
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.util.AndroidCompatHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kotlin.math.roundToInt

/** 运动记录前台服务：硬件计步 + GPS 定位 + 高德逆地理/静态图联动维护。 */
class WorkoutTrackingService : Service(), SensorEventListener, LocationListener {

    /**
     * Session step total last pushed to the widget. The value -1 means nothing has been pushed
     * yet, which forces the next step update to push. onStartCommand resets it from the stored
     * snapshot on every start.
     */
    @Volatile
    var lastPushedTotalSteps = -1

    companion object {
        private const val CHANNEL_ID = "mindu_sport_workout_channel"
        private const val NOTIFICATION_ID = 7902

        /**
         * Intent action that onStartCommand treats as a stop request, returning START_NOT_STICKY
         * so the system does not recreate the service.
         */
        const val ACTION_STOP_TRACKING = "cn.net.ralbenor.app.widget.sport.ACTION_STOP_TRACKING"

        /**
         * Wait between iterations of the environment sync loop: ten minutes.
         */
        private const val OPEN_METEO_RUNNING_INTERVAL_MS = 600_000L

        /**
         * On API 34 and above the service is only launched when activity recognition or foreground
         * location permission is held, since startWorkoutForegroundSafely needs at least one of
         * them to pick a foreground service type. Any exception from the start call is swallowed
         * by runCatching.
         */
        fun start(context: Context) {
            val appCtx = context.applicationContext
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                val hasActivity = SportHardwareHelper.hasActivityRecognitionPermission(appCtx)
                val hasLocation = SportHardwareHelper.hasForegroundLocationPermission(appCtx)
                if (!hasActivity && !hasLocation) return
            }
            val intent = Intent(appCtx, WorkoutTrackingService::class.java)
            runCatching { ContextCompat.startForegroundService(appCtx, intent) }
        }

        /**
         * Stops through the application context, and any failure is swallowed.
         */
        fun stop(context: Context) {
            val appCtx = context.applicationContext
            runCatching {
                appCtx.stopService(Intent(appCtx, WorkoutTrackingService::class.java))
            }
        }
    }

    /**
     * Scope for all persistence and network work. SupervisorJob keeps one failed child from
     * cancelling the others, and onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var sensorManager: SensorManager? = null
    private var locationManager: LocationManager? = null
    private var tenMinOpenMeteoJob: Job? = null

    /**
     * Set once a pressure sensor is registered. While true, onLocationChanged ignores GPS altitude
     * so the barometer stays the altitude source.
     */
    private var hasBarometer = false
    @Volatile private var isTimeTickRegistered = false
    /**
     * Wall-clock time of the last accepted pressure sample, used to limit barometer processing to
     * one sample per 15 seconds.
     */
    @Volatile private var lastPressureSampleAtMs: Long = 0L

    /**
     * In-memory running calorie total for the session, seeded from the snapshot. Each step update
     * adds the segment burn to the larger of this and the stored value, so it never drops below
     * the stored total.
     */
    @Volatile private var runningBurnedKcalAcc: Float = 0f

    @Volatile private var lastStepEventAtMs: Long = 0L
    @Volatile private var latestComputedSpeedKmh: Float = 0f
    /**
     * Starts at -1 so it fails the freshness range check in computeRollingSpeedKmh until a real
     * GPS speed arrives.
     */
    @Volatile private var latestGpsSpeedKmh: Float = -1f
    @Volatile private var latestGpsSpeedAtMs: Long = 0L
    /**
     * Session step total at which speed and calories were last accounted. The value -1 means
     * unset, in which case the snapshot total serves as the previous value.
     */
    @Volatile private var lastAccountedTotalSteps: Int = -1
    /**
     * Segment delta from the latest step update. It is folded into the session accumulator when
     * the hardware counter is found to have gone backwards.
     */
    @Volatile private var lastValidSegmentDelta: Int = 0

    /**
     * Guards recentStepSamples, a window of (timestamp, session total) pairs used for cadence
     * speed.
     */
    private val stepSamplesLock = Any()
    private val recentStepSamples = ArrayDeque<Pair<Long, Int>>()

    private val minuteTickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != Intent.ACTION_TIME_TICK) return
            val now = System.currentTimeMillis()
            // Idle means no step for over 18 seconds and no GPS speed for over 20 seconds.
            // TIME_TICK fires once a minute, so a stopped walker's speed is zeroed within about a
            // minute.
            val idleLong = now - lastStepEventAtMs > 18_000L && now - latestGpsSpeedAtMs > 20_000L
            // The reset only happens while a nonzero speed remains, so it is written once per idle
            // stretch. Every other tick is recorded instead.
            if (idleLong && latestComputedSpeedKmh > 0.05f) {
                latestComputedSpeedKmh = 0f
                serviceScope.launch { SportWidgetStore.resetIdleSpeed(applicationContext) }
            } else {
                serviceScope.launch { SportWidgetStore.recordMinuteTick(applicationContext) }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()

        // Seeds the step and calorie accumulators from the persisted snapshot, so a recreated
        // service continues the session instead of starting at zero.
        val initialSnap = SportWidgetStore.loadSnapshot(this)
        lastAccountedTotalSteps = initialSnap.totalSessionSteps
        runningBurnedKcalAcc = initialSnap.sessionBurnedKcal.coerceAtLeast(0f)

        // Foreground must succeed before any listener is registered. On failure the service has
        // already been stopped or left untyped, and nothing is registered.
        val fgStarted = startWorkoutForegroundSafely(steps = initialSnap.totalSessionSteps)
        if (!fgStarted) return

        registerSensorsAndLocation()
        registerMinuteTickReceiver()
        startTenMinuteOpenMeteoLoop()
        serviceScope.launch { syncInitialSnapshot(initialSnap, applicationContext) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP_TRACKING) {
            stopSelf()
            return START_NOT_STICKY
        }
        val existing = SportWidgetStore.loadSnapshot(this)
        // Each start command reloads the snapshot. The accounting baseline and calories are only
        // reset when unset or when the stored session is back at zero steps, so a repeat start
        // mid-session keeps the in-memory calorie total.
        lastPushedTotalSteps = existing.totalSessionSteps
        if (lastAccountedTotalSteps < 0 || existing.totalSessionSteps == 0) {
            lastAccountedTotalSteps = existing.totalSessionSteps
            runningBurnedKcalAcc = existing.sessionBurnedKcal.coerceAtLeast(0f)
        }
        // Restores the last segment delta, so a hardware counter restart soon after this command
        // is still folded in correctly.
        lastValidSegmentDelta = existing.currentSegmentDeltaSteps.coerceAtLeast(0)
        if (!startWorkoutForegroundSafely(steps = existing.totalSessionSteps)) {
            return START_NOT_STICKY
        }
        // Repeated start commands do not stack loops, because the loop returns early while a
        // previous job is active.
        startTenMinuteOpenMeteoLoop()
        return START_STICKY
    }

    /**
     * Both timeout overloads stop only the start request that timed out.
     */
    override fun onTimeout(startId: Int) {
        stopSelf(startId)
    }

    @Suppress("DEPRECATION")
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf(startId)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        tenMinOpenMeteoJob?.cancel()
        unregisterAllListeners()
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun startTenMinuteOpenMeteoLoop() {
        if (tenMinOpenMeteoJob?.isActive == true) return
        tenMinOpenMeteoJob = serviceScope.launch {
            while (isActive) {
                runCatching {
                    val snap = SportWidgetStore.loadSnapshot(applicationContext)
                    val now = System.currentTimeMillis()
                    // A sync runs when no sync time is stored or the last one is at least a minute
                    // old, so a sync done elsewhere within the last minute skips this round.
                    // Failures are swallowed so the loop keeps running.
                    if (snap.lastOpenMeteoSyncAtMs <= 0L || now - snap.lastOpenMeteoSyncAtMs >= 60_000L) {
                        SportEnvSyncWorker.syncEnvironmentFromOpenMeteo(applicationContext)
                    }
                }
                delay(OPEN_METEO_RUNNING_INTERVAL_MS)
            }
        }
    }

    private fun ensureNotificationChannel() {
        // The channel is only created on Android 8.0 and above. It is low importance with no
        // badge, vibration or sound, so the persistent notification stays quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val channel = NotificationChannel(
                CHANNEL_ID,
                "闽都在线运动记录",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "用于桌面运动小组件进行计步、步速、海拔与目的地距离记录"
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            nm.createNotificationChannel(channel)
        }
    }

    private fun buildOngoingNotification(steps: Int): android.app.Notification {
        // Profile and destination come from the stored snapshot, but speed and calories come from
        // the in-memory fields. This lets the notification show the latest values even while the
        // asynchronous snapshot write is pending.
        val snap = SportWidgetStore.loadSnapshot(this)
        val metrics = SportCalculator.calculate(
            sessionSteps = steps,
            heightCm = snap.heightCm,
            weightKg = snap.weightKg,
            defaultGoalSteps = snap.defaultGoalSteps,
            currentSpeedKmh = latestComputedSpeedKmh,
            accumulatedBurnedKcal = runningBurnedKcalAcc,
            workoutState = snap.workoutState,
            hasDestination = snap.hasDestination,
            amapWalkingMeters = snap.amapWalkingMeters,
            curGcjLat = snap.curGcjLat,
            curGcjLng = snap.curGcjLng,
            targetGcjLat = snap.targetGcjLat,
            targetGcjLng = snap.targetGcjLng
        )

        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = AndroidCompatHelper.activityPendingIntent(this, 7901, openAppIntent)

        // The calorie figure shown comes from SportCalculator's result, not directly from
        // runningBurnedKcalAcc.
        val contentText = "已走 ${SportCalculator.formatNumber(steps)} 步 · 步速 ${SportCalculator.formatSpeed(latestComputedSpeedKmh)} km/h · 已耗 ${metrics.burnedKcal} kcal"

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mindu_pagoda_blue)
            .setContentTitle("闽都在线 · 运动记录中")
            .setContentText(contentText)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .setContentIntent(pi)
            .build()
    }

    private fun startWorkoutForegroundSafely(steps: Int): Boolean {
        val notification = buildOngoingNotification(steps = steps)
        return try {
            // The foreground service type follows permissions. On API 34+, health (activity
            // recognition) and location types are combined, and the start gives up if neither is
            // held. API 29–33 uses the location type when allowed and the untyped call otherwise;
            // older versions always use the untyped call. Example: on API 34 with only location
            // permission, fgsType is the location flag alone.
            when {
                android.os.Build.VERSION.SDK_INT >= 34 -> {
                    var fgsType = 0
                    if (SportHardwareHelper.hasActivityRecognitionPermission(this)) {
                        fgsType = fgsType or ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
                    }
                    if (SportHardwareHelper.hasForegroundLocationPermission(this)) {
                        fgsType = fgsType or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                    }
                    // With no permission-backed type, the session is marked paused and the service
                    // stops. Returning false tells callers to skip registration.
                    if (fgsType == 0) {
                        pauseStateAndStopSelf()
                        false
                    } else {
                        startForeground(NOTIFICATION_ID, notification, fgsType)
                        true
                    }
                }
                android.os.Build.VERSION.SDK_INT >= 29 -> {
                    val fgsType = if (SportHardwareHelper.hasForegroundLocationPermission(this)) {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                    } else {
                        0
                    }
                    if (fgsType != 0) {
                        startForeground(NOTIFICATION_ID, notification, fgsType)
                    } else {
                        startForeground(NOTIFICATION_ID, notification)
                    }
                    true
                }
                else -> {
                    startForeground(NOTIFICATION_ID, notification)
                    true
                }
            }
        } catch (_: Exception) {
            // If startForeground throws, API 34+ pauses and stops. Older versions retry once
            // without a type and report whether that worked.
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                pauseStateAndStopSelf()
                false
            } else {
                runCatching { startForeground(NOTIFICATION_ID, notification) }.isSuccess
            }
        }
    }

    private fun pauseStateAndStopSelf() {
        val appCtx = applicationContext
        // The pause write runs in its own scope rather than serviceScope, because stopSelf leads
        // to onDestroy, which cancels serviceScope.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            SportWidgetStore.markWorkoutPaused(appCtx)
        }
        stopSelf()
    }

    private fun updateOngoingNotification(steps: Int) {
        runCatching {
            // Posting under the same ID replaces the ongoing notification, and any exception is
            // swallowed.
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            nm.notify(NOTIFICATION_ID, buildOngoingNotification(steps))
        }
    }

    private fun registerSensorsAndLocation() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // The step counter is only registered with activity recognition permission. The pressure
        // sensor needs none and sets hasBarometer when present.
        sensorManager?.let { sm ->
            if (SportHardwareHelper.hasActivityRecognitionPermission(this)) {
                sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let { sensor ->
                    sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                }
            }
            sm.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let { sensor ->
                hasBarometer = true
                sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
            }
        }

        // GPS updates come at most every 12 s or 15 m and network updates every 30 s or 35 m, both
        // on the main looper. Each provider is requested separately so one failure does not block
        // the other, and disabled providers are skipped.
        if (SportHardwareHelper.hasForegroundLocationPermission(this)) {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            locationManager?.let { lm ->
                runCatching {
                    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        lm.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            12_000L,
                            15f,
                            this,
                            Looper.getMainLooper(),
                        )
                    }
                }
                runCatching {
                    if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        lm.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            30_000L,
                            35f,
                            this,
                            Looper.getMainLooper(),
                        )
                    }
                }
            }
        }
    }

    private fun registerMinuteTickReceiver() {
        // The flag prevents double registration and is only set after registerReceiver returns
        // normally.
        if (isTimeTickRegistered) return
        runCatching {
            val filter = IntentFilter(Intent.ACTION_TIME_TICK)
            // On Android 13 and above the receiver is registered as not exported.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(minuteTickReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(minuteTickReceiver, filter)
            }
            isTimeTickRegistered = true
        }
    }

    private fun unregisterAllListeners() {
        // Each unregistration is wrapped separately so one failure does not skip the rest. The
        // tick receiver is only unregistered if its registration succeeded.
        runCatching { sensorManager?.unregisterListener(this) }
        runCatching { locationManager?.removeUpdates(this) }
        if (isTimeTickRegistered) {
            runCatching { unregisterReceiver(minuteTickReceiver) }
            isTimeTickRegistered = false
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return

        // Pressure readings outside 300–1150 hPa are rejected. Accepted readings are converted
        // against the cached sea-level pressure, then rounded and clamped to -200..9000 m.
        if (event.sensor.type == Sensor.TYPE_PRESSURE) {
            val now = System.currentTimeMillis()
            if (now - lastPressureSampleAtMs < 15_000L) return
            val pressure = event.values.firstOrNull() ?: return
            if (pressure !in 300f..1150f) return
            lastPressureSampleAtMs = now
            val wx = MinduRepository.loadCachedWeather(applicationContext)
            val alt = SensorManager.getAltitude(wx.seaLevelPressureHpa, pressure)
            if (alt.isNaN() || alt.isInfinite()) return
            val altInt = alt.roundToInt().coerceIn(-200, 9000)
            val meteoElev = wx.elevationMeters
            // Readings more than 220 m from the cached weather elevation are discarded; for
            // example, a cached 50 m and a computed 300 m are dropped.
            if (meteoElev != null && kotlin.math.abs(altInt - meteoElev) > 220) return
            val snap = SportWidgetStore.loadSnapshot(applicationContext)
            // The store is only written when altitude changes by at least 2 m, avoiding an update
            // and widget refresh for every small fluctuation.
            if (kotlin.math.abs(altInt - snap.altitudeMeters) >= 2) {
                serviceScope.launch {
                    SportWidgetStore.updateStateAndRefresh(applicationContext) { s ->
                        s.copy(altitudeMeters = altInt)
                    }
                }
            }
            return
        }

        if (event.sensor.type != Sensor.TYPE_STEP_COUNTER) return

        // The counter value is truncated to Int, and negative values are ignored.
        val hwSteps = event.values.firstOrNull()?.toInt() ?: return
        if (hwSteps < 0) return
        SportHardwareHelper.setLatestObservedHwSteps(hwSteps)
        handleHardwareStepUpdate(hwSteps)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { }

    private fun computeRollingSpeedKmh(nowMs: Long, totalSteps: Int, strideMeters: Float): Float {
        // Cadence speed comes from a rolling window. Samples older than 22 s are dropped while
        // more than two remain, and speed is steps times stride over the window length, floored at
        // 1.2 s. Example: 20 steps over 10 s with a 0.7 m stride gives 1.4 m/s, which is 5.04 km/h
        // and falls inside the 1.2..16.5 clamp.
        val stepCadenceSpeed = synchronized(stepSamplesLock) {
            recentStepSamples.addLast(nowMs to totalSteps)
            while (recentStepSamples.size > 2 && nowMs - recentStepSamples.first().first > 22_000L) {
                recentStepSamples.removeFirst()
            }
            if (recentStepSamples.size >= 2) {
                val first = recentStepSamples.first()
                val dtSec = ((nowMs - first.first).coerceAtLeast(1_200L)).toFloat() / 1_000f
                val dSteps = (totalSteps - first.second).coerceAtLeast(0)
                if (dSteps > 0) {
                    val speedMps = (dSteps * strideMeters) / dtSec
                    (speedMps * 3.6f).coerceIn(1.2f, 16.5f)
                } else {
                    // A window with no step gain reports zero.
                    0f
                }
            } else {
                // 样本不足时按常规步行速度兜底
                SportCalculator.NORMAL_ADULT_SPEED_KMH
            }
        }

        // GPS speed is used only when it is at most 18 s old and within 0.6..18 km/h.
        val gpsFresh = nowMs - latestGpsSpeedAtMs <= 18_000L && latestGpsSpeedKmh in 0.6f..18f
        var raw = if (gpsFresh) latestGpsSpeedKmh else stepCadenceSpeed
        // With fresh GPS and cadence above 0.5 km/h, the two are blended 55/45; for example, GPS 6
        // and cadence 5.04 give 5.568 km/h.
        if (gpsFresh && stepCadenceSpeed > 0.5f) {
            raw = raw * 0.55f + stepCadenceSpeed * 0.45f
        }

        // Smoothing against the previous value applies once that value exceeds 0.3 km/h; for
        // example, 5.568 after 4.0 gives about 5.02 km/h. The result is clamped to 0..18.
        val smoothed = if (latestComputedSpeedKmh > 0.3f) {
            raw * 0.65f + latestComputedSpeedKmh * 0.35f
        } else {
            raw
        }
        return smoothed.coerceIn(0f, 18f)
    }

    private fun handleHardwareStepUpdate(hwSteps: Int) {
        val current = SportWidgetStore.loadSnapshot(applicationContext)
        // Steps are only accounted while the stored state is RUNNING.
        if (current.workoutState != WorkoutState.RUNNING) return

        val nowMs = System.currentTimeMillis()
        var sessionAcc = current.sessionAccumulatedSteps
        var segStartHw = current.segmentStartHwSteps
        // A negative base means no segment yet, so the current counter becomes the base and the
        // delta is zero. A counter below the base means it restarted: the last valid delta is
        // folded into the accumulator and counting resumes from base 0. Otherwise the delta is
        // counter minus base. Example: accumulator 1000, base 5000, last delta 300 and counter 40
        // give accumulator 1300, delta 40, total 1340.
        val segDelta: Int = if (segStartHw < 0) {
            segStartHw = hwSteps
            0
        } else if (hwSteps < segStartHw) {
            sessionAcc = (sessionAcc + lastValidSegmentDelta.coerceAtLeast(0)).coerceAtLeast(0)
            segStartHw = 0
            hwSteps.coerceAtLeast(0)
        } else {
            (hwSteps - segStartHw).coerceAtLeast(0)
        }
        lastValidSegmentDelta = segDelta
        val totalSteps = (sessionAcc + segDelta).coerceAtLeast(0)

        val strideMeters = SportCalculator.computeStrideMeters(current.heightCm)
        // Speed and calories use only steps not yet accounted, so repeated or lower totals add
        // nothing.
        val prevForSpeed = if (lastAccountedTotalSteps >= 0) lastAccountedTotalSteps else current.totalSessionSteps
        val deltaForSpeed = (totalSteps - prevForSpeed).coerceAtLeast(0)

        if (deltaForSpeed > 0) {
            lastStepEventAtMs = nowMs
            latestComputedSpeedKmh = computeRollingSpeedKmh(nowMs, totalSteps, strideMeters)
            val stepKcal = SportCalculator.computeSegmentBurnedKcalFloat(
                deltaSteps = deltaForSpeed,
                strideMeters = strideMeters,
                weightKg = current.weightKg,
                speedKmh = latestComputedSpeedKmh,
            )
            // The calorie base is the larger of the in-memory and stored values, so a higher
            // stored total is never undercut.
            val base = runningBurnedKcalAcc.coerceAtLeast(current.sessionBurnedKcal)
            runningBurnedKcalAcc = (base + stepKcal).coerceAtLeast(0f)
            lastAccountedTotalSteps = totalSteps
        }

        // With a destination, the target is remaining walking metres divided by stride plus the
        // current total, at least 1. Remaining metres are the stored route distance, or
        // straight-line distance when that is negative, and stride is floored at 0.3 m. For
        // example, 700 m at a 0.7 m stride with 1300 steps gives 2300. Without a destination, the
        // target is the goal with a minimum of 100.
        val targetStepsForWidget = if (current.hasDestination) {
            val walkMeters = current.amapWalkingMeters.takeIf { it >= 0f }
                ?: SportCalculator.computeStraightLineFallbackMeters(
                    current.curGcjLat,
                    current.curGcjLng,
                    current.targetGcjLat,
                    current.targetGcjLng,
                )
            val remainStepsRaw = (walkMeters / strideMeters.coerceAtLeast(0.3f)).roundToInt().coerceAtLeast(0)
            (totalSteps + remainStepsRaw).coerceAtLeast(1)
        } else {
            current.defaultGoalSteps.coerceAtLeast(100)
        }

        val prevPushed = lastPushedTotalSteps
        val crossedTarget = prevPushed >= 0 && prevPushed < targetStepsForWidget && totalSteps >= targetStepsForWidget
        // The widget is pushed on the first update, on the first step after zero, on crossing the
        // target, once the total differs from the last push by at least 15, or when the segment
        // base changed (first reading after a start, counter restart), so the new base is stored.
        // For example, a last push of 1300 pushes at 1315 but not at 1314.
        val shouldPushWidget = prevPushed < 0 || (prevPushed == 0 && totalSteps > 0) || crossedTarget || kotlin.math.abs(totalSteps - prevPushed) >= 15 ||
            segStartHw != current.segmentStartHwSteps

        // Speed and calories are captured before launching, so the coroutine writes this update's
        // values even if other callbacks change the fields meanwhile.
        val snapSpeed = latestComputedSpeedKmh
        val snapBurned = runningBurnedKcalAcc
        serviceScope.launch {
            runCatching {
                persistHardwareStepIncrement(
                    ctx = applicationContext,
                    totalSessionSteps = totalSteps,
                    sessionAccumulatedSteps = sessionAcc,
                    segmentStartHwSteps = segStartHw,
                    currentSegmentDeltaSteps = segDelta,
                    speedKmh = snapSpeed,
                    burnedKcalAcc = snapBurned,
                    shouldPushWidget = shouldPushWidget,
                )
            }
        }
    }

    /**
     * Writes step-sensor-derived numbers onto the widget snapshot (only while running), then updates the
     * ongoing notification. Nothing happens unless [shouldPushWidget] is set.
     */
    private suspend fun persistHardwareStepIncrement(
        ctx: Context,
        totalSessionSteps: Int,
        sessionAccumulatedSteps: Int,
        segmentStartHwSteps: Int,
        currentSegmentDeltaSteps: Int,
        speedKmh: Float,
        burnedKcalAcc: Float,
        shouldPushWidget: Boolean,
    ) {
        if (shouldPushWidget) {
            // Set even when the snapshot below is left unchanged because the workout is not running.
            lastPushedTotalSteps = totalSessionSteps
            // RUNNING is checked against the stored state inside the update, not against a copy held
            // by the caller.
            SportWidgetStore.updateStateAndRefresh(ctx) { cur ->
                if (cur.workoutState != WorkoutState.RUNNING) cur
                else
                    cur.copy(
                        sessionAccumulatedSteps = sessionAccumulatedSteps,
                        segmentStartHwSteps = segmentStartHwSteps,
                        currentSegmentDeltaSteps = currentSegmentDeltaSteps,
                        currentSpeedKmh = speedKmh,
                        sessionBurnedKcal = burnedKcalAcc,
                    )
            }
            // The notification shows totalSessionSteps whatever the workout state.
            updateOngoingNotification(totalSessionSteps)
        }
    }

    /**
     * Recovers a walking-route distance from the current and target GCJ coordinates in the initial
     * snapshot: when a destination is set and no usable cached polyline exists, fetches a free
     * walking route and stores its distance on the snapshot.
     */
    private suspend fun syncInitialSnapshot(initialSnap: SportWidgetSnapshot, ctx: Context) {
        if (!initialSnap.hasDestination) return
        // Fewer than two cached points cannot form a route, so they trigger a fetch.
        if (AmapWebApiClient.loadCachedRoutePolyline(ctx).size >= 2) return

        // A null route ends without writing.
        val route =
            AmapWebApiClient.fetchFreeWalkingRoute(
                ctx,
                initialSnap.curGcjLng,
                initialSnap.curGcjLat,
                initialSnap.targetGcjLng,
                initialSnap.targetGcjLat,
            )
                ?: return

        // Only the distance is written, and all other fields keep their current values.
        SportWidgetStore.updateStateAndRefresh(ctx) { cur ->
            cur.copy(
                amapWalkingMeters = route.distanceMeters,
            )
        }
    }

    override fun onLocationChanged(location: Location) {
        val nowMs = System.currentTimeMillis()
        if (location.hasSpeed()) {
            // GPS speed is converted from m/s to km/h and accepted in 0..25. Fixes at or above 0.8
            // km/h also pull the displayed speed 60% toward GPS; for example, 5.0 and 7.0 give
            // 6.2.
            val gpsKmh = location.speed * 3.6f
            if (gpsKmh in 0f..25f) {
                latestGpsSpeedKmh = gpsKmh
                latestGpsSpeedAtMs = nowMs
                if (gpsKmh >= 0.8f) {
                    latestComputedSpeedKmh = if (latestComputedSpeedKmh > 0.3f) {
                        latestComputedSpeedKmh * 0.4f + gpsKmh * 0.6f
                    } else {
                        gpsKmh
                    }
                }
            }
        }

        // Stored positions, map requests and route requests all use these converted coordinates,
        // not the raw fix.
        val gcj = Wgs84ToGcj02Util.wgs84ToGcj02(location.latitude, location.longitude)
        // GPS altitude is used only without a barometer and when it is more than 0.1 m from zero.
        // It is rounded and clamped like the barometer path.
        val gpsAltInt = if (!hasBarometer && location.hasAltitude() && kotlin.math.abs(location.altitude) > 0.1) {
            location.altitude.roundToInt().coerceIn(-200, 9000)
        } else null

        serviceScope.launch {
            AmapWebApiClient.appendGpsTrackPoint(applicationContext, gcj.lat, gcj.lng)

            val snap = SportWidgetStore.loadSnapshot(applicationContext)
            // Each field starts from its stored value, so a step below that fails leaves that
            // field unchanged in the final write.
            var curNameToSave = snap.curLocationName.ifBlank { "当前位置" }
            var curWalkingToSave = snap.amapWalkingMeters
            var curLastMapLat = snap.lastMapGcjLat
            var curLastMapLng = snap.lastMapGcjLng
            var curLastMapTargetLat = snap.lastMapTargetLat
            var curLastMapTargetLng = snap.lastMapTargetLng

            if (snap.hasDestination) {
                // With a destination, whether the map is refreshed is left to
                // shouldRefreshStaticMap. When a refresh is due, the place name, walking route
                // distance and static map are refreshed in that order.
                val needUpdMap = AmapWebApiClient.shouldRefreshStaticMap(
                    applicationContext, false, gcj.lat, gcj.lng, snap.targetGcjLat, snap.targetGcjLng,
                    snap.lastMapGcjLat, snap.lastMapGcjLng, snap.lastMapTargetLat, snap.lastMapTargetLng
                )

                if (needUpdMap) {
                    val reverseName = AmapWebApiClient.reverseGeocodePlaceName(gcj.lat, gcj.lng, applicationContext)
                    // Blank names and names starting with the map-pick prefix do not replace the
                    // saved name.
                    if (reverseName.isNotBlank() && !reverseName.startsWith("地图选点(")) {
                        curNameToSave = reverseName
                    }

                    val route = AmapWebApiClient.fetchFreeWalkingRoute(
                        applicationContext, gcj.lng, gcj.lat, snap.targetGcjLng, snap.targetGcjLat
                    )
                    if (route != null) {
                        curWalkingToSave = route.distanceMeters
                    }

                    // Remaining distance for the map is the route distance when nonnegative,
                    // otherwise a straight-line fallback.
                    val remainM = curWalkingToSave.takeIf { it >= 0f }
                        ?: SportCalculator.computeStraightLineFallbackMeters(
                            gcj.lat, gcj.lng, snap.targetGcjLat, snap.targetGcjLng
                        )

                    val mapDownloaded = AmapWebApiClient.downloadAndCacheStaticMap(
                        context = applicationContext,
                        curGcjLng = gcj.lng,
                        curGcjLat = gcj.lat,
                        targetGcjLng = snap.targetGcjLng,
                        targetGcjLat = snap.targetGcjLat,
                        targetName = snap.targetName,
                        remainMeters = remainM,
                        routePointsOverride = route?.polylineGcj,
                    )
                    // The map anchor only advances when the download succeeded, so a failed
                    // download is retried on a later fix.
                    if (mapDownloaded) {
                        curLastMapLat = gcj.lat
                        curLastMapLng = gcj.lng
                        curLastMapTargetLat = snap.targetGcjLat
                        curLastMapTargetLng = snap.targetGcjLng
                    }
                }
            } else {
                var needUpdBasicMap = false
                // Without a destination, the mini map is redrawn in three cases. These are: the
                // last map point is over 100 m away, no map point is stored (both coordinates
                // zero), or the cached map file is missing.
                if (snap.lastMapGcjLat != 0.0 || snap.lastMapGcjLng != 0.0) {
                    val results = FloatArray(1)
                    Location.distanceBetween(
                        snap.lastMapGcjLat, snap.lastMapGcjLng, gcj.lat, gcj.lng, results
                    )
                    if (results[0] > 100f) {
                        needUpdBasicMap = true
                    }
                } else {
                    needUpdBasicMap = true
                }

                if (needUpdBasicMap || !AmapWebApiClient.getCurrentMapCacheFile(applicationContext).exists()) {
                    val reverseName = AmapWebApiClient.reverseGeocodePlaceName(gcj.lat, gcj.lng, applicationContext)
                    if (reverseName.isNotBlank() && !reverseName.startsWith("地图选点(")) {
                        curNameToSave = reverseName
                    }
                    val basicCached = AmapWebApiClient.cacheCurrentLocationMiniMap(
                        context = applicationContext, curGcjLat = gcj.lat, curGcjLng = gcj.lng, curLocationName = curNameToSave
                    )
                    if (basicCached) {
                        curLastMapLat = gcj.lat
                        curLastMapLng = gcj.lng
                    }
                }
            }

            // The final write keeps speed only while running. For altitude it prefers GPS
            // altitude, then (without a barometer, whose readings are stored) the cached weather
            // elevation, then the stored value.
            val meteoElev = MinduRepository.loadCachedWeather(applicationContext).elevationMeters
            SportWidgetStore.updateStateAndRefresh(applicationContext) { s ->
                s.copy(
                    currentSpeedKmh = if (s.workoutState == WorkoutState.RUNNING) latestComputedSpeedKmh else 0f,
                    altitudeMeters = gpsAltInt ?: meteoElev?.takeIf { !hasBarometer } ?: s.altitudeMeters,
                    curLocationName = curNameToSave,
                    curGcjLat = gcj.lat,
                    curGcjLng = gcj.lng,
                    amapWalkingMeters = curWalkingToSave,
                    lastMapGcjLat = curLastMapLat,
                    lastMapGcjLng = curLastMapLng,
                    lastMapTargetLat = curLastMapTargetLat,
                    lastMapTargetLng = curLastMapTargetLng,
                )
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }

    override fun onProviderEnabled(provider: String) { }

    override fun onProviderDisabled(provider: String) { }
}
