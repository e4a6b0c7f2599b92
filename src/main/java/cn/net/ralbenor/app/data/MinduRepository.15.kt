/*
 * Declares a singleton repository that holds a private weather-station record and a public bundle
 * of category archive sync results.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle

object MinduRepository {

    private data class ChinaWeatherStation(
        val cityCode: String,
        val lat: Double,
        val lng: Double,
        val baseElevationMeters: Int,
    )

    /**
     * Every field defaults to empty, so a partial result can be built by naming only the known
     * fields. Both maps are keyed by post id.
     */
    data class CategoryWebArchiveSync(
        val topViewedArticles: List<MinduArticle> = emptyList(),
        val latestFeaturedImageUrl: String = "",
        val introDescription: String = "",
        val likesByPostId: Map<Int, Int> = emptyMap(),
        val viewsByPostId: Map<Int, Int> = emptyMap(),
    )
}
