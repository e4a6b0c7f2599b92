/*
 * Drives TargetLocationConfigActivity under Robolectric through its Compose dialog. Each test
 * launches the activity with an intent action and waits for the dialog title. It then clicks
 * buttons or types into the search field, and reads the saved result back through
 * SportWidgetStore.loadSnapshot. The POI test fetches the walking route again through
 * AmapWebApiClient and compares its distance with the saved one. The GPS test feeds a fix into the
 * shadow LocationManager and checks the stored latitude against Wgs84ToGcj02Util's conversion of
 * that fix.
 */
package cn.net.ralbenor.app.widget.sport

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The target-location map dialog opened from the sport widget's map taps. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class TargetLocationTest {
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.Dispatchers.Main) // effects on the main looper (Toast)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val ctx: Context = app
    /**
     * Set by open and closed after each test; closed() dereferences it with !!, so it is only
     * usable after open.
     */
    private var scenario: ActivityScenario<TargetLocationConfigActivity>? = null

    private fun open(action: String) {
        scenario = ActivityScenario.launch(Intent(ctx, TargetLocationConfigActivity::class.java).setAction(action))
        // Every later finder relies on this wait; waitUntil throws ComposeTimeoutException if the
        // title is still absent after 20 seconds.
        compose.waitUntil("dialog shown", 20_000) { shown("运动交互地图") }
    }
    /**
     * Fetches nodes instead of asserting, so it returns false rather than throwing when nothing
     * matches and can serve as a waitUntil condition; sub turns on substring matching for texts
     * with a variable tail.
     */
    private fun shown(text: String, sub: Boolean = false) = compose.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()
    private fun snap() = SportWidgetStore.loadSnapshot(ctx)
    // Robolectric marks a finish()ed activity as finishing but leaves the scenario RESUMED (android-test#978)
    private fun closed(): Boolean { var f = false; scenario!!.onActivity { f = it.isFinishing }; return f }
    private fun search(text: String) {
        // An empty text skips typing, so the empty-search test presses the button on an untouched
        // field; onNode needs exactly one node with a set-text action.
        if (text.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("搜索").performClick()
    }

    /**
     * Runs after every test: the activity is closed first, then WorkManager's test database.
     */
    @After fun close() { scenario?.close(); WorkManagerTestInitHelper.closeWorkDatabase() }

    @Test fun openTargetShowsDialogAndEmptySearchListsNothing() {
        open(TargetLocationConfigActivity.ACTION_OPEN_TARGET)
        assertTrue(shown("尚未设置目标位置", sub = true))
        search("")
        compose.waitUntil("tip", 5_000) { shown("请输入要搜索的地点、公园或路名") }
        assertFalse(shown("选为目标"))
    }

    @Test fun poiSearchPickSetsTargetWithStandInRouteAndSaveWritesSnapshot() {
        open(TargetLocationConfigActivity.ACTION_OPEN_TARGET)
        search("西湖公园") // a gazetteer name
        compose.waitUntil("listed", 10_000) { shown("选为目标") }
        compose.onNodeWithText("选为目标").performClick() // the result row (the first "西湖公园" node is the search field)
        compose.waitUntil("routed", 10_000) { shown("已规划步行路线", sub = true) }
        assertTrue(shown("目标位置：", sub = true) && shown("西湖公园", sub = true))
        compose.onNodeWithText("保存并同步到小组件").performClick()
        // Saving finishes the activity, which closed() detects through isFinishing.
        compose.waitUntil("saved and closed", 15_000) { closed() }
        val s = snap()
        assertTrue(s.targetName.contains("西湖公园") && s.hasDestination)
        // Recomputes the route from the snapshot's own coordinates; the stored walking distance
        // must match it within one meter.
        val route = runBlocking { AmapWebApiClient.fetchFreeWalkingRoute(ctx, s.curGcjLng, s.curGcjLat, s.targetGcjLng, s.targetGcjLat) }!!
        assertEquals(route.distanceMeters, s.amapWalkingMeters, 1f)
        assertTrue(AmapWebApiClient.getStaticMapCacheFile(ctx).exists())
    }

    @Test fun clearRemovesSavedTarget() {
        // Seeds a saved target before launch, so the dialog opens already showing it.
        runBlocking { SportWidgetStore.updateStateAndRefresh(ctx) { it.copy(targetName = "鼓山", targetGcjLat = 26.0560, targetGcjLng = 119.3980) } }
        open(TargetLocationConfigActivity.ACTION_OPEN_TARGET)
        assertTrue(shown("目标位置：鼓山"))
        compose.onNodeWithText("🗑 清除目标").performClick()
        compose.waitUntil("cleared", 5_000) { shown("尚未设置目标位置", sub = true) }
        // After clearing, this button is what saves and finishes the activity.
        compose.onNodeWithText("更新当前位置地图").performClick()
        compose.waitUntil("saved and closed", 15_000) { closed() }
        assertEquals("", snap().targetName)
        assertFalse(snap().hasDestination)
    }

    @Test fun gpsRefreshWithSimulatedFixNamesThePlace() {
        // Grants both location permissions and pushes a fixed fix before launch, so the GPS
        // refresh has a position to read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 26.1132; longitude = 119.3187; accuracy = 5f; time = System.currentTimeMillis() }
        shadowOf(ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        open(TargetLocationConfigActivity.ACTION_OPEN_CURRENT)
        compose.onNodeWithText("📡 GPS定位刷新").performClick()
        compose.waitUntil("located", 15_000) { shown("已更新当前位置：", sub = true) }
        val s = snap()
        // The stored latitude must equal the converted fix within 1e-6 degrees.
        val gcj = Wgs84ToGcj02Util.wgs84ToGcj02(26.1132, 119.3187)
        assertEquals(gcj.lat, s.curGcjLat, 1e-6)
        // The name must differ from the literal text 当前位置 and must also appear in the dialog.
        assertNotEquals("当前位置", s.curLocationName)
        assertTrue(shown("当前位置：${s.curLocationName}"))
    }
}
