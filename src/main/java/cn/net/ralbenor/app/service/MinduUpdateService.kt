/*
 * Keeps a started service polling the repository once a minute on an IO coroutine and redrawing
 * both widget kinds about hourly. Every start also schedules the periodic worker, so polling can
 * go on through WorkManager after this service stops. onDestroy cancels the scope, which ends the
 * loop at its next delay.
 */
package cn.net.ralbenor.app.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.widget.MinduClockCalendarWidgetProvider
import cn.net.ralbenor.app.widget.MinduSeasonWidgetProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MinduUpdateService : Service() {

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set by the first startPollingLoop call. On a normal start, onCreate and onStartCommand both
     * call it, and the second call must not launch another loop.
     */
    private var isLoopRunning = false

    override fun onCreate() {
        super.onCreate()
        MinduArticlePollWorker.ensurePeriodicScheduled(applicationContext)
        startPollingLoop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MinduArticlePollWorker.ensurePeriodicScheduled(applicationContext)
        startPollingLoop()
        // The system does not recreate this service after killing it. Polling then rests on the
        // periodic worker.
        return START_NOT_STICKY
    }

    private fun startPollingLoop() {
        if (isLoopRunning) return
        isLoopRunning = true

        serviceScope.launch {
            var minuteCounter = 0
            val w = MinduRepository.loadCachedWeather(applicationContext)
            // Refresh widgets when the cached weather is missing or older than one hour
            val stale =
                w.fetchedAtMillis <= 0L ||
                    (System.currentTimeMillis() - w.fetchedAtMillis) >= 3_600_000L
            if (stale) {
                runCatching {
                    MinduSeasonWidgetProvider.refreshAllWidgets(applicationContext)
                    MinduClockCalendarWidgetProvider.refreshAllWidgets(applicationContext)
                }
            }
            while (isActive) {
                delay(60_000)
                minuteCounter++

                runCatching {
                    MinduRepository.pollLatestAndNotifyIfNeeded(applicationContext, forcePushCurrent = false)
                }

                // minuteCounter counts loop passes, so this refresh runs on passes 60, 120 and so
                // on, about hourly, whatever the weather's age.
                if (minuteCounter % 60 == 0) {
                    runCatching {
                        MinduSeasonWidgetProvider.refreshAllWidgets(applicationContext)
                        MinduClockCalendarWidgetProvider.refreshAllWidgets(applicationContext)
                    }
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // TRIM_MEMORY_UI_HIDDEN and every higher level stop the service once the app's UI is
        // hidden.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            stopSelf()
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * stopSelf(startId) stops the service only if startId is the latest start request.
     */
    override fun onTimeout(startId: Int) {
        stopSelf(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf(startId)
    }

    override fun onDestroy() {
        isLoopRunning = false
        serviceScope.cancel()
        super.onDestroy()
    }
}
