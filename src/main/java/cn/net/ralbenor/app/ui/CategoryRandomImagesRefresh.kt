/*
 * Refreshes the category list and each category's random image in Compose state, and keeps the old
 * values whenever a fetch yields nothing.
 */
package cn.net.ralbenor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduCategory

internal suspend fun categoryRandomImagesRefresh(
    context: Context,
    allCategories: MutableState<List<MinduCategory>>,
    categoryRandomImages: MutableState<Map<Int, String>>
) {
            val freshCategories = MinduRepository.fetchCategories().getOrNull()
            // A failed or empty fetch keeps the old list, and the image refresh below then runs
            // over that list.
            if (!freshCategories.isNullOrEmpty()) {
                allCategories.value = freshCategories
            }
            val refreshedPicks = MinduRepository.refreshCategoryRandomImages(
                context,
                allCategories.value,
                categoryRandomImages.value
            )
            if (refreshedPicks.isNotEmpty()) {
                // The map plus keeps picks that were not refreshed, and a refreshed key takes its
                // new image.
                categoryRandomImages.value = categoryRandomImages.value + refreshedPicks
            }
}
