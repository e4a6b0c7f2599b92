/*
 * Holds a fixed category catalogue and answers lookups against it by numeric id. Two hand-written
 * lists, the home channel row and the full category list, are merged into one id index and one
 * deduplicated selection pool. Before any lookup, an id listed as a child is replaced by its
 * parent id. The name, phrase and color lookups fall back to a fixed value for an unknown id and
 * so never return null, while getCategoryById returns null instead. Property initializers run top
 * to bottom, so the merged values must stay below the two lists they read.
 */
package cn.net.ralbenor.app.model

import kotlin.math.abs

object MinduPresetCategories {
    /**
     * Twelve entries in display order, starting with id 0, which appears in no other list and is
     * the entry allPoolCategories forces to the front. Every other id here also appears in
     * allCategories.
     */
    val homeTopChannels: List<MinduCategory> = listOf(
        MinduCategory(0, "最新", "三山文化网全站最新文章与影像", 4000, 0, 0xFF0698E4, "三山十邑 · 每日更新", "", "三山十邑 · 每日更新"),
        MinduCategory(8, "文化动态", "文化新闻溶前沿性、知识性、民俗性于一炉，全面地、多方位地、深刻地报道福州十邑的文化大事、名人轶事、文化庆典等进行相关追踪报道。", 33, 0, 0xFF0D9488, "榕城盛事 · 文化脉搏", "https://www.culture-archive.example/wp-content/uploads/2021/03/60.jpg", "榕城盛事 · 文化脉搏"),
        MinduCategory(97, "民风民俗", "在古代随着人类的迁徙，福建等地才开始慢慢进入人们的视野。后人们在漫漫历史长河中逐渐形成当地民间以福州文化为代表的一些传统习俗。", 290, 0, 0xFFEA580C, "岁时节庆 · 乡社礼俗", "https://www.culture-archive.example/wp-content/uploads/2021/03/66.jpg", "岁时节庆 · 乡社礼俗"),
        MinduCategory(11, "福州方言", "福州话，又称福州语，是闽江下游的旧福州府“十邑”的共通语，是闽东地区的代表方言，也是福州民系所使用的母语，属于汉语族的闽语分支。此外，福州畲民也以福州话为母语。福州话在汉语各大语系中占有重要的地位。福州人把这门语言称作平话，意思是“日常生活中所使用的语言”。", 121, 0, 0xFF9333EA, "唐音遗韵 · 十邑平话", "https://www.culture-archive.example/wp-content/uploads/2021/03/63.jpg", "唐音遗韵 · 十邑平话"),
        MinduCategory(101, "牛吃麦", "福州文化底蕴深厚且富有传统特色，它还展现出了现代科技、潮流时尚等元素与传统文化的完美融合。福州人生活在文化中，人与生活的关系更为密切。", 735, 0, 0xFF16A34A, "榕荫闲话 · 妙趣横生", "https://www.culture-archive.example/wp-content/uploads/2021/04/z130-1.jpg", "榕荫闲话 · 妙趣横生"),
        MinduCategory(5, "非遗·手艺", "一些颇具福州特色的手工艺品已经渐渐淡出现代人的视线，老手艺人几十年如一日地重复自己的手作工艺到熟能生巧的境界，随着现代化浪潮的更新，老手艺也在寻找着新生。", 181, 0, 0xFFDC2626, "百工造物 · 守艺闽都", "https://www.culture-archive.example/wp-content/uploads/2021/03/umbrella01.jpg", "百工造物 · 守艺闽都"),
        MinduCategory(14, "时令物语", "福州位于欧亚大陆东南边缘、闽江口，属典型的亚热带季风气候，温暖湿润，四季常青，独特的气候与极具特色的人文环境共同催生了极富文化内涵的风物。", 269, 0, 0xFFD97706, "四时更迭 · 岁物成章", "https://www.culture-archive.example/wp-content/uploads/2021/03/68.jpg", "四时更迭 · 岁物成章"),
        MinduCategory(9, "旅游", "用市花茉莉形容福州这座城市的气质再恰当不过。白而小的花朵低调内敛，走进她才能嗅到一股独有的清香气息沁人心脾。", 395, 0, 0xFF0284C7, "派江吻海 · 山水胜迹", "https://www.culture-archive.example/wp-content/uploads/2021/03/46.jpg", "派江吻海 · 山水胜迹"),
        MinduCategory(111, "民间体育", "“存心”者，存其本心也；“养性”者，养其本性也。龙舟竞渡、传统武术与乡间民俗体育活动，展现十邑儿女拼搏奋进的生命力。", 53, 0, 0xFF2563EB, "南拳武韵 · 龙舟竞渡", "https://www.culture-archive.example/wp-content/uploads/2022/06/5_581_856.jpg", "南拳武韵 · 龙舟竞渡"),
        MinduCategory(4, "建筑", "福州派江吻海，山水相依，城中有山，山中有城。古建筑是科技文化知识与艺术的结合体，也是历史载体，保存着历史文化名城无形的优良传统。", 453, 0, 0xFFC2410C, "马鞍飞檐 · 古厝营造", "https://www.culture-archive.example/wp-content/uploads/2021/03/57.jpg", "马鞍飞檐 · 古厝营造"),
        MinduCategory(13, "美食", "福州东临大海，三面环山，山珍野味、水产资源十分丰富。福州菜清鲜、淡爽，讲究调汤，早在一千多年前便逐步形成了闽菜独具一格的特点。", 200, 0, 0xFFE11D48, "人间烟火 · 闽味绵长", "https://www.culture-archive.example/wp-content/uploads/2021/03/70.jpg", "人间烟火 · 闽味绵长"),
        MinduCategory(3, "宗教", "福州佛教文化丰富，有“佛国”之称。福州地处闽江下游，濒临东海，使福州文化中烙下了带有海洋性特征的民间信仰。", 231, 0, 0xFFB45309, "明心见性 · 万法归宗", "https://www.culture-archive.example/wp-content/uploads/2021/03/50-1.jpg", "明心见性 · 万法归宗")
    )

