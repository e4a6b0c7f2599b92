/*
 * Holds a seasonal wellness widget's title, solar term, summary and linked target post.
 */
package cn.net.ralbenor.app.model

/**
 * Every field has a default except linkedArticle, so callers must always supply it.
 */
data class SeasonalWellnessData(
    val widgetTitle: String = "时令与养生",
    val solarTerm: String = "立冬",
    val summaryText: String = "立冬时节，福州迎来橄榄、柚子、山茶的“小秋收”，民间常制“余甘露”等药茶清咽润肺、生津消食。入冬气温渐降，养生宜敛阴护阳、温补脾肾，日常注意头颈背足保暖，晚饭后可温水泡脚、早卧晚起以养藏冬气。",
    val targetPostId: Int = 8655,
    val targetUrl: String = "https://news.example/?p=8655",
    val linkedArticle: MinduArticle
)
