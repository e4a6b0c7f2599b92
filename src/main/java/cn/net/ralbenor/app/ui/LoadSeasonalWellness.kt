/*
 * Fetches seasonal wellness data and, on success, updates the UI state, caches the result and
 * refreshes every season widget, while a failure changes nothing.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.SeasonalWellnessData
import cn.net.ralbenor.app.widget.MinduSeasonWidgetProvider

private suspend fun loadSeasonalWellness(
    context: Context,
    seasonalWellness: MutableState<SeasonalWellnessData?>,
) {
    MinduRepository.fetchSeasonalWellness(context)
        .onSuccess {
            seasonalWellness.value = it
            MinduRepository.saveCachedSeasonalWellness(context, it)
            // Widgets are refreshed only after a successful fetch.
            MinduSeasonWidgetProvider.refreshAllWidgets(context)
        }
}