    /**
     * Eighteen categories, ordered by the fourth constructor argument from 735 down to 33. Seven
     * ids (7, 2, 1, 116, 10, 12, 6) exist only here, so they reach mapById and the pool only
     * through this list.
     */
    val allCategories: List<MinduCategory> = listOf(
        MinduCategory(101, "牛吃麦", "福州文化底蕴深厚且富有传统特色，它还展现出了现代科技、潮流时尚等元素与传统文化的完美融合。福州人生活在文化中，人与生活的关系更为密切。", 735, 0, 0xFF16A34A, "榕荫闲话 · 妙趣横生", "https://www.culture-archive.example/wp-content/uploads/2021/04/z130-1.jpg", "榕荫闲话 · 妙趣横生"),
        MinduCategory(7, "文学与艺术", "文学是以语言文字为工具，形象化地反映客观现实、表现作家心灵世界的艺术，包括诗歌、散文、小说、剧本、寓言童话等，再现一定时期和一定地域的社会生活。", 671, 0, 0xFF4F46E5, "笔墨烟云 · 诗意榕城", "https://www.culture-archive.example/wp-content/uploads/2021/04/z42.jpg", "笔墨烟云 · 诗意榕城"),
        MinduCategory(4, "建筑", "福州派江吻海，山水相依，城中有山，山中有城。古建筑是科技文化知识与艺术的结合体，也是历史载体，保存着历史文化名城无形的优良传统。", 453, 0, 0xFFC2410C, "马鞍飞檐 · 古厝营造", "https://www.culture-archive.example/wp-content/uploads/2021/03/57.jpg", "马鞍飞檐 · 古厝营造"),
        MinduCategory(9, "旅游", "用市花茉莉形容福州这座城市的气质再恰当不过。白而小的花朵低调内敛，走进她才能嗅到一股独有的清香气息沁人心脾。", 395, 0, 0xFF0284C7, "派江吻海 · 山水胜迹", "https://www.culture-archive.example/wp-content/uploads/2021/03/46.jpg", "派江吻海 · 山水胜迹"),
        MinduCategory(2, "村镇街巷", "蓝天白云、青山绿地、青瓦白墙。走进文化村，一座座依山就势、美观大方的村民新居掩映绿树间，好一幅“树成林、田成方、路相连”的美丽画卷。", 373, 0, 0xFF059669, "三坊七巷 · 古镇寻幽", "https://www.culture-archive.example/wp-content/uploads/2021/03/fz-1.jpg", "三坊七巷 · 古镇寻幽"),
        MinduCategory(97, "民风民俗", "在古代随着人类的迁徙，福建等地才开始慢慢进入人们的视野。后人们在漫漫历史长河中逐渐形成当地民间以福州文化为代表的一些传统习俗。", 290, 0, 0xFFEA580C, "岁时节庆 · 乡社礼俗", "https://www.culture-archive.example/wp-content/uploads/2021/03/66.jpg", "岁时节庆 · 乡社礼俗"),
        MinduCategory(14, "时令物语", "福州位于欧亚大陆东南边缘、闽江口，属典型的亚热带季风气候，温暖湿润，四季常青，独特的气候与极具特色的人文环境共同催生了极富文化内涵的风物。", 269, 0, 0xFFD97706, "四时更迭 · 岁物成章", "https://www.culture-archive.example/wp-content/uploads/2021/03/68.jpg", "四时更迭 · 岁物成章"),
        MinduCategory(1, "闽都故事", "福州流传的许多奇异、生动的民间故事，充满神奇的想象和夸张，同时又保留了人民群众朴实、生动的语言表达习惯，弥漫着浓浓的乡土气息。", 255, 0, 0xFF7C3AED, "坊间奇谭 · 岁月留声", "https://www.culture-archive.example/wp-content/uploads/2021/03/z25.jpg", "坊间奇谭 · 岁月留声"),
        MinduCategory(3, "宗教", "福州佛教文化丰富，有“佛国”之称。福州地处闽江下游，濒临东海，使福州文化中烙下了带有海洋性特征的民间信仰。", 231, 0, 0xFFB45309, "明心见性 · 万法归宗", "https://www.culture-archive.example/wp-content/uploads/2021/03/50-1.jpg", "明心见性 · 万法归宗"),
        MinduCategory(13, "美食", "福州东临大海，三面环山，山珍野味、水产资源十分丰富。福州菜清鲜、淡爽，讲究调汤，早在一千多年前便逐步形成了闽菜独具一格的特点。", 200, 0, 0xFFE11D48, "人间烟火 · 闽味绵长", "https://www.culture-archive.example/wp-content/uploads/2021/03/70.jpg", "人间烟火 · 闽味绵长"),
        MinduCategory(5, "非遗·手艺", "一些颇具福州特色的手工艺品已经渐渐淡出现代人的视线，老手艺人几十年如一日地重复自己的手作工艺到熟能生巧的境界，随着现代化浪潮的更新，老手艺也在寻找着新生。", 181, 0, 0xFFDC2626, "百工造物 · 守艺闽都", "https://www.culture-archive.example/wp-content/uploads/2021/03/umbrella01.jpg", "百工造物 · 守艺闽都"),
        MinduCategory(116, "历史", "福州是座城建史超过2200余年的历史古城，自然风光旖旎，历史人文古迹众多。作为全国唯一以“福”为名的省会城市，拥有得天独厚的“福”文化底蕴。", 139, 0, 0xFF3B82F6, "冶城千载 · 史海钩沉", "https://www.culture-archive.example/wp-content/uploads/2022/06/1784082253-lines-width-779px-gigapixel.jpg", "冶城千载 · 史海钩沉"),
        MinduCategory(11, "福州方言", "福州话，又称福州语，是闽江下游的旧福州府“十邑”的共通语，是闽东地区的代表方言，也是福州民系所使用的母语，属于汉语族的闽语分支。此外，福州畲民也以福州话为母语。福州话在汉语各大语系中占有重要的地位。福州人把这门语言称作平话，意思是“日常生活中所使用的语言”。", 121, 0, 0xFF9333EA, "唐音遗韵 · 十邑平话", "https://www.culture-archive.example/wp-content/uploads/2021/03/63.jpg", "唐音遗韵 · 十邑平话"),
        MinduCategory(10, "文化创新", "文化是镌刻在一座城市上的隽永基因。时尚让扎根在闽都文化土壤中的传统手工和名胜古迹融入到现代人的生活中，让更多人感受闽都文化的魅力所在。", 63, 0, 0xFF0891B2, "古韵新声 · 青春闽都", "https://www.culture-archive.example/wp-content/uploads/2021/03/64.jpg", "古韵新声 · 青春闽都"),
        MinduCategory(111, "民间体育", "“存心”者，存其本心也；“养性”者，养其本性也。龙舟竞渡、传统武术与乡间民俗体育活动，展现十邑儿女拼搏奋进的生命力。", 53, 0, 0xFF2563EB, "南拳武韵 · 龙舟竞渡", "https://www.culture-archive.example/wp-content/uploads/2022/06/5_581_856.jpg", "南拳武韵 · 龙舟竞渡"),
        MinduCategory(12, "曲艺", "闽剧，又称福州戏，雅称“榕腔”或“闽腔”。闽剧风格高雅、潇洒，道白清晰，唱腔优美，婉转流畅，重视运用手、眼、身、法、步的基本程式。", 43, 0, 0xFFDB2777, "逗腔婉转 · 闽剧流芳", "https://www.culture-archive.example/wp-content/uploads/2021/03/77.jpg", "逗腔婉转 · 闽剧流芳"),
        MinduCategory(8, "文化动态", "文化新闻溶前沿性、知识性、民俗性于一炉，全面地、多方位地、深刻地报道福州十邑的文化大事、名人轶事、文化庆典等进行相关追踪报道。", 33, 0, 0xFF0D9488, "榕城盛事 · 文化脉搏", "https://www.culture-archive.example/wp-content/uploads/2021/03/60.jpg", "榕城盛事 · 文化脉搏"),
        MinduCategory(6, "闽都大家", "作为一个以传承乡土文化为宗旨的网站，“闽都大家”在介绍大师们学术贡献及成长过程的同时，还着力铺叙他们所亲历的时代风云。", 33, 0, 0xFF4338CA, "海滨邹鲁 · 先贤风骨", "https://www.culture-archive.example/wp-content/uploads/2021/03/jianxun-76-height-300px.jpg", "海滨邹鲁 · 先贤风骨")
    )

