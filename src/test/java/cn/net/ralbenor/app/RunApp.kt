package cn.net.ralbenor.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.widget.MinduArticleWidgetProvider
import cn.net.ralbenor.app.widget.MinduClockCalendarWidgetProvider
import cn.net.ralbenor.app.widget.MinduSeasonWidgetProvider
import cn.net.ralbenor.app.widget.sport.MinduSportWidgetReceiver
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: launches MainActivity as the launcher does (or from the intent named by
 * -Dstart.action / -Dstart.notify) under Robolectric with native graphics, against the stand-ins,
 * lets the splash pass and the home feed load, writes <start.dir>/main.png and prints a line naming
 * what the screen shows; then places each widget as a home screen would and writes widget_<name>.png.
 * -Dstart.activity=CLASS launches that activity instead (with -Dstart.action as its action) and writes
 * activity.png. Surefire never runs this class (excluded in the pom).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()

    private val dir = File(System.getProperty("start.dir", "target/start")).apply { mkdirs() }

    private fun save(view: View, name: String, what: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(dir, "$name.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name: $what -> ${out.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
    }

    @Test
    fun run() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val activityClass = System.getProperty("start.activity").orEmpty()
        if (activityClass.isNotEmpty()) {
            val intent = Intent(ctx, Class.forName(activityClass)).setAction(System.getProperty("start.action").orEmpty().ifEmpty { null })
            ActivityScenario.launch<Activity>(intent).use { scenario ->
                settle(8_000)
                scenario.onActivity { save(it.window.decorView, "activity", activityClass.substringAfterLast('.')) }
            }
            return
        }
        val action = System.getProperty("start.action").orEmpty()
        val notify = System.getProperty("start.notify").orEmpty().toIntOrNull() ?: 0
        val intent = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        if (action.startsWith("mindu:")) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(action))
        else if (action.isNotEmpty()) intent.setAction(action)
        if (notify > 0) intent.putExtra("notify_article_id", notify)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            val shown = { text: String -> compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
            // the splash passes on its own timer; the feed is in once the stand-in's latest posts are cached
            compose.waitUntil(60_000) { !shown("跳过") && MinduRepository.loadCachedHomeArticles(ctx).isNotEmpty() }
            val feed = MinduRepository.loadCachedHomeArticles(ctx)
            val searchTab = compose.onAllNodes(hasText("发现") and isSelected()).fetchSemanticsNodes().isNotEmpty()
            val overlay = listOf("欢迎投稿", "添加到桌面", "朗读").firstOrNull(shown)
            if (!searchTab && overlay == null) compose.waitUntil(60_000) { shown(feed.first().title) }
            compose.mainClock.advanceTimeBy(1_000)
            Thread.sleep(3_000) // images decode off the main thread
            compose.waitForIdle()
            val screen = when {
                overlay == "朗读" -> "article reader"
                overlay != null -> "$overlay (screen state set)"
                searchTab -> "search tab"
                else -> "home feed, ${feed.size} posts, first \"${feed.first().title}\""
            }
            scenario.onActivity { save(it.window.decorView, "main", screen) }
        }
        // the four widgets, placed as a home screen places them (onUpdate), drawn at a 4-column size
        val manager = shadowOf(AppWidgetManager.getInstance(ctx))
        val widgets = listOf<Triple<String, Class<out AppWidgetProvider>, Int>>(
            Triple("widget_article", MinduArticleWidgetProvider::class.java, R.layout.widget_mindu_article),
            Triple("widget_season", MinduSeasonWidgetProvider::class.java, R.layout.widget_mindu_season),
            Triple("widget_clock_calendar", MinduClockCalendarWidgetProvider::class.java, R.layout.widget_mindu_clock_calendar),
            Triple("widget_sport", MinduSportWidgetReceiver::class.java, R.layout.widget_mindu_sport_initial),
        )
        val density = ctx.resources.displayMetrics.density
        for ((name, provider, layout) in widgets) {
            val id = manager.createWidget(provider, layout)
            settle(6_000)
            val view = manager.getViewFor(id)
            val w = (340 * density).toInt(); val h = ((if (name == "widget_article" || name == "widget_sport") 170 else 220) * density).toInt()
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, w, h)
            save(view, name, provider.simpleName)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            stubs.StubListener.startProcess()
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
