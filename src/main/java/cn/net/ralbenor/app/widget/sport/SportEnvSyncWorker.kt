/*
 * Refreshes the sport widget's environment data in the background. The worker reads the saved
 * widget snapshot, locates the device, queries Open-Meteo, works out altitude and a place name,
 * and optionally caches a static map, writing the results back through SportWidgetStore. doWork
 * only throttles runs during a running workout and otherwise delegates to
 * syncEnvironmentFromOpenMeteo. That method saves state twice: once before the slow map work and
 * once after it. The companion schedules a 30-minute periodic run and an on-demand run under
 * separate unique names, so neither replaces the other.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import cn.net.ralbenor.app.data.MinduRepository
import java.util.concurrent.TimeUnit

/**
 * 同步工作器：读取系统定位与海拔，请求 Open-Meteo 更新气象环境数据；
 * 按需刷新高德静态地图缓存；
 * 并刷新桌面小部件状态。
 */
class SportEnvSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val appCtx = applicationContext
        return try {
            val snap = SportWidgetStore.loadSnapshot(appCtx)
            val now = System.currentTimeMillis()

            // 运动进行中时，距上次同步不足 8 分钟则跳过
            val syncGapMs = 8 * 60 * 1000L
            // Only a RUNNING workout is throttled, and a zero timestamp (never synced) always
            // proceeds. Example: last sync 300000 ms ago is under 480000, so the run ends as
            // success without touching the network.
            if (
                snap.workoutState == WorkoutState.RUNNING &&
                snap.lastOpenMeteoSyncAtMs > 0L &&
                now - snap.lastOpenMeteoSyncAtMs < syncGapMs
            ) {
                return Result.success()
            }

            syncEnvironmentFromOpenMeteo(appCtx)
            Result.success()
        } catch (_: Exception) {
            // Any exception from loading or syncing lands here. A widget refresh is still
            // attempted, and its own failure is swallowed so that retry is always returned and
            // WorkManager backs off and reruns.
            try {
                SportWidgetStore.touchAndRefreshAll(appCtx)
            } catch (_: Throwable) {
                // 刷新失败时忽略，交由重试处理
            }
            Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_PERIODIC_WORK_NAME = "mindu_sport_env_periodic_30m"
        private const val UNIQUE_IMMEDIATE_WORK_NAME = "mindu_sport_env_immediate"

        /**
         * 执行一次环境同步：定位、Open-Meteo 天气、海拔、地名与地图缓存，
         * 并写回小部件状态后刷新。
         */
        suspend fun syncEnvironmentFromOpenMeteo(context: Context) {
            val appCtx = context.applicationContext
            val snap = SportWidgetStore.loadSnapshot(appCtx)

            val loc = SportHardwareHelper.readBestLocation(appCtx, false)
            // With a fresh fix, the WGS84 reading is converted to GCJ-02 for the map and geocoding
            // calls. Without one, the coordinates stored in the snapshot are reused.
            val outGpsGcj = loc?.let { Wgs84ToGcj02Util.wgs84ToGcj02(it.latitude, it.longitude) }
                ?: Wgs84ToGcj02Util.GcjPoint(snap.curGcjLat, snap.curGcjLng)
            // Open-Meteo is given WGS84 values; GcjPoint here only carries the raw fix's lat/lng.
            // Without a fix, the stored GCJ point is converted back to WGS84.
            val wgsForMeteo = loc?.let { Wgs84ToGcj02Util.GcjPoint(it.latitude, it.longitude) }
                ?: Wgs84ToGcj02Util.gcj02ToWgs84(outGpsGcj.lat, outGpsGcj.lng)

            val weather = MinduRepository.fetchOpenMeteoWeather(
                appCtx,
                wgsForMeteo.lat,
                wgsForMeteo.lng
            )

            // The result can be null. The saves then fall back to Open-Meteo's elevation and
            // finally to the previous altitude.
            val finalAltitude = SportHardwareHelper.readCurrentAltitudeMeters(
                appCtx,
                weather.seaLevelPressureHpa,
                weather.elevationMeters,
            )

            var curName = snap.curLocationName
            // Reverse geocoding runs only for a new fix or when the stored name is blank or the
            // default label, so a cached name survives offline runs without a fix.
            if (loc != null || curName.isBlank() || curName == "当前位置") {
                val rev = AmapWebApiClient.reverseGeocodePlaceName(
                    outGpsGcj.lat,
                    outGpsGcj.lng,
                    appCtx
                )
                // 逆地理编码返回占位名时保留原名称
                if (rev.isNotBlank() && !rev.startsWith("地图选点(")) {
                    curName = rev
                }
            }
            if (curName.isBlank()) curName = "当前位置"

            // This first save publishes the new position, name and altitude before the map network
            // calls, which may be slow or throw.
            val preSaveTs = System.currentTimeMillis()
            SportWidgetStore.updateStateAndRefresh(appCtx) { cur ->
                cur.copy(
                    lastOpenMeteoSyncAtMs = preSaveTs,
                    altitudeMeters = finalAltitude ?: weather.elevationMeters ?: cur.altitudeMeters,
                    curLocationName = curName,
                    curGcjLat = outGpsGcj.lat,
                    curGcjLng = outGpsGcj.lng,
                )
            }

            // These start from the snapshot, so a skipped refresh or a failed download rewrites
            // the same values in the final save.
            var mapDrawWalkM = snap.amapWalkingMeters
            var mLat = snap.lastMapGcjLat
            var mLng = snap.lastMapGcjLng
            var tLat = snap.lastMapTargetLat
            var tLng = snap.lastMapTargetLng

            if (snap.hasDestination) {
                // The worker always passes forceRefresh = false. The current and target points are
                // compared against the points the cached map was drawn for.
                val doRefresh = AmapWebApiClient.shouldRefreshStaticMap(
                    appCtx,
                    forceRefresh = false,
                    curGcjLat = outGpsGcj.lat,
                    curGcjLng = outGpsGcj.lng,
                    targetGcjLat = snap.targetGcjLat,
                    targetGcjLng = snap.targetGcjLng,
                    lastMapGcjLat = snap.lastMapGcjLat,
                    lastMapGcjLng = snap.lastMapGcjLng,
                    lastMapTargetLat = snap.lastMapTargetLat,
                    lastMapTargetLng = snap.lastMapTargetLng,
                )
                if (doRefresh) {
                    val routeRes = AmapWebApiClient.fetchFreeWalkingRoute(
                        appCtx,
                        outGpsGcj.lng,
                        outGpsGcj.lat,
                        snap.targetGcjLng,
                        snap.targetGcjLat,
                    )
                    // A failed route request keeps the previous walking distance.
                    if (routeRes != null) mapDrawWalkM = routeRes.distanceMeters
                    // A negative distance is replaced by a straight-line estimate for the map's
                    // label.
                    val remainMeters = mapDrawWalkM.takeIf { it >= 0f } ?: SportCalculator.computeStraightLineFallbackMeters(
                        outGpsGcj.lat,
                        outGpsGcj.lng,
                        snap.targetGcjLat,
                        snap.targetGcjLng
                    )
                    val cacheOk = AmapWebApiClient.downloadAndCacheStaticMap(
                        appCtx,
                        outGpsGcj.lng,
                        outGpsGcj.lat,
                        snap.targetGcjLng,
                        snap.targetGcjLat,
                        snap.targetName,
                        remainMeters,
                        routePointsOverride = routeRes?.polylineGcj
                    )
                    // The map anchors advance only after a successful cache write. Later refresh
                    // checks therefore compare against the map that is actually on disk.
                    if (cacheOk) {
                        mLat = outGpsGcj.lat
                        mLng = outGpsGcj.lng
                        tLat = snap.targetGcjLat
                        tLng = snap.targetGcjLng
                    }
                }
            } else {
                // Without a destination, a mini map is drawn only when no cached file exists, and
                // the target anchors are left unchanged.
                val curMapFile = AmapWebApiClient.getCurrentMapCacheFile(appCtx)
                if (!curMapFile.exists()) {
                    val cacheOk = AmapWebApiClient.cacheCurrentLocationMiniMap(appCtx, outGpsGcj.lat, outGpsGcj.lng, curName)
                    if (cacheOk) {
                        mLat = outGpsGcj.lat
                        mLng = outGpsGcj.lng
                    }
                }
            }

            val postSaveTs = System.currentTimeMillis()
            // This final save repeats the first save's fields and adds the map fields. The sync
            // timestamp marks the end of the whole run, including the map work.
            SportWidgetStore.updateStateAndRefresh(appCtx) { cur ->
                cur.copy(
                    lastOpenMeteoSyncAtMs = postSaveTs,
                    altitudeMeters = finalAltitude ?: weather.elevationMeters ?: cur.altitudeMeters,
                    curLocationName = curName,
                    curGcjLat = outGpsGcj.lat,
                    curGcjLng = outGpsGcj.lng,
                    amapWalkingMeters = mapDrawWalkM,
                    lastMapGcjLat = mLat,
                    lastMapGcjLng = mLng,
                    lastMapTargetLat = tLat,
                    lastMapTargetLng = tLng,
                )
            }
        }

        /**
         * 每 30 分钟调度一次环境同步，已存在时保留原任务。
         */
        fun ensurePeriodicScheduled(context: Context) {
            runCatching {
                // The network is not required, so runs also happen offline. Failing network calls
                // then lead to Result.retry. KEEP leaves an existing schedule and its timing
                // untouched.
                val request = PeriodicWorkRequest.Builder(
                    SportEnvSyncWorker::class.java,
                    30,
                    TimeUnit.MINUTES,
                )
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                            .build(),
                    )
                    .build()
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniquePeriodicWork(
                        UNIQUE_PERIODIC_WORK_NAME,
                        ExistingPeriodicWorkPolicy.KEEP,
                        request,
                    )
            }
        }

        fun enqueueImmediateSync(context: Context) {
            runCatching {
                // REPLACE cancels any pending or running immediate request and enqueues a fresh
                // one, so repeated taps collapse into one sync. The separate name leaves the
                // periodic schedule alone. runCatching discards any enqueue failure silently.
                val request = OneTimeWorkRequest.Builder(SportEnvSyncWorker::class.java).build()
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniqueWork(
                        UNIQUE_IMMEDIATE_WORK_NAME,
                        ExistingWorkPolicy.REPLACE,
                        request
                    )
            }
        }
    }
}
