package cn.net.ralbenor.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AnalogClock
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextClock
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each widget layout inflates from the compiled resources as RemoteViews and holds the views the widget code binds. */
@RunWith(RobolectricTestRunner::class)
class WidgetLayoutsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val txt = TextView::class.java
    private val img = ImageView::class.java
    private val box = ViewGroup::class.java

    private val sport = mapOf(
        R.id.sport_dial_bg_img to img, R.id.sport_map_img to img, R.id.sport_icon_primary to img, R.id.sport_icon_reset to img,
        R.id.sport_dial_analog_hands to AnalogClock::class.java, R.id.sport_txt_altitude to txt, R.id.sport_txt_speed to txt,
        R.id.sport_txt_floating_pill to txt, R.id.sport_txt_primary to txt, R.id.sport_txt_reset to txt,
        R.id.sport_btn_primary to box, R.id.sport_btn_reset to box, R.id.sport_dial_hit_main_top to box,
        R.id.sport_dial_hit_main to box, R.id.sport_dial_hit_gear to box, R.id.sport_dial_hit_profile to box,
        R.id.sport_hit_cur_map to box, R.id.sport_hit_target_map to box, R.id.sport_floating_pill_box to box,
    )
    private val layouts = mapOf(
        R.layout.widget_mindu_article to mapOf(
            R.id.widget_article_card to box, R.id.widget_article_thumb_box to box, R.id.widget_article_search_bar to box,
            R.id.widget_article_category to txt, R.id.widget_article_title to txt, R.id.widget_article_excerpt to txt,
            R.id.widget_article_search_hint to txt, R.id.widget_article_search_btn to txt, R.id.widget_article_search_clear to txt,
            R.id.widget_article_thumb to img, R.id.widget_article_site_logo to img,
            R.id.widget_article_btn_speak to img, R.id.widget_article_btn_refresh to img,
        ),
        R.layout.widget_mindu_clock_calendar to mapOf(
            R.id.widget_clock_analog to AnalogClock::class.java, R.id.widget_clock_lunar_ganzhi to txt,
            R.id.widget_clock_gregorian_date to txt, R.id.widget_clock_bilingual_weekday to txt,
            R.id.widget_clock_calendar_img to img, R.id.widget_clock_hit_calendar to box,
            R.id.widget_clock_hit_footer to box, R.id.widget_clock_left_col to box,
        ),
        R.layout.widget_mindu_season to mapOf(
            R.id.widget_season_title_main to txt, R.id.widget_season_term_name to txt, R.id.widget_season_gregorian to txt,
            R.id.widget_season_lunar to txt, R.id.widget_season_temp to txt, R.id.widget_season_cond to txt,
            R.id.widget_season_clock to TextClock::class.java, R.id.widget_season_flipper to ViewFlipper::class.java,
            R.id.widget_season_branch_img to img, R.id.widget_season_family_img to img,
            R.id.widget_season_header_box to box, R.id.widget_season_hero_row to box, R.id.widget_season_summary_box to box,
            R.id.widget_season_bottom_row to box, R.id.widget_season_weather_box to box,
        ),
        R.layout.widget_mindu_season_scroll_item to listOf(
            R.id.widget_season_line_1, R.id.widget_season_line_2, R.id.widget_season_line_3, R.id.widget_season_line_4,
        ).associateWith { txt },
        R.layout.widget_mindu_sport to sport,
        R.layout.widget_mindu_sport_celebrate to sport + (R.id.sport_dial_fireworks_flipper to ViewFlipper::class.java),
    )

    private fun inflate(rv: RemoteViews): View = rv.apply(ctx, FrameLayout(ctx))

    @Test
    fun widgetLayoutsInflateWithTheBoundViewsAndPinnedIds() {
        for ((layout, ids) in layouts) {
            val root = inflate(RemoteViews(ctx.packageName, layout))
            for ((id, type) in ids) {
                val where = "${ctx.resources.getResourceEntryName(id)} in ${ctx.resources.getResourceEntryName(layout)}"
                assertTrue(where, type.isInstance(root.findViewById<View>(id)))
            }
        }
        // the compiled table carries the committed R.java values
        assertEquals("sport_btn_primary", ctx.resources.getResourceEntryName(0x7f0901e1))
        assertEquals("widget_mindu_article", ctx.resources.getResourceEntryName(0x7f0c04f4))

        // the dynamic calls the widgets make are accepted by these views
        val season = RemoteViews(ctx.packageName, R.layout.widget_mindu_season).apply {
            removeAllViews(R.id.widget_season_flipper)
            addView(R.id.widget_season_flipper, RemoteViews(ctx.packageName, R.layout.widget_mindu_season_scroll_item).apply {
                setTextViewText(R.id.widget_season_line_1, "立冬")
            })
            setCharSequence(R.id.widget_season_clock, "setFormat12Hour", "h:mm 'PM'")
            setImageViewResource(R.id.widget_season_branch_img, R.drawable.widget_branch_lidong)
        }
        val flipper = inflate(season).findViewById<ViewFlipper>(R.id.widget_season_flipper)!!
        assertEquals(1, flipper.childCount)
        assertEquals("立冬", flipper.findViewById<TextView>(R.id.widget_season_line_1)!!.text.toString())
        val btn = inflate(RemoteViews(ctx.packageName, R.layout.widget_mindu_sport).apply {
            setInt(R.id.sport_btn_primary, "setBackgroundResource", R.drawable.bg_sport_btn_orange)
            setString(R.id.sport_dial_analog_hands, "setTimeZone", "Asia/Shanghai")
        }).findViewById<View>(R.id.sport_btn_primary)!!
        assertTrue(btn.background != null)
        inflate(RemoteViews(ctx.packageName, R.layout.widget_mindu_article).apply {
            setInt(R.id.widget_article_excerpt, "setMaxLines", 5)
        })
    }
}
