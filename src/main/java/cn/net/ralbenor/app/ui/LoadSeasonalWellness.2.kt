/*
 * Fetches seasonal wellness data and, on success, publishes it to the UI state, saves it to the
 * cache and refreshes every season widget.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.SeasonalWellnessData
import cn.net.ralbenor.app.widget.MinduSeasonWidgetProvider

internal suspend fun loadSeasonalWellness(ctx: Context, seasonalWellness: MutableState<SeasonalWellnessData?>) {
    // On failure nothing here runs, so the state and cache keep their previous values.
    MinduRepository.fetchSeasonalWellness(ctx)
        .onSuccess { d ->
            seasonalWellness.value = d
            MinduRepository.saveCachedSeasonalWellness(ctx, d)
            MinduSeasonWidgetProvider.refreshAllWidgets(ctx)
        }
}
