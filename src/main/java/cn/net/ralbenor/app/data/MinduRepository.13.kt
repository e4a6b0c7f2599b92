/*
 * Supplies images and article data to the app. One suspending function fetches a bitmap through
 * downloadBitmap, center-crops it to a requested size and clips it to a rounded rectangle. Another
 * builds a fixed article in memory. The image work runs on the IO dispatcher, so coroutines on any
 * thread can call it, and the object keeps no state between calls.
 */
package cn.net.ralbenor.app.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import cn.net.ralbenor.app.model.ContentBlock
import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

object MinduRepository {

    /**
     * Returns null when downloadBitmap yields null; otherwise returns a new targetWidthPx by
     * targetHeightPx bitmap whose pixels outside the rounded corners stay transparent.
     */
    suspend fun downloadRoundedWidgetBitmap(
        url: String?,
        targetWidthPx: Int,
        targetHeightPx: Int,
        cornerRadiusPx: Float
    ): Bitmap? = withContext(Dispatchers.IO) {
        // The early return leaves withContext with null, so no output bitmap is allocated when no
        // source is available.
        val original = downloadBitmap(url) ?: return@withContext null
        // Center-crop the source to the target aspect ratio.
        val sourceRatio = original.width.toFloat() / original.height.toFloat()
        val targetRatio = targetWidthPx.toFloat() / targetHeightPx.toFloat()
        // A source wider than the target keeps its full height and trims equal strips from left
        // and right; otherwise it keeps its full width and trims top and bottom.
        val srcRect = if (sourceRatio > targetRatio) {
            // Example: a 2000x1000 source into a 400x400 target gives sourceRatio 2 and
            // targetRatio 1, so ratioScale is 0.5 and the rect spans x 500 to 1500, a 1000x1000
            // square.
            val ratioScale = targetRatio / sourceRatio
            Rect(
                (original.width * (1 - ratioScale) / 2).roundToInt(),
                0,
                (original.width - original.width * (1 - ratioScale) / 2).roundToInt(),
                original.height
            )
        } else {
            // Example: a 1000x2000 source into 400x200 gives sourceRatio 0.5, targetRatio 2 and
            // ratioScale 0.25, so rows 750 to 1250 are kept, a 1000x500 strip matching 2:1.
            val ratioScale = sourceRatio / targetRatio
            Rect(
                0,
                (original.height * (1 - ratioScale) / 2).roundToInt(),
                original.width,
                (original.height - original.height * (1 - ratioScale) / 2).roundToInt()
            )
        }
        // ARGB_8888 has an alpha channel, so the corners cut away by the clip stay transparent.
        val output = Bitmap.createBitmap(targetWidthPx, targetHeightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val path = Path().apply {
            addRoundRect(
                RectF(0f, 0f, targetWidthPx.toFloat(), targetHeightPx.toFloat()),
                cornerRadiusPx,
                cornerRadiusPx,
                Path.Direction.CW
            )
        }
        // The clip must be set before drawBitmap; drawing first would leave square corners.
        canvas.clipPath(path)
        canvas.drawBitmap(
            original,
            srcRect,
            RectF(0f, 0f, targetWidthPx.toFloat(), targetHeightPx.toFloat()),
            paint
        )
        output
    }

    // Built-in copy of the "about" page article.
    fun getAboutShiyiFallbackArticle(): MinduArticle {
        val intro = "福州，八闽首府，江南名城，在两千余年的岁月流转中积淀了深厚的历史底蕴。"
        // The blocks list below reads history[0] through history[9] by index, so removing an entry
        // would throw IndexOutOfBoundsException when the article is built.
        val history = listOf(
            "自汉武帝平定闽越、迁民江淮之后，这片曾经繁盛的地方王国一度归于沉寂。直至晋太康三年（282年），太守严高筑子城、凿东西二湖以兴水利；永嘉南渡后，中原衣冠士族举族入闽，带来了先进的生产技艺与中原文脉，福州自此迎来经济与文化的全面复苏。",
            "唐开元十三年（725年），朝廷升福州为都督府，府治设于州城之内（今鼓屏路一带），“福州”之名始用至今。唐末五代，王审知主政八闽，于子城外拓筑罗城与南北夹城，北跨越王山（屏山），南揽九仙山（于山）、乌石山（乌山）入城，并开凿环护城池南、东、西三面的大壕沟，正式奠定了“三山鼎峙，一水环流”的独特城市格局，“三山”亦由此成为福州的千古别称。",
            "宋治平二年（1065年），太守张伯玉倡导“编户植榕”，自此绿荫满城，“榕城”美名远播。此后，曾巩、辛弃疾等先贤名臣相继主政于此，励精图治，文教大兴，使福州博得“海滨邹鲁”之誉。而在宋末与明末的历史风云中，福州更两度作为临时国都，承载了家国大义的厚重记忆。",
            "邑者，城也。“福州十邑”在历史上指代旧福州府所辖的十个县区，而在今天，它更是一个血脉相连的文化共同体——涵盖闽县与侯官（今福州市区及闽侯县）、连江、长乐、福清（清嘉庆三年析出平潭，设厅直属福州府）、永泰、闽清、罗源、古田、屏南。这片土地乡音相连、风俗相通、休戚与共，共同构成了温润而博大的“大福州”文化圈。",
            "我和几位朋友，皆钟情于这片土地上的坊巷烟火、古桥流水，也眷恋那口世代相传的平话乡音。十邑的山海之间，藏着许多被时光遗忘的角落，比如深山里的马鞍墙古厝、老辈人茶余饭后的乡野掌故，或是街角一碗热气腾腾的古早吃食。闲暇时，我们常往古村老巷里走动，将这些散落在民间的老底子一点点拾缀起来，用文字与镜头，留住闽都大地的真性情与旧时光。",
            "越是长在泥土里的文化，越有长久的生命力。因此，我们试着以当下的目光去打量传统，不迎合浮躁的潮流，也不作老气横秋的感怀，只愿踏踏实实做一个“土得有品味、有时尚感”的乡土文化网站。",
            "关于网站的标识（Logo），也寄托着这份心意。我们以乌龙江上千年不倒的金山寺为原型，略去繁复的雕饰，只在素白底色上，用一抹天青勾勒出微翘的飞檐、亭台楼阁与塔下的那一道水波。江心孤寺，是老福州人最眼熟的江天旧景；而干净利落的线条，则是我们偏爱的一点现代感。",
            "在三山十邑间寻访老根底，把身边的乡土日常细细记下。这里是“闽都在线”，一处安放乡愁、慢品福州的清雅天地。",
            "如果您也热爱这片土地，欢迎与我们交流，我们的联系方式：",
            "电子邮箱：editor@mail.example"
        )
        // The body is supplied only as blocks, with contentHtml left empty.
        return MinduArticle(
            id = 2139,
            title = "关于福州十邑",
            excerpt = "三山藏古韵，十邑共乡音 —— 关于福州十邑、闽都在线网站及网站标识",
            date = "2026年10月24日",
            monthDay = "10-24 22:06",
            weekday = "10/24 周六",
            likeCount = 0,
            readCount = 1280,
            philosopherName = "闽都在线",
            readingDuration = "3 分钟",
            link = "https://www.site.example/?page_id=2139",
            coverImage = "https://www.site.example/wp-content/uploads/2026/10/oct2026102414642.png",
            categoryIds = listOf(0),
            authorNames = listOf("关于十邑"),
            contentHtml = "",
            blocks = listOf(
                ContentBlock.Heading("三山藏古韵，十邑共乡音", 3),
                ContentBlock.Paragraph("—— 关于福州十邑、闽都在线网站及网站标识"),
                ContentBlock.Paragraph(intro),
                ContentBlock.Paragraph(history[0]),
                ContentBlock.Paragraph(history[1]),
                ContentBlock.Paragraph(history[2]),
                ContentBlock.Paragraph(history[3]),
                ContentBlock.Paragraph(history[4]),
                ContentBlock.Paragraph(history[5]),
                ContentBlock.Paragraph(history[6]),
                ContentBlock.Paragraph(history[7]),
                ContentBlock.Paragraph(history[8]),
                ContentBlock.Paragraph(history[9])
            ),
            isBookmarked = false
        )
    }
}
