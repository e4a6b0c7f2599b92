/*
 * Supplies two fixed lists of MinduArticle values built entirely from literals in the code: seven
 * articles from getFallbackStickyArticles and three from getFallbackArticles. Neither method reads
 * a network, a file or any field, so results never vary between calls, and the two methods may be
 * called in any order or repeatedly. Each article carries its display text already formatted,
 * including date strings, section name and read duration, plus a list of ContentBlock values that
 * forms its body. Both lists are ordered newest first, and within each list the ids fall as the
 * order goes on.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.ContentBlock
import cn.net.ralbenor.app.model.MinduArticle

/**
 * The class holds no fields and takes no constructor arguments, so an instance has no state to
 * share or initialise, and any number of instances return the same content. Changing the article
 * content means editing the literals below, since nothing here is loaded at run time.
 */
class MinduRepository(
) {
    /**
     * Returns the seven articles for the sticky group, with ids descending from 27566 to 27460,
     * and the three date strings of each entry naming the same day. These entries omit isFeatured,
     * so they take whatever default MinduArticle declares, unlike the three in
     * getFallbackArticles, which set it to false explicitly. Every viewCount is 0. Each
     * categoryIds list has one element, paired by position with the one name in categoryNames; for
     * example, 10 goes with the single category name of entry 27566.
     */
    fun getFallbackStickyArticles(): List<MinduArticle> {
        // A new list and new article objects are built on each call, so nothing a caller does to
        // one result carries into the next. Only the two entries whose sectionName is enclosed in
        // book-title marks, 27566 and 27531, open with a SubtitleAuthor block repeating that
        // sectionName; the other five start straight with a Paragraph. Each Paragraph repeats
        // either the whole summary or only its first sentence. For example, entry 27537's
        // paragraph stops at the first full stop of its summary, while entry 27534's summary is
        // one sentence and is repeated whole.
        return listOf(
            MinduArticle(
                id = 27566,
                title = "将服下的年轻人",
                summary = "在中原与闽越交融的岁月里，闽都的民间信俗如同榕树盘错的根系，深植于这片土地的肌理之中。",
                publishDate = "2026年10月30日",
                publishDateTime = "10-30 14:20",
                weekDate = "10/30 周五",
                viewCount = 0,
                sectionName = "《平话》",
                readDuration = "3 分钟",
                url = "https://www.news-portal.example/?p=27566",
                coverUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct2026103000144-608x350.png",
                categoryIds = listOf(10),
                categoryNames = listOf("文化创新"),
                authorOrSubtitle = "",
                blocks = listOf(
                    ContentBlock.SubtitleAuthor("《平话》"),
                    ContentBlock.Paragraph(text = "在中原与闽越交融的岁月里，闽都的民间信俗如同榕树盘错的根系，深植于这片土地的肌理之中。")
                )
            ),
            MinduArticle(
                id = 27537,
                title = "圆照井出杉木",
                summary = "薄雾未散的时候，马透平原上还罩着一层冷冰冰的青灰色。善缘法师拄着一根打了铁箍的禅杖，在连江马鼻的泥路上走着。",
                publishDate = "2026年10月30日",
                publishDateTime = "10-30 11:15",
                weekDate = "10/30 周五",
                viewCount = 0,
                sectionName = "东南文苑",
                readDuration = "3 分钟",
                url = "https://www.news-portal.example/?p=27537",
                coverUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct2026103000142-608x350.png",
                categoryIds = listOf(1),
                categoryNames = listOf("闽都故事"),
                authorOrSubtitle = "",
                blocks = listOf(
                    ContentBlock.Paragraph(text = "薄雾未散的时候，马透平原上还罩着一层冷冰冰的青灰色。")
                )
            ),
            MinduArticle(
                id = 27534,
                title = "七爷要看戏",
                summary = "这日清晨，岛上的戏台前还没掀起幕布，倒是班主老陈围着水井连喝了两大碗凉茶。",
                publishDate = "2026年10月30日",
                publishDateTime = "10-30 10:30",
                weekDate = "10/30 周五",
                viewCount = 0,
                sectionName = "东南文苑",
                readDuration = "3 分钟",
                url = "https://www.news-portal.example/?p=27534",
                coverUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct2026103000141-608x350.png",
                categoryIds = listOf(1),
                categoryNames = listOf("闽都故事"),
                authorOrSubtitle = "",
                blocks = listOf(
                    ContentBlock.Paragraph(text = "这日清晨，岛上的戏台前还没掀起幕布，倒是班主老陈围着水井连喝了两大碗凉茶。")
                )
            ),
            MinduArticle(
                id = 27531,
                title = "不张扬的秋色",
                summary = "福州的秋风向来悄无声息。它从不预告，只凭一阵微凉的晚风，便将秋意漫不经心地吹进坊巷与山林。",
                publishDate = "2026年10月29日",
                publishDateTime = "10-29 16:40",
                weekDate = "10/29 周四",
                viewCount = 0,
                sectionName = "《遇见福州》",
                readDuration = "3 分钟",
                url = "https://www.news-portal.example/?p=27531",
                coverUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct2026102912147-608x350.png",
                categoryIds = listOf(14),
                categoryNames = listOf("时令物语"),
                authorOrSubtitle = "",
                blocks = listOf(
                    ContentBlock.SubtitleAuthor("《遇见福州》"),
                    ContentBlock.Paragraph(text = "福州的秋风向来悄无声息。它从不预告，只凭一阵微凉的晚风，便将秋意漫不经心地吹进坊巷与山林。")
                )
            ),
            MinduArticle(
                id = 27513,
                title = "秋光将尽话霜降",
                summary = "霜降是秋季的最后一个节气，榕城秋意渐浓，柿红栗香满街巷。",
                publishDate = "2026年10月29日",
                publishDateTime = "10-29 12:14",
                weekDate = "10/29 周四",
                viewCount = 0,
                sectionName = "东南文苑",
                readDuration = "3 分钟",
                url = "https://www.news-portal.example/?p=27513",
                coverUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct2026102912144-380x220.png",
                categoryIds = listOf(14),
                categoryNames = listOf("时令物语"),
                authorOrSubtitle = "",
                blocks = listOf(
                    ContentBlock.Paragraph(text = "霜降是秋季的最后一个节气，榕城秋意渐浓，柿红栗香满街巷。")
                )
            ),
            MinduArticle(
                id = 27507,
                title = "独木成阴",
                summary = "福州多榕，千百年来的古榕独木成林，气根垂地，庇佑一方水土与坊巷人家。",
                publishDate = "2026年10月28日",
                publishDateTime = "10-28 12:17",
                weekDate = "10/28 周三",
                viewCount = 0,
                sectionName = "东南文苑",
                readDuration = "3 分钟",
                url = "https://www.news-portal.example/?p=27507",
                coverUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct202610281217-380x220.png",
                categoryIds = listOf(101),
                categoryNames = listOf("牛吃麦"),
                authorOrSubtitle = "",
                blocks = listOf(
                    ContentBlock.Paragraph(text = "福州多榕，千百年来的古榕独木成林，气根垂地，庇佑一方水土与坊巷人家。")
                )
            ),
            MinduArticle(
                id = 27460,
                title = "正月林浦迎泰山",
                summary = "每年一入正月，仓山林浦村的空气里便早早酝酿起一股躁动而虔诚的热气。等到正月十七的鞭炮声在濂江畔炸响，全村最盛大、最古老的迎泰山民俗便拉开了帷幕。",
                publishDate = "2026年10月26日",
                publishDateTime = "10-26 14:28",
                weekDate = "10/26 周一",
                viewCount = 0,
                sectionName = "东南文苑",
                readDuration = "3 分钟",
                url = "https://www.news-portal.example/?p=27460",
                coverUrl = "https://www.news-portal.example/wp-content/uploads/2026/10/oct20261026001428-380x220.png",
                categoryIds = listOf(97),
                categoryNames = listOf("民风民俗"),
                authorOrSubtitle = "",
                blocks = listOf(
                    ContentBlock.Paragraph(text = "每年一入正月，仓山林浦村的空气里便早早酝酿起一股躁动而虔诚的热气。")
                )
            )
        )
    }

    /**
     * Returns three articles, ids 27734, 27724 and 27716, in newest-first order; the last two
     * share a publish day and are ordered by their time strings. Each sets isFeatured to false
     * explicitly rather than relying on a default.
     */
    fun getFallbackArticles(): List<MinduArticle> {
        // Here every article's blocks open with a SubtitleAuthor block whose text equals that
        // article's sectionName, followed by one or two Paragraph blocks. The paragraphs track the
        // summary differently per entry. In 27734, the first paragraph equals the summary and a
        // second adds text not found in it. In 27724, the summary's first two comma-separated
        // phrases become two short paragraphs. In 27716, a single paragraph equals the summary. As
        // with the sticky list, the list and its objects are created anew on each call.
        return listOf(
            MinduArticle(
                id = 27734,
                title = "闽都无雪亦知冬",
                summary = "日历翻过十一月的第一周，北方那些关于初雪、薄冰和冻土的消息便隔着屏幕漫过来。而在福州，立冬常常是个不动声色的词。",
                publishDate = "2026年11月7日",
                publishDateTime = "11-07 12:11",
                weekDate = "11/07 周六",
                viewCount = 0,
                sectionName = "东南文苑",
                readDuration = "3 分钟",
                url = "https://www.news-portal.example/?p=27734",
                coverUrl = "https://www.news-portal.example/wp-content/uploads/2026/11/nov202611071211-300x200.png",
                categoryIds = listOf(97),
                categoryNames = listOf("民风民俗"),
                authorOrSubtitle = "",
                blocks = listOf(
                    ContentBlock.SubtitleAuthor("东南文苑"),
                    ContentBlock.Paragraph("日历翻过十一月的第一周，北方那些关于初雪、薄冰和冻土的消息便隔着屏幕漫过来。而在福州，立冬常常是个不动声色的词。"),
                    ContentBlock.Paragraph("走在鼓楼的老街上，头顶的榕树依然绿得密不透风，须髯垂在半空，被午后的穿堂风吹得晃晃悠悠。")
                ),
                isFeatured = false
            ),
            MinduArticle(
                id = 27724,
                title = "夜的羽衣",
                summary = "昨夜的风，藏进了回忆的角落，墨色的天空，抖落夜的羽衣，我看到冷掉的一尾鱼，一点点，从微熹的晨光折射了出来……",
                publishDate = "2026年11月6日",
                publishDateTime = "11-06 12:19",
                weekDate = "11/06 周五",
                viewCount = 0,
                sectionName = "周明远",
                readDuration = "3 分钟",
                url = "https://www.news-portal.example/?p=27724",
                coverUrl = "https://www.news-portal.example/wp-content/uploads/2026/11/nov202611061219-300x200.png",
                categoryIds = listOf(7),
                categoryNames = listOf("文学与艺术"),
                authorOrSubtitle = "",
                blocks = listOf(
                    ContentBlock.SubtitleAuthor("周明远"),
                    ContentBlock.Paragraph("昨夜的风，藏进了回忆的角落"),
                    ContentBlock.Paragraph("墨色的天空，抖落夜的羽衣")
                ),
                isFeatured = false
            ),
            MinduArticle(
                id = 27716,
                title = "敖江畔的状元帽",
                summary = "沿着敖江北岸慢慢走，从长汀到塘后这一段，地势忽然变得平缓开阔起来。江风吹过茂密的林木，带来一阵阵湿润的草木清香。",
                publishDate = "2026年11月6日",
                publishDateTime = "11-06 12:12",
                weekDate = "11/06 周五",
                viewCount = 0,
                sectionName = "东南文苑",
                readDuration = "3 分钟",
                url = "https://www.news-portal.example/?p=27716",
                coverUrl = "https://www.news-portal.example/wp-content/uploads/2026/11/nov202611061212-300x200.png",
                categoryIds = listOf(9),
                categoryNames = listOf("旅游"),
                authorOrSubtitle = "",
                blocks = listOf(
                    ContentBlock.SubtitleAuthor("东南文苑"),
                    ContentBlock.Paragraph("沿着敖江北岸慢慢走，从长汀到塘后这一段，地势忽然变得平缓开阔起来。江风吹过茂密的林木，带来一阵阵湿润的草木清香。")
                ),
                isFeatured = false
            )
        )
    }

}