    /**
     * Maps sub-category ids to the id whose entry they share. Only one level is resolved: a parent
     * listed here as another id's child would not be followed further. Every parent (4, 9, 1, 7)
     * has an entry in mapById.
     */
    private val childToParentMap: Map<Int, Int> = mapOf(
        107 to 4,
        102 to 9,
        104 to 9,
        105 to 9,
        108 to 9,
        109 to 9,
        106 to 1,
        112 to 7
    )

    /**
     * Unlisted ids pass through unchanged: 104 becomes 9, while 4 and 999 stay 4 and 999.
     */
    fun normalizeToTopCategoryId(id: Int): Int = childToParentMap[id] ?: id

    /**
     * associateBy keeps the last element per key, so for an id present in both lists the
     * allCategories instance wins; id 4, for example, resolves to the object from allCategories.
     * This must be declared after both lists, or it would read them before they are set.
     */
    private val mapById: Map<Int, MinduCategory> = (homeTopChannels + allCategories).associateBy { it.id }

    /**
     * Holds the same twelve ids as homeTopChannels, but with 101 moved to second place. It is a
     * separate literal, so reordering homeTopChannels does not change it.
     */
    val defaultHomeChannelIds: List<Int> = listOf(
        0, 101, 8, 97, 11, 5, 14, 9, 111, 4, 13, 3
    )

