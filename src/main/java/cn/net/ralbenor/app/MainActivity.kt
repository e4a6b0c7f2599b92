/*
 * Hosts the app's single Compose screen and turns incoming intents (notification taps, widget
 * clicks, shortcut actions, mindu search links) into AppLaunchCommand values for the UI. Both
 * onCreate and onNewIntent pass the intent to parseIntentToCommand. A non-null result is stored in
 * Compose state together with an incremented sequence number, and the screen clears the command
 * through onLaunchCommandConsumed. A fresh start also schedules the article poller and refreshes
 * all three widget types, while dynamic shortcuts are cleared on every creation.
 */
package cn.net.ralbenor.app

import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import cn.net.ralbenor.app.model.AppLaunchCommand
import cn.net.ralbenor.app.service.MinduArticlePollWorker
import cn.net.ralbenor.app.ui.ImageMemoryCache
import cn.net.ralbenor.app.ui.MinduAppScreen
import cn.net.ralbenor.app.widget.MinduArticleWidgetProvider
import cn.net.ralbenor.app.widget.MinduClockCalendarWidgetProvider
import cn.net.ralbenor.app.widget.MinduSeasonWidgetProvider

class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state so that assigning it recomposes MinduAppScreen; it stays set until the
     * screen reports consumption and it is reset to null.
     */
    private var pendingLaunchCommand by mutableStateOf<AppLaunchCommand?>(null)
    /** 每次解析出新的启动命令后递增，供 UI 识别新命令。 */
    private var launchCommandSeq by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        refreshDynamicAppShortcuts()
        // A non-null bundle means a configuration change or a restore, so the launch intent is not
        // replayed and the poller and widgets are not refreshed again.
        if (savedInstanceState == null) {
            MinduArticlePollWorker.ensurePeriodicScheduled(this)
            parseIntentToCommand(intent)?.let {
                pendingLaunchCommand = it
                // The counter rises even when the new command equals the previous one, so two
                // OpenSearch launches in a row still differ for the UI.
                launchCommandSeq++
            }
            // 补一次桌面挂件数据刷新
            MinduSeasonWidgetProvider.refreshAllWidgets(this)
            MinduArticleWidgetProvider.refreshAllWidgets(this)
            MinduClockCalendarWidgetProvider.refreshAllWidgets(this)
        }

        setContent {
            MaterialTheme(colorScheme = MinduColorScheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Transparent,
                ) {
                    // Consumption clears only the command; launchCommandSeq keeps its value and
                    // only grows.
                    MinduAppScreen(
                        pendingLaunchCommand = pendingLaunchCommand,
                        launchCommandSeq = launchCommandSeq,
                        onLaunchCommandConsumed = { pendingLaunchCommand = null },
                    )
                }
            }
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The trim level is passed through unchanged, so the image cache decides how much to drop.
        ImageMemoryCache.trimMemory(level)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the newest intent; the parsing below uses the
        // parameter directly.
        setIntent(intent)
        parseIntentToCommand(intent)?.let {
            pendingLaunchCommand = it
            launchCommandSeq++
        }
    }

    /**
     * 清理动态快捷方式，失败时忽略。
     */
    private fun refreshDynamicAppShortcuts() {
        // ShortcutManager exists only from API 25, so older devices skip this step entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
        // runCatching swallows any exception from the system service, so clearing shortcuts can
        // never abort onCreate.
        runCatching {
            val sm = getSystemService(ShortcutManager::class.java) ?: return
            sm.removeAllDynamicShortcuts()
            sm.removeDynamicShortcuts(listOf("shortcut_add_widgets", "shortcut_search", "shortcut_contribute"))
        }
    }

    private fun parseIntentToCommand(intent: Intent?): AppLaunchCommand? {
        if (intent == null) return null
        // The notification extra wins: a positive id opens the article by id alone and ignores the
        // action and all other extras, while 0 or a missing extra falls through.
        val notifyArticleId = intent.getIntExtra("notify_article_id", 0)
        if (notifyArticleId > 0) {
            return AppLaunchCommand.OpenArticle(notifyArticleId)
        }
        // MAIN / VIEW 视为无具体动作，改读挂件 extra 或 mindu:// 深链
        val action = intent.action?.takeIf {
            it != Intent.ACTION_MAIN && it != Intent.ACTION_VIEW
        } ?: intent.getStringExtra("widget_action")
            ?: run {
                val data = intent.data
                if (data?.scheme == "mindu" && data.path == "/search") ACTION_SEARCH else null
            }
        return when (action) {
            ACTION_SEARCH -> AppLaunchCommand.OpenSearch
            ACTION_CONTRIBUTE -> AppLaunchCommand.OpenContribute
            ACTION_ADD_WIDGETS -> AppLaunchCommand.OpenAddWidgetsDialog
            // A missing or non-positive post id gives no command. Otherwise the preview text is
            // cut to 120, 400 and 32 characters. The thumbnail and link are kept only when they
            // are https URLs whose host is one of the two fixed site hosts; any other value
            // becomes an empty string.
            ACTION_OPEN_ARTICLE -> {
                val pid = intent.getIntExtra(EXTRA_POST_ID, 0)
                if (pid > 0) {
                    val link = intent.getStringExtra(EXTRA_POST_LINK).orEmpty()
                    AppLaunchCommand.OpenArticle(
                        postId = pid,
                        title = intent.getStringExtra(EXTRA_POST_TITLE).orEmpty().take(120),
                        excerpt = intent.getStringExtra(EXTRA_POST_EXCERPT).orEmpty().take(400),
                        imageUrl = intent.getStringExtra(EXTRA_POST_THUMB).orEmpty().let { th ->
                            if (isSiteUrl(th)) th else ""
                        },
                        categoryLabel = intent.getStringExtra(EXTRA_POST_CATEGORY).orEmpty().take(32),
                        linkUrl = if (isSiteUrl(link)) {
                            link
                        } else {
                            ""
                        },
                    )
                } else {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * Senders of these intents must use exactly these action strings and extra keys; an unknown
     * action parses to null and nothing opens.
     */
    companion object {
        const val ACTION_SEARCH = "cn.net.ralbenor.app.ACTION_SEARCH"
        const val ACTION_ADD_WIDGETS = "cn.net.ralbenor.app.ACTION_ADD_WIDGETS"
        /** 投稿：解析后打开投稿入口 */
        const val ACTION_CONTRIBUTE = "cn.net.ralbenor.app.ACTION_CONTRIBUTE"
        /** 携带文章预览数据，应用内打开文章 */
        const val ACTION_OPEN_ARTICLE = "cn.net.ralbenor.app.ACTION_OPEN_ARTICLE"
        const val EXTRA_POST_ID = "extra_post_id"
        const val EXTRA_POST_TITLE = "extra_post_title"
        const val EXTRA_POST_EXCERPT = "extra_post_excerpt"
        const val EXTRA_POST_THUMB = "extra_post_thumb"
        const val EXTRA_POST_CATEGORY = "extra_post_category"
        const val EXTRA_POST_LINK = "extra_post_link"
        private val SITE_HOSTS = setOf("www.ralbenor.net.cn", "ralbenor.net.cn")
        private fun isSiteUrl(url: String) = Uri.parse(url).let { it.scheme == "https" && it.host in SITE_HOSTS }
    }
}

/**
 * A single fixed light scheme is applied in setContent, so the UI does not follow the system dark
 * mode.
 */
private val MinduColorScheme = lightColorScheme(
    primary = Color(0xFF0698E4),
    secondary = Color(0xFF00AEFF),
    tertiary = Color(0xFF0ECAD4),
    background = Color.White,
    surface = Color.White,
    /** 不在 `surface` 上叠加 surfaceTint */
    surfaceTint = Color.Transparent,
)
