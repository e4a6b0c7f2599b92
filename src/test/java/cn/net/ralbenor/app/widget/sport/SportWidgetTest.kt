/*
 * Exercises the sport widget's receiver, its workout service, the toggle action, the env sync
 * worker and the profile screen under Robolectric. State passes between them through the
 * SportWidgetStore snapshot, which tests read with snap(). The widget's floating pill text shows
 * what was drawn. A widget is placed before every test. Tests then grant permissions, start the
 * service by hand and feed sensor and location events through shadows. They poll with waitFor
 * until the snapshot or the pill reflects those events.
 */
package cn.net.ralbenor.app.widget.sport

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import cn.net.ralbenor.app.R
import cn.net.ralbenor.app.data.MinduRepository
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The sport widget's jobs: widget, start/pause/reset, step counter, GPS, env sync, profile. */
@RunWith(RobolectricTestRunner::class)
class SportWidgetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val ctx: Context = app
    private var widgetId = 0

    @Before
    fun placeWidget() {
        // Runs before each test. The widget id it stores is used by pill() and by the tap helpers.
        widgetId = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(MinduSportWidgetReceiver::class.java, R.layout.widget_mindu_sport_initial)
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Gives an empty string while the widget or the pill view is not drawn, so it can be polled.
     */
    private fun pill(): String = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widgetId)
        ?.findViewById<TextView>(R.id.sport_txt_floating_pill)?.text?.toString().orEmpty()

    private fun snap() = SportWidgetStore.loadSnapshot(ctx)

    private fun grantAll() = shadowOf(app).grantPermissions(
        Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /**
     * Robolectric only records a service start, so the test creates the service and delivers
     * onStartCommand itself, with flags 0 and start id 1.
     */
    private fun startService(): ServiceController<WorkoutTrackingService> =
        Robolectric.buildService(WorkoutTrackingService::class.java, Intent(ctx, WorkoutTrackingService::class.java)).create().startCommand(0, 1)

    private fun clickPrimary() {
        // Renders the widget synchronously first, so the tapped button carries the handler for the
        // current state.
        MinduSportWidgetReceiver.updateAllWidgetsSync(ctx)
        shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widgetId)!!.findViewById<android.view.View>(R.id.sport_btn_primary)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lays the widget out as a launcher would and taps the topmost clickable view over the drawn gear badge. */
    private fun tapDrawnGear(wDp: Int, hDp: Int): Intent {
        val root = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widgetId)!!
        // The gear point is (s/2 − 0.212·s, s/2) in the dial bitmap's pixels; for a 600-pixel
        // bitmap that is (172.8, 300). imageMatrix maps the point into the ImageView. The loop
        // then adds each ancestor's left and top to reach root coordinates.
        val density = ctx.resources.displayMetrics.density
        val w = (wDp * density).toInt(); val h = (hDp * density).toInt()
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, w, h)
        val dial = root.findViewById<ImageView>(R.id.sport_dial_bg_img)!!
        val s = dial.drawable.intrinsicWidth.toFloat()
        val at = floatArrayOf(s / 2f - s * 0.212f, s / 2f).also { dial.imageMatrix.mapPoints(it) }
        var v: View = dial
        while (v !== root) { at[0] += v.left; at[1] += v.top; v = v.parent as View }
        // Works like touch dispatch. A hidden view, or one whose bounds miss the point, gives
        // null. Children are tried from the last drawn, with the point shifted into this view's
        // coordinates. A view with no clickable child under the point counts only if it is
        // clickable itself.
        fun hit(v: View, x: Float, y: Float): View? {
            if (v.visibility != View.VISIBLE || x < v.left || x >= v.right || y < v.top || y >= v.bottom) return null
            if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) hit(v.getChildAt(i), x - v.left, y - v.top)?.let { return it }
            return v.takeIf { it.isClickable }
        }
        // The !! fails the test when nothing clickable lies over the gear.
        hit(root, at[0], at[1])!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun placingRendersDialWithZeroSteps() {
        // A fresh widget shows the full 10,000 steps still to go.
        waitFor("pill") { pill().startsWith("预计还需 10,000步") }
        val dial = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widgetId)!!.findViewById<ImageView>(R.id.sport_dial_bg_img)!!
        assertNotNull(dial.drawable)
        assertEquals(0, snap().totalSessionSteps)
    }

    @Test
    fun startWithoutPermissionsOpensPermissionActivityWithThemStartsService() {
        clickPrimary()
        // Without the runtime permissions, the primary button opens SportPermissionActivity
        // instead of starting a workout.
        assertEquals(SportPermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        grantAll()
        clickPrimary()
        waitFor("service start") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(WorkoutTrackingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(WorkoutState.RUNNING, snap().workoutState)
        // Starting leaves the segment base at −1. In the steps test, the first counter reading,
        // 5000, then serves as the base.
        assertEquals(-1, snap().segmentStartHwSteps)
        val service = startService().get()
        // Once started, the service has posted a foreground notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun stepsPauseAndReset() {
        grantAll()
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sm).addSensor(counter)
        // Starts the session directly instead of through the widget, then runs the service that
        // listens for steps.
        runBlocking { ToggleWorkoutAction.startWorkoutSessionNow(ctx) }
        val service = startService()
        // Steps since boot (5000) are only the base; 40 more count.
        for (hw in floatArrayOf(5000f, 5040f)) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(hw)).setTimestamp(1L).build())
            // The sleep gives the service time to handle each reading before the next one arrives.
            Thread.sleep(300)
        }
        waitFor("40 steps") { snap().totalSessionSteps == 40 }
        val s = snap()
        val m = SportCalculator.calculate(sessionSteps = s.totalSessionSteps, heightCm = s.heightCm, weightKg = s.weightKg, accumulatedBurnedKcal = s.sessionBurnedKcal)
        // The metrics are recomputed from the snapshot with its stored height and weight. 40 steps
        // must give more than 0.02 km and a positive kcal.
        assertTrue(m.walkedKm > 0.02f && m.burnedKcal > 0)
        // 10,000 − 40 = 9,960 steps remain.
        waitFor("widget shows the steps") { pill().startsWith("预计还需 9,960步") }
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null)

        runBlocking { ToggleWorkoutAction.handleToggleWorkout(ctx) }
        assertEquals(WorkoutState.PAUSED, snap().workoutState)
        assertEquals(40, snap().totalSessionSteps)
        assertEquals(WorkoutTrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The stop is only recorded, so destroy() runs the service's teardown.
        service.destroy()

        // Reset arrives as a broadcast to the receiver. It must bring back IDLE, zero steps and
        // the full remaining count.
        ctx.sendBroadcast(Intent(ctx, MinduSportWidgetReceiver::class.java).setAction(MinduSportWidgetReceiver.ACTION_RESET_WORKOUT))
        waitFor("reset") { snap().workoutState == WorkoutState.IDLE && pill().startsWith("预计还需 10,000步") }
        assertEquals(0, snap().totalSessionSteps)
    }

    @Test
    fun gpsFixRecordsTrackPointAndNamesPlace() {
        grantAll()
        runBlocking { ToggleWorkoutAction.startWorkoutSessionNow(ctx) }
        startService()
        // The fix is given in WGS-84, converted from the target GCJ-02 point. Finding the track
        // point back at that GCJ-02 point, within 1e-4 degrees, shows that fixes are stored
        // converted.
        val wgs = Wgs84ToGcj02Util.gcj02ToWgs84(26.0772, 119.2965)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = wgs.lat; longitude = wgs.lng; accuracy = 5f; time = System.currentTimeMillis()
        }
        shadowOf(ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        // The env sync worker may name the place too, so wait for the fix's own track point as well.
        waitFor("track point and place name") { AmapWebApiClient.loadGpsTrack(ctx).isNotEmpty() && snap().curLocationName != "当前位置" }
        val track = AmapWebApiClient.loadGpsTrack(ctx)
        assertEquals(1, track.size)
        assertEquals(26.0772, track[0].lat, 1e-4)
        assertEquals(119.2965, track[0].lng, 1e-4)
    }

    @Test
    fun envSyncWorkerStoresStandInWeatherAndElevation() {
        // doWork runs the worker directly on the test thread, outside WorkManager.
        val result = runBlocking { TestListenableWorkerBuilder<SportEnvSyncWorker>(ctx).build().doWork() }
        assertTrue(result is ListenableWorker.Result.Success)
        val s = snap()
        // Queries the weather service at the place the worker used: the snapshot's GCJ-02 position
        // converted back to WGS-84.
        val wgs = Wgs84ToGcj02Util.gcj02ToWgs84(s.curGcjLat, s.curGcjLng)
        val api = JSONObject(URL("https://api.open-meteo.com/v1/forecast?latitude=${wgs.lat}&longitude=${wgs.lng}&current=temperature_2m,weather_code,pressure_msl&timezone=auto").readText())
        assertTrue(s.lastOpenMeteoSyncAtMs > 0)
        // Elevation and temperature must each agree within 1, which allows for rounding and for
        // changes between the two requests.
        assertTrue(abs(s.altitudeMeters - api.getDouble("elevation")) <= 1.0)
        assertTrue(abs(MinduRepository.loadCachedWeather(ctx).temperatureCelsius - api.getJSONObject("current").getDouble("temperature_2m")) <= 1.0)
    }

    @Test
    fun profileWeightChangesKcal() {
        waitFor("pill") { pill().contains("kcal") }
        // Re-reads the kcal figure from the pill on each call.
        val kcal = { Regex("(\\d+) kcal").find(pill())!!.groupValues[1].toInt() }
        val before = kcal()
        // a tap on the drawn gear, at the smallest and the placed widget size, opens the profile dialog
        var opened: Intent? = null
        // The gear must be tappable both at the smallest size and at the placed size. The size
        // appears in the assertion message.
        for ((wDp, hDp) in listOf(250 to 110, 340 to 170)) {
            opened = tapDrawnGear(wDp, hDp)
            assertEquals("${wDp}x$hDp", SportProfileConfigActivity::class.java.name, opened.component?.className)
        }
        // The intent from the last tap launches the profile activity. Its fields are found by view
        // tags.
        val activity = Robolectric.buildActivity(SportProfileConfigActivity::class.java, opened).setup().get()
        activity.window.decorView.findViewWithTag<EditText>("weight")!!.setText("130")
        activity.window.decorView.findViewWithTag<android.view.View>("save")!!.performClick()
        waitFor("saved") { snap().weightKg == 130f && activity.isFinishing }
        // Saving 130 kg must double the kcal, within 2 either side.
        waitFor("kcal doubled") { kcal() in (2 * before - 2)..(2 * before + 2) }
    }
}
