/*
 * Drives a home-screen widget that shows one article with a thumbnail, excerpt, search bar, speak
 * button and refresh button. System callbacks and the custom broadcasts bound to the widget's
 * buttons all lead to updateWidgetsInternal. It asks MinduRepository for the current or a new
 * random article, renders every widget with a cached placeholder thumbnail, then renders again
 * once the real thumbnail downloads. Each broadcast handler calls goAsync and finishes the pending
 * result in a finally block on an IO coroutine, which keeps the receiver alive for the background
 * work. The search keyword is stored in MinduRepository and is read back on every render to draw
 * the search bar.
 */
package cn.net.ralbenor.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import android.widget.Toast
import cn.net.ralbenor.app.MainActivity
import cn.net.ralbenor.app.R
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.util.AndroidCompatHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 小组件提供者，负责：
 * 1. 在 onUpdate / onAppWidgetOptionsChanged / onReceive 中调度异步刷新。
 * 2. 搜索入口、刷新按钮、语音按钮等点击事件的处理。
 * 3. 构建 RemoteViews 布局、绑定 PendingIntent。
 */
class MinduArticleWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // goAsync keeps the broadcast alive after onUpdate returns, and the finally block below
        // must finish it on every path, including exceptions.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                updateWidgetsInternal(context.applicationContext, appWidgetManager, appWidgetIds, forceNewRandom = false)
            } finally {
                // Any failure from finish is swallowed so it cannot escape the coroutine.
                runCatching { pending.finish() }
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // Called first so the base class behaviour runs before this class schedules its own
        // re-render of the resized widget.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val pending = goAsync()
        val appCtx = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // Only the resized widget is redrawn, so its new size options feed the excerpt
                // line count in buildRemoteViews.
                updateWidgetsInternal(appCtx, appWidgetManager, intArrayOf(appWidgetId), forceNewRandom = false)
            } finally {
                runCatching { pending.finish() }
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate and the other
        // callbacks; the custom actions below do nothing there and are handled by the when block.
        super.onReceive(context, intent)
        val appCtx = context.applicationContext
        when (intent.action) {
            // Records the pin and shows a toast right away on the main thread, then redraws all
            // instances in the background.
            ACTION_WIDGET_PINNED -> {
                // 同步 UI 反馈（立即、轻量）
                MinduRepository.recordWidgetPinSuccess(appCtx)
                // The toast is posted to the main looper because it needs a Looper thread.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(appCtx, "已成功添加“随机文章与搜索”小组件到桌面", Toast.LENGTH_SHORT).show()
                }
                // 异步刷新（IO 不阻塞主线程）
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val mgr = AppWidgetManager.getInstance(appCtx)
                        // Looks up every placed instance of this provider, since the pin broadcast
                        // carries no widget id.
                        val ids = mgr.getAppWidgetIds(ComponentName(appCtx, MinduArticleWidgetProvider::class.java))
                        if (ids.isNotEmpty()) {
                            updateWidgetsInternal(appCtx, mgr, ids, forceNewRandom = false)
                        }
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
            // The article to speak comes from loadOrPickWidgetArticle, so it is the one the widget
            // currently shows, or a freshly picked one if none is stored.
            ACTION_SPEAK_ARTICLE -> {
                // toggleSpeak 放到后台执行，不阻塞主线程
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val article = MinduRepository.loadOrPickWidgetArticle(appCtx)
                        WidgetSpeechController.toggleSpeak(appCtx, article)
                        // Keeps the async broadcast open for 1.8 seconds after toggling speech,
                        // and only then finishes it.
                        delay(1800) // 延迟后再结束广播
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
            // Playback is stopped before the article changes, so speech does not keep going for an
            // article the widget no longer shows.
            ACTION_REFRESH_ARTICLE -> {
                WidgetSpeechController.stopIfSpeaking()
                // 重随机：若存在搜索结果且 >1 篇则在结果集内重随机；否则切换回全库重随机（清搜索）
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val mgr = AppWidgetManager.getInstance(appCtx)
                        val ids = mgr.getAppWidgetIds(ComponentName(appCtx, MinduArticleWidgetProvider::class.java))
                        if (ids.isNotEmpty()) {
                            val kw = MinduRepository.loadWidgetSearchKeyword(appCtx)
                            if (kw.isNotBlank()) {
                                // The search runs again only to count the results. The chosen
                                // article is not passed on; updateWidgetsInternal reads the
                                // article back through the repository.
                                val (list, chosen) = MinduRepository.searchWidgetArticles(appCtx, kw, warmCache = true)
                                // With two or more results the keyword is kept and the widgets
                                // re-render without forcing a whole-library pick. For example, 5
                                // results take this branch, while 1 or 0 results fall through to
                                // clearing the search.
                                if (chosen != null && list.size > 1) {
                                    // 在当前搜索结果集内随机（不清除关键词，不回全库）
                                    updateWidgetsInternal(appCtx, mgr, ids, forceNewRandom = false)
                                } else {
                                    // 无结果或仅 1 篇：回到全库随机
                                    MinduRepository.clearWidgetSearch(appCtx)
                                    // The keyword is cleared before the render, so
                                    // buildRemoteViews draws the empty search bar hint.
                                    updateWidgetsInternal(appCtx, mgr, ids, forceNewRandom = true)
                                }
                            } else {
                                updateWidgetsInternal(appCtx, mgr, ids, forceNewRandom = true)
                            }
                        }
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
            // The keyword was saved in the repository before this broadcast fires; the broadcast
            // carries no extras and reads the keyword back.
            ACTION_EXEC_WIDGET_SEARCH -> {
                WidgetSpeechController.stopIfSpeaking()
                // 执行搜索：搜索与更新 UI 均放后台
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        val mgr = AppWidgetManager.getInstance(appCtx)
                        val ids = mgr.getAppWidgetIds(ComponentName(appCtx, MinduArticleWidgetProvider::class.java))
                        val keyword = MinduRepository.loadWidgetSearchKeyword(appCtx)
                        // Returning from the launch block still runs the finally block, so the
                        // pending result is finished even when there is no keyword or no widget.
                        if (keyword.isBlank() || ids.isEmpty()) return@launch
                        val (results, selected) = MinduRepository.searchWidgetArticles(
                            appCtx, keyword, warmCache = true,
                        )
                        // A null selection means nothing matched. The widgets are left unchanged
                        // and only the not-found toast appears.
                        if (selected == null) {
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(appCtx, "未找到与“$keyword”相关的文章", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            // The render happens before the toast is posted, so the toast's title
                            // matches the article the widget is switching to.
                            updateWidgetsInternal(appCtx, mgr, ids, forceNewRandom = false)
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(appCtx, "已搜索“$keyword”（共 ${results.size} 篇）：《${selected.title}》", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
            // Clearing happens before the id lookup and runs even with no widgets placed, so the
            // stored keyword is always reset.
            ACTION_CLEAR_WIDGET_SEARCH -> {
                WidgetSpeechController.stopIfSpeaking()
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        MinduRepository.clearWidgetSearch(appCtx)
                        val mgr = AppWidgetManager.getInstance(appCtx)
                        val ids = mgr.getAppWidgetIds(ComponentName(appCtx, MinduArticleWidgetProvider::class.java))
                        if (ids.isNotEmpty()) {
                            updateWidgetsInternal(appCtx, mgr, ids, forceNewRandom = true)
                        }
                    } finally {
                        runCatching { pending.finish() }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Action strings for the broadcasts that the widget's buttons send back to this provider;
         * onReceive switches on them.
         */
        const val ACTION_CLEAR_WIDGET_SEARCH = "cn.net.ralbenor.app.widget.ACTION_CLEAR_WIDGET_SEARCH"
        const val ACTION_EXEC_WIDGET_SEARCH = "cn.net.ralbenor.app.widget.ACTION_EXEC_WIDGET_SEARCH"
        const val ACTION_SPEAK_ARTICLE = "cn.net.ralbenor.app.widget.ACTION_SPEAK_ARTICLE"
        const val ACTION_REFRESH_ARTICLE = "cn.net.ralbenor.app.widget.ACTION_REFRESH_ARTICLE"
        const val ACTION_WIDGET_PINNED = "cn.net.ralbenor.app.widget.ACTION_WIDGET_PINNED"
        /**
         * Shared across threads: it is built lazily on IO coroutines and read back by later
         * renders, and a recycled bitmap causes a rebuild.
         */
        @Volatile
        private var cachedFallbackThumb: Bitmap? = null

        /** 仅更新搜索框文字与点击事件，不重新加载文章 */
        fun updateSearchBarKeywordOnly(context: Context, keyword: String) {
            val appCtx = context.applicationContext
            val mgr = AppWidgetManager.getInstance(appCtx)
            val ids = mgr.getAppWidgetIds(ComponentName(appCtx, MinduArticleWidgetProvider::class.java))
            if (ids.isEmpty()) return
            // The keyword is trimmed, so a whitespace-only keyword shows the hint text and hides
            // the clear button, the same as an empty one.
            val kw = keyword.trim()
            val views = RemoteViews(appCtx.packageName, R.layout.widget_mindu_article).apply {
                if (kw.isNotBlank()) {
                    setTextViewText(R.id.widget_article_search_hint, kw)
                    setTextColor(R.id.widget_article_search_hint, 0xFF181A1C.toInt())
                    setViewVisibility(R.id.widget_article_search_clear, android.view.View.VISIBLE)
                } else {
                    setTextViewText(R.id.widget_article_search_hint, "请输入关键词")
                    setTextColor(R.id.widget_article_search_hint, 0xFF78746C.toInt())
                    setViewVisibility(R.id.widget_article_search_clear, android.view.View.GONE)
                }
            }
            bindSearchBarIntents(appCtx, views, kw)
            // Each id is updated on its own, so a failure on one widget does not stop the others.
            for (id in ids) runCatching { mgr.partiallyUpdateAppWidget(id, views) }
        }

        /**
         * Request codes 6203, 6204 and 6205 differ so the three PendingIntents stay distinct.
         * FLAG_UPDATE_CURRENT replaces any earlier intent stored under the same code.
         */
        private fun bindSearchBarIntents(context: Context, views: RemoteViews, activeKeyword: String) {
            val openPi = AndroidCompatHelper.activityPendingIntent(
                context, 6203,
                Intent(context, WidgetSearchOverlayActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // Opens the search overlay without running a search automatically.
                    putExtra("extra_auto_exec_search", false)
                },
            )
            views.setOnClickPendingIntent(R.id.widget_article_search_bar, openPi)
            views.setOnClickPendingIntent(R.id.widget_article_search_hint, openPi)
            // With an active keyword the search button runs the search in place by broadcast;
            // without one it opens the overlay like the bar itself.
            if (activeKeyword.isNotBlank()) {
                views.setOnClickPendingIntent(
                    R.id.widget_article_search_btn,
                    PendingIntent.getBroadcast(
                        context, 6204,
                        Intent(context, MinduArticleWidgetProvider::class.java).apply { action = ACTION_EXEC_WIDGET_SEARCH },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
            } else {
                views.setOnClickPendingIntent(R.id.widget_article_search_btn, openPi)
            }
            // The clear button is bound in both cases, but it is visible only when a keyword is
            // shown.
            views.setOnClickPendingIntent(
                R.id.widget_article_search_clear,
                PendingIntent.getBroadcast(
                    context, 6205,
                    Intent(context, MinduArticleWidgetProvider::class.java).apply { action = ACTION_CLEAR_WIDGET_SEARCH },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }

        /**
         * Unlike the broadcast handlers, this uses no goAsync and returns before the render
         * finishes. When no widget is placed it returns without launching anything.
         */
        fun refreshAllWidgets(
            context: Context,
            forceNewRandom: Boolean = false,
        ) {
            val appCtx = context.applicationContext
            val mgr = AppWidgetManager.getInstance(appCtx)
            val ids = mgr.getAppWidgetIds(ComponentName(appCtx, MinduArticleWidgetProvider::class.java))
            if (ids.isEmpty()) return
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                updateWidgetsInternal(appCtx, mgr, ids, forceNewRandom)
            }
        }

        /**
         * 真正的渲染路径：
         * 1. forceNewRandom 时重新随机文章，否则读取当前文章。
         * 2. 立即用占位图渲染。
         * 3. 下载缩略图后再更新。
         */
        internal suspend fun updateWidgetsInternal(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray,
            forceNewRandom: Boolean,
        ) {
            // forceNewRandom picks a new article from the repository; otherwise the stored article
            // is reused, or one is picked if none is stored.
            val article = if (forceNewRandom) {
                MinduRepository.refreshRandomWidgetArticle(context)
            } else {
                MinduRepository.loadOrPickWidgetArticle(context)
            }
            // 1. 先用占位图渲染
            val placeholder = getOrBuildFallbackThumb(context)
            for (id in appWidgetIds) {
                // Options are read per widget, because each instance can have its own size and so
                // its own excerpt line count.
                val options = runCatching { appWidgetManager.getAppWidgetOptions(id) }.getOrNull()
                val views = buildRemoteViews(context, article, placeholder, options)
                runCatching { appWidgetManager.updateAppWidget(id, views) }
            }
            // 2. 下载真实缩略图 → 替换
            val bitmap = MinduRepository.downloadRoundedWidgetBitmap(
                url = article.thumbnailUrl,
                targetWidthPx = 236,
                targetHeightPx = 212,
                cornerRadiusPx = 28f,
            )
            // If the download fails the placeholder rendered above stays in place.
            if (bitmap != null) {
                for (id in appWidgetIds) {
                    val options = runCatching { appWidgetManager.getAppWidgetOptions(id) }.getOrNull()
                    // Every view is rebuilt in full rather than partially updated, so the search
                    // bar state is read again and may reflect a keyword change made during the
                    // download.
                    val views = buildRemoteViews(context, article, bitmap, options)
                    runCatching { appWidgetManager.updateAppWidget(id, views) }
                }
            }
        }

        private fun getOrBuildFallbackThumb(context: Context): Bitmap {
            // A cached bitmap is reused until it is recycled; otherwise a new one is drawn and
            // cached below.
            cachedFallbackThumb?.takeIf { !it.isRecycled }?.let { return it }
            val widthPx = 236
            val heightPx = 212
            val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFEAE4D7.toInt() }
            // A rounded rectangle with radius 28 fills the whole bitmap as the background.
            canvas.drawRoundRect(RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat()), 28f, 28f, bgPaint)
            // 在圆角底色上绘制山形图标（mindu_mountain_icon）。
            runCatching {
                val src = BitmapFactory.decodeResource(context.resources, R.drawable.mindu_mountain_icon)
                if (src != null) {
                    // 保持图标原始宽高比，宽 112px，居中绘制。
                    val targetDrawW = 112
                    // Height follows the source aspect ratio. For example, a 200 by 150 icon gives
                    // 112 times 0.75, which is 84. The width is kept at least 1 to avoid dividing
                    // by zero.
                    val targetDrawH = (targetDrawW * (src.height.toFloat() / src.width.coerceAtLeast(1))).toInt()
                    val left = (widthPx - targetDrawW) / 2
                    // Centring for that example gives left (236 - 112) / 2 = 62 and top (212 - 84)
                    // / 2 = 64.
                    val top = (heightPx - targetDrawH) / 2
                    val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
                    canvas.drawBitmap(
                        src,
                        Rect(0, 0, src.width, src.height),
                        Rect(left, top, left + targetDrawW, top + targetDrawH),
                        paint,
                    )
                }
            }
            cachedFallbackThumb = bmp
            return bmp
        }

        private fun buildRemoteViews(
            context: Context,
            article: MinduArticle,
            roundedThumb: Bitmap?,
            options: Bundle? = null,
        ): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_mindu_article)
            // Uses the first category name, or the fixed fallback label when the list is empty or
            // its first entry is blank.
            val category = article.categoryNames.firstOrNull()?.takeIf { it.isNotBlank() } ?: "风物"
            val excerpt = MinduRepository.extractWidgetTwoLineContent(article)

            views.setTextViewText(R.id.widget_article_category, category)
            views.setTextViewText(R.id.widget_article_title, article.title)
            views.setTextViewText(R.id.widget_article_excerpt, excerpt)

            // 根据桌面分配的最小高度调节摘要可见行数：
            // 1..115dp → 2行；≥185dp → 5行；≥155dp → 4行；其余 → 3行。
            val minHdp = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0
            // With no options minHdp is 0 and the result is 3 lines. Examples: 100dp gives 2,
            // 120dp gives 3, 160dp gives 4, 200dp gives 5. The 185 check must come before the 155
            // check, or 200dp would give 4.
            val maxLines = when {
                minHdp in 1..115 -> 2
                minHdp >= 185 -> 5
                minHdp >= 155 -> 4
                else -> 3
            }
            // RemoteViews cannot call setMaxLines directly, so the method is named and invoked on
            // the excerpt TextView.
            views.setInt(R.id.widget_article_excerpt, "setMaxLines", maxLines)

            // 图片由调用方预先圆角化处理。
            if (roundedThumb != null) {
                // A null thumbnail leaves the layout's own image in place.
                views.setImageViewBitmap(R.id.widget_article_thumb, roundedThumb)
            }

            // 各区域点击跳文章详情
            val openArticleIntent = Intent(context, MainActivity::class.java).apply {
                action = "cn.net.ralbenor.app.ACTION_OPEN_ARTICLE"
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // The extras carry the article's fields so MainActivity can show the article from
                // these values.
                putExtra("extra_post_id", article.id)
                putExtra("extra_post_title", article.title)
                putExtra("extra_post_excerpt", excerpt)
                putExtra("extra_post_thumb", article.thumbnailUrl)
                putExtra("extra_post_category", category)
                putExtra("extra_post_link", article.link)
            }
            // The request code is 6100 plus the id's absolute value mod 900, so it falls between
            // 6100 and 6999. For example, id 12345 gives 645, so the code is 6745. Different
            // articles can share a code, and then FLAG_UPDATE_CURRENT-style replacement depends on
            // AndroidCompatHelper.
            val openArticlePi = AndroidCompatHelper.activityPendingIntent(
                context, 6100 + (abs(article.id) % 900), openArticleIntent,
            )
            // The card, thumbnail box, title, excerpt and site logo all open the same article.
            views.setOnClickPendingIntent(R.id.widget_article_card, openArticlePi)
            views.setOnClickPendingIntent(R.id.widget_article_thumb_box, openArticlePi)
            views.setOnClickPendingIntent(R.id.widget_article_title, openArticlePi)
            views.setOnClickPendingIntent(R.id.widget_article_excerpt, openArticlePi)
            views.setOnClickPendingIntent(R.id.widget_article_site_logo, openArticlePi)

            // speaker 播放/停止 + 刷新
            views.setOnClickPendingIntent(
                R.id.widget_article_btn_speak,
                PendingIntent.getBroadcast(
                    context, 6201,
                    Intent(context, MinduArticleWidgetProvider::class.java).apply { action = ACTION_SPEAK_ARTICLE },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            // Both button intents use fixed request codes and carry no widget id, so every
            // instance triggers the same action for all widgets.
            views.setOnClickPendingIntent(
                R.id.widget_article_btn_refresh,
                PendingIntent.getBroadcast(
                    context, 6202,
                    Intent(context, MinduArticleWidgetProvider::class.java).apply { action = ACTION_REFRESH_ARTICLE },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )

            // 搜索条：有关键词时显示关键词与清除按钮，否则显示提示文字
            val activeKeyword = MinduRepository.loadWidgetSearchKeyword(context)
            // This mirrors the search bar branch in updateSearchBarKeywordOnly, so both paths show
            // the same hint, colours and clear button visibility.
            if (activeKeyword.isNotBlank()) {
                views.setTextViewText(R.id.widget_article_search_hint, activeKeyword)
                views.setTextColor(R.id.widget_article_search_hint, 0xFF181A1C.toInt())
                views.setViewVisibility(R.id.widget_article_search_clear, android.view.View.VISIBLE)
            } else {
                views.setTextViewText(R.id.widget_article_search_hint, "请输入关键词")
                views.setTextColor(R.id.widget_article_search_hint, 0xFF78746C.toInt())
                views.setViewVisibility(R.id.widget_article_search_clear, android.view.View.GONE)
            }
            // The button bindings use the same keyword that was read for the text, so the visible
            // state and the click behaviour agree.
            bindSearchBarIntents(context, views, activeKeyword)

            return views
        }
    }
}
