/*
 * Runs a periodic background job that polls the repository, then redraws both widget kinds when
 * the cached weather is stale. ensurePeriodicScheduled enqueues the job under a single unique
 * name. Only a failure to read the cached weather makes WorkManager retry the run.
 */
package cn.net.ralbenor.app.service

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.widget.MinduClockCalendarWidgetProvider
import cn.net.ralbenor.app.widget.MinduSeasonWidgetProvider
import java.util.concurrent.TimeUnit

class MinduArticlePollWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val appCtx = applicationContext
        // Poll failures are swallowed, so a failed poll alone still ends the run as success.
        runCatching {
            MinduRepository.pollLatestAndNotifyIfNeeded(appCtx, forcePushCurrent = false)
        }
        try {
            val w = MinduRepository.loadCachedWeather(appCtx)
            // Refresh widgets when the cached weather is missing or older than one hour
            val stale =
                w.fetchedAtMillis <= 0L ||
                    (System.currentTimeMillis() - w.fetchedAtMillis) >= 3_600_000L
            // Example: weather fetched 50 minutes ago gives 3,000,000 ms, below the threshold, so
            // the widgets are left alone. A timestamp of zero or less is always stale.
            if (stale) {
                runCatching {
                    MinduSeasonWidgetProvider.refreshAllWidgets(appCtx)
                    MinduClockCalendarWidgetProvider.refreshAllWidgets(appCtx)
                }
            }
            return Result.success()
        } catch (_: Exception) {
            return Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "mindu_article_poll_periodic_15m"

        fun ensurePeriodicScheduled(context: Context) {
            runCatching {
                val appContext = context.applicationContext
                // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
                // The CONNECTED constraint holds each run until a network is available.
                val request = PeriodicWorkRequest.Builder(MinduArticlePollWorker::class.java, 15, TimeUnit.MINUTES)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .build()
                // KEEP leaves an already enqueued job with this name untouched, so repeated calls
                // do not reset its timing. Any scheduling exception is swallowed.
                WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                    UNIQUE_WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request
                )
            }
        }
    }
}
