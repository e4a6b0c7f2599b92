/*
 * Fetches categories once, keeps top-level ones that have posts, and builds each MinduCategory
 * from API text plus preset colour, phrase and banner. The kept list is ordered by post count, and
 * the preset list is used when nothing qualifies.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduCategory
import cn.net.ralbenor.app.model.MinduPresetCategories
import org.json.JSONArray

/**
 * 获取有文章的顶级分类，描述缺失时用预设补全，并附加配色与封面；无结果时返回预设分类。
 */
internal fun fetchCategories(): Result<List<MinduCategory>> {
    return try {
        val url = "https://www.site.example/index.php?rest_route=/wp/v2/categories&per_page=50&_fields=id,name,description,count,parent"
        val json = MinduRepository.httpGet(url)
        val arr = JSONArray(json)
        val cats = mutableListOf<MinduCategory>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val id = o.optInt("id")
            val count = o.optInt("count", 0)
            val parent = o.optInt("parent", 0)
            // A category with count 3 but parent 7 is a child and is skipped, as is any with count
            // 0.
            if (count > 0 && parent <= 0) {
                val name = MinduRepository.cleanHtmlText(o.optString("name", ""))
                val apiDesc = MinduRepository.cleanHtmlText(o.optString("description", "")).trim()
                val preset = MinduPresetCategories.getCategoryById(id)
                val phrase = MinduPresetCategories.getEightCharPhrase(id)
                // API description wins when non-blank after cleaning; otherwise the preset text,
                // then a fixed default when no preset matches the id.
                val desc = when {
                    apiDesc.isNotBlank() -> apiDesc
                    else -> preset?.description ?: "福州十邑特色乡土文化专栏"
                }
                val color = preset?.badgeColor ?: MinduPresetCategories.getCategoryColor(id)
                val bannerUrl = preset?.bannerImageUrl.orEmpty()
                cats.add(
                    MinduCategory(
                        id,
                        name,
                        desc,
                        count,
                        0,
                        color,
                        phrase,
                        bannerUrl,
                        phrase
                    )
                )
            }
        }
        // Ties keep API order because the sort is stable; e.g. counts 2, 9, 2 become 9, 2, 2.
        if (cats.size > 1) {
            cats.sortByDescending { it.count }
        }
        // An empty filtered list means the preset categories are returned, still as success.
        Result.success(if (cats.isNotEmpty()) cats else MinduPresetCategories.getAllCategories())
    } catch (e: Exception) {
        Result.failure(e)
    }
}