    /** 首页频道与全部分类合并去重后的选择池。 */
    val allPoolCategories: List<MinduCategory> = buildList {
        // Adds id 0 explicitly, and seen starts with 0 so the loop does not add that entry again.
        // first() throws if homeTopChannels is empty.
        add(homeTopChannels.first())
        val seen = mutableSetOf(0)
        // Set.add returns false for an id already seen, so each id keeps its first occurrence. The
        // result is the twelve home channels in their order, then the seven ids unique to
        // allCategories, 19 entries in all. Unlike mapById, this keeps the homeTopChannels
        // instance.
        for (c in homeTopChannels + allCategories) {
            if (seen.add(c.id)) add(c)
        }
    }

    /**
     * Normalizes first, so 112 returns the id 7 entry. It returns null for an id found in neither
     * list nor the child map.
     */
    fun getCategoryById(id: Int): MinduCategory? = mapById[normalizeToTopCategoryId(id)]

    /** 按分类 id 返回展示名称（未知 id 回退为泛化标签） */
    fun getCategoryName(id: Int): String = mapById[normalizeToTopCategoryId(id)]?.name ?: "闽都文化"

    /** 优先使用配置的 eightCharPhrase / subtitle，未知 id 有回退文案 */
    fun getEightCharPhrase(id: Int): String =
        mapById[normalizeToTopCategoryId(id)]?.eightCharPhrase?.takeIf { it.isNotBlank() }
            ?: mapById[normalizeToTopCategoryId(id)]?.subtitle?.takeIf { it.isNotBlank() }
            ?: "三山十邑 · 闽都风韵"

    /**
     * These ten colors are used only by getCategoryColor. That function first tries the badgeColor
     * of the normalized id; otherwise it indexes this list by abs(id) % 10 on the raw id, so a
     * given unknown id always gets the same color. For example, 57 maps to index 7, 0xFFE11D48,
     * and -23 maps to index 3, 0xFFEA580C.
     */
    private val fallbackPalette = listOf(
        0xFF0698E4,
        0xFF0D9488,
        0xFF2563EB,
        0xFFEA580C,
        0xFF9333EA,
        0xFF16A34A,
        0xFF4F46E5,
        0xFFE11D48,
        0xFF0284C7,
        0xFFC2410C
    )

    /** 按分类 id 返回徽章颜色（未知 id 走稳定回退色盘） */
    fun getCategoryColor(id: Int): Long =
        mapById[normalizeToTopCategoryId(id)]?.badgeColor ?: fallbackPalette[abs(id) % fallbackPalette.size]
}
