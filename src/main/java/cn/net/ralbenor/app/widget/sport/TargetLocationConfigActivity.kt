/*
 * Shows a Compose dialog for choosing the current or target location inside a transparent activity
 * with adaptive dialog width. The intent action picks the mode. A new intent to the running
 * activity changes Compose state instead of recreating the screen, so the dialog can react in
 * place.
 */
package cn.net.ralbenor.app.widget.sport

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.OpenMeteoWeatherInfo
import cn.net.ralbenor.app.util.AndroidCompatHelper
import cn.net.ralbenor.app.widget.sport.Wgs84ToGcj02Util.GcjPoint
import java.util.Locale
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 以对话框形式展示目标位置配置的 Activity。
 */
class TargetLocationConfigActivity : ComponentActivity() {

    companion object {
        const val ACTION_OPEN_CURRENT = "cn.net.ralbenor.app.widget.sport.ACTION_OPEN_CURRENT"
        const val ACTION_OPEN_TARGET = "cn.net.ralbenor.app.widget.sport.ACTION_OPEN_TARGET"
    }

    /**
     * This is Compose state, so assigning it recomposes the dialog with the new mode.
     */
    private var requestedActionState by mutableStateOf(ACTION_OPEN_TARGET)
    /**
     * This counter rises on every new intent, so even the same action sent twice reaches the
     * dialog as a distinct launch.
     */
    private var launchNonceState by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing action falls back to the target mode.
        requestedActionState = intent?.action ?: ACTION_OPEN_TARGET
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // The stored snapshot is read only here. onNewIntent does not reload it.
        val initial = SportWidgetStore.loadSnapshot(applicationContext)
        setContent {
            MaterialTheme {
                TargetLocationFreeMapDialog(
                    initialSnapshot = initial,
                    launchAction = requestedActionState,
                    launchNonce = launchNonceState,
                    onClose = { finish() },
                )
            }
        }
        // After setContent: installing a floating window's decor resets its layout to wrap_content.
        AndroidCompatHelper.applyAdaptiveDialogWidth(this, 0.94f, 580f)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AndroidCompatHelper.applyAdaptiveDialogWidth(this, 0.94f, 580f)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent means a later call to getIntent returns this newest one.
        setIntent(intent)
        requestedActionState = intent.action ?: ACTION_OPEN_TARGET
        launchNonceState += 1
    }
}


/*
 * Holds a fixed list of preset tips and a composable dialog for viewing and setting the current
 * and target positions on a map. The dialog seeds its remembered states from the snapshot once. A
 * LaunchedEffect keyed on the launch action and nonce then re-centres the map on the chosen tab on
 * every launch, and may reverse-geocode the current position or fetch a walking route. Permission
 * results go to handleLocationPermissions. All state holders are handed to
 * TargetLocationFreeMapContent, together with metrics computed from the snapshot and live states,
 * so reads and writes there land on the same state.
 */
/**
 * Six preset tips with ids fz_1 to fz_6, built once as a top-level value and visible across the
 * module.
 */
internal val FUZHOU_PRESET_SPOTS: List<AmapPoiTip> = listOf(
  AmapPoiTip("fz_1", "三坊七巷南后街", "鼓楼区", "南后街与杨桥路交叉口", 26.0772, 119.2965),
  AmapPoiTip("fz_2", "福州西湖公园", "鼓楼区", "湖滨路70号", 26.0894, 119.2886),
  AmapPoiTip("fz_3", "福道3号口(梅峰)", "鼓楼区", "梅峰山地公园入口", 26.0916, 119.2662),
  AmapPoiTip("fz_4", "烟台山公园", "仓山区", "梅坞路14号", 26.0466, 119.3137),
  AmapPoiTip("fz_5", "金山寺(洪塘古渡)", "仓山区", "乌龙江畔洪塘路", 26.0652, 119.2398),
  AmapPoiTip("fz_6", "鼓山风景区古道口", "晋安区", "福马路鼓山脚下", 26.0598, 119.3834),
)

@Composable
internal fun TargetLocationFreeMapDialog(
  initialSnapshot: SportWidgetSnapshot,
  launchAction: String,
  launchNonce: Int,
  onClose: () -> Unit,
) {
  val context = LocalContext.current
  val appCtx = context.applicationContext
  val scope = rememberCoroutineScope()

  // A blank stored name falls back to the default label, and the launch effect compares against
  // that label to decide whether to reverse-geocode.
  val curNameState = remember { mutableStateOf(initialSnapshot.curLocationName.ifBlank { "当前位置" }) }
  val curLatState = remember { mutableDoubleStateOf(initialSnapshot.curGcjLat) }
  val curLngState = remember { mutableDoubleStateOf(initialSnapshot.curGcjLng) }
  val targetNameState = remember { mutableStateOf(initialSnapshot.targetName) }
  val targetAddressState = remember { mutableStateOf(initialSnapshot.targetAddress) }
  val targetLatState = remember { mutableDoubleStateOf(initialSnapshot.targetGcjLat) }
  val targetLngState = remember { mutableDoubleStateOf(initialSnapshot.targetGcjLng) }
  val walkMetersState = remember { mutableFloatStateOf(initialSnapshot.amapWalkingMeters) }

  // Recomputed on every recomposition. A target counts only when it has a name and its coordinates
  // are not both zero, so a named target at exactly 0.0, 0.0 reads as absent.
  val hasTarget = targetNameState.value.isNotBlank() && (targetLatState.value != 0.0 || targetLngState.value != 0.0)

  // Starts from the cached polyline so an earlier route can show at once. The launch effect
  // fetches a new one only when this holds fewer than two points.
  val routePolylineState = remember {
    mutableStateOf<List<Wgs84ToGcj02Util.GcjPoint>>(AmapWebApiClient.loadCachedRoutePolyline(appCtx))
  }

  // Any other action string, including an empty one, opens the target tab.
  val startFocusTab = if (launchAction == TargetLocationConfigActivity.ACTION_OPEN_CURRENT) MapFocusTab.CURRENT else MapFocusTab.TARGET
  val activeTabState = remember { mutableStateOf(startFocusTab) }
  val calibrateCurrentModeState = remember { mutableStateOf(false) }
  // Uses the snapshot and hasTarget from the first composition only, because remember ignores
  // later changes. The launch effect overwrites these values anyway.
  val mapCenterLatState = remember {
    mutableDoubleStateOf(if (startFocusTab == MapFocusTab.TARGET && hasTarget) initialSnapshot.targetGcjLat else initialSnapshot.curGcjLat)
  }
  val mapCenterLngState = remember {
    mutableDoubleStateOf(if (startFocusTab == MapFocusTab.TARGET && hasTarget) initialSnapshot.targetGcjLng else initialSnapshot.curGcjLng)
  }
  // Zoom 16 for the current tab, 15.5 for a target tab with a target, otherwise 15. These are the
  // same values the launch effect assigns.
  val mapZoomState = remember {
    mutableFloatStateOf(if (startFocusTab == MapFocusTab.CURRENT) 16f else if (hasTarget) 15.5f else 15f)
  }
  // Default of 800 by 520, used until something assigns this state.
  val mapCanvasSizeState = remember { mutableStateOf(IntSize(800, 520)) }

  val keywordState = remember { mutableStateOf("") }
  val loadingState = remember { mutableStateOf(false) }
  val savingState = remember { mutableStateOf(false) }
  // The tip is chosen in the same order as the zoom: the current tab is checked first, then
  // whether a target exists.
  val statusTipState = remember {
    mutableStateOf(
      when {
        startFocusTab == MapFocusTab.CURRENT -> "已打开「当前位置」街景地图，可双指缩放或拖动查看周边"
        hasTarget -> "已打开「目标位置」地图，轻点地图任意处可直接更换终点"
        else -> "轻点下方地图任意位置或输入关键词，即可设定运动目的地"
      },
    )
  }
  val searchResultsState = remember { mutableStateOf<List<AmapPoiTip>>(emptyList()) }
  // Holds at most one Job for the content to use; null means none is recorded.
  val routeJobState = remember { mutableStateOf<Job?>(null) }

  // Keyed on both values so that relaunching with the same action but a new nonce reruns the
  // block. A key change cancels a previous run that is still going.
  LaunchedEffect(launchAction, launchNonce) {
    // Every launch leaves calibration mode, whichever tab opens.
    calibrateCurrentModeState.value = false
    if (launchAction == TargetLocationConfigActivity.ACTION_OPEN_CURRENT) {
      activeTabState.value = MapFocusTab.CURRENT
      mapCenterLatState.doubleValue = curLatState.doubleValue
      mapCenterLngState.doubleValue = curLngState.doubleValue
      mapZoomState.floatValue = 16f
      // 名称仍为默认值时，反查当前位置的地名
      if (curNameState.value == "当前位置") {
        val geo = AmapWebApiClient.reverseGeocodePlaceName(curLatState.doubleValue, curLngState.doubleValue, appCtx)
        // A blank result, or one beginning with the prefix checked here, is ignored and the
        // default label stays.
        if (geo.isNotBlank() && !geo.startsWith("地图选点(")) {
          curNameState.value = geo
        }
      }
    } else {
      activeTabState.value = MapFocusTab.TARGET
      // Same test as hasTarget but read from the live states, since the effect may run after they
      // have changed.
      if (targetNameState.value.isNotBlank() && (targetLatState.value != 0.0 || targetLngState.value != 0.0)) {
        mapCenterLatState.doubleValue = targetLatState.doubleValue
        mapCenterLngState.doubleValue = targetLngState.doubleValue
        mapZoomState.floatValue = 15.5f
        // Passes longitude before latitude for each end, starting from the current position and
        // ending at the target.
        if (routePolylineState.value.size < 2) {
          val r = AmapWebApiClient.fetchFreeWalkingRoute(
            appCtx,
            curLngState.doubleValue,
            curLatState.doubleValue,
            targetLngState.doubleValue,
            targetLatState.doubleValue,
          )
          // A null result leaves the previous distance and polyline unchanged.
          if (r != null) {
            walkMetersState.floatValue = r.distanceMeters
            routePolylineState.value = r.polylineGcj
          }
        }
      } else {
        mapCenterLatState.doubleValue = curLatState.doubleValue
        mapCenterLngState.doubleValue = curLngState.doubleValue
        mapZoomState.floatValue = 15f
      }
    }
  }

  // All state updates after a permission result are delegated, with the raw grant map passed last.
  val locPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
    onLocPermissionResult(
      scope, appCtx, loadingState, statusTipState, curLatState, curLngState, activeTabState,
      mapCenterLatState, mapCenterLngState, mapZoomState, curNameState, targetNameState,
      targetLatState, targetLngState, walkMetersState, routePolylineState, it
    )
  }

  val focusManager = LocalFocusManager.current
  val density = LocalDensity.current

  // Recomputed on every recomposition from the snapshot's steps, body and goal values plus the
  // live positions and walking distance, so it follows edits made by the content.
  val previewMetrics = SportCalculator.calculate(
    initialSnapshot.totalSessionSteps,
    initialSnapshot.heightCm,
    initialSnapshot.weightKg,
    initialSnapshot.defaultGoalSteps,
    hasDestination = hasTarget,
    amapWalkingMeters = walkMetersState.floatValue,
    curGcjLat = curLatState.doubleValue,
    curGcjLng = curLngState.doubleValue,
    targetGcjLat = targetLatState.doubleValue,
    targetGcjLng = targetLngState.doubleValue,
  )

  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(22.dp),
    color = Color.White,
    tonalElevation = 6.dp,
    shadowElevation = 12.dp,
  ) {
    // Receives the state holders themselves rather than their values, so writes made in the
    // content recompose this dialog and feed hasTarget and previewMetrics.
    TargetLocationFreeMapContent(
      hasTarget = hasTarget,
      scope = scope,
      appCtx = appCtx,
      onClose = onClose,
      density = density,
      activeTabState = activeTabState,
      calibrateCurrentModeState = calibrateCurrentModeState,
      curLatState = curLatState,
      mapCenterLatState = mapCenterLatState,
      curLngState = curLngState,
      mapCenterLngState = mapCenterLngState,
      mapZoomState = mapZoomState,
      curNameState = curNameState,
      statusTipState = statusTipState,
      targetLatState = targetLatState,
      targetLngState = targetLngState,
      targetNameState = targetNameState,
      routePolylineState = routePolylineState,
      mapCanvasSizeState = mapCanvasSizeState,
      searchResultsState = searchResultsState,
      routeJobState = routeJobState,
      loadingState = loadingState,
      walkMetersState = walkMetersState,
      targetAddressState = targetAddressState,
      locPermissionLauncher = locPermissionLauncher,
      context = context,
      previewMetrics = previewMetrics,
      focusManager = focusManager,
      keywordState = keywordState,
      savingState = savingState
    )
  }
}


/*
 * fitOverviewBounds reads the current position, the target, the route and the canvas size (all
 * held by the dialog), then writes the map center and zoom.
 */
/**
 * Tile edge in dp. It is turned into pixels through density before the zoom search.
 */
private const val MAP_TILE_SIZE = 256
/**
 * Zoom used when there is no target, so the map centers on the current position alone.
 */
private const val MAP_HOME_ZOOM = 15.5f

// Centers the map on the current position, or on the bounds of the route and both
// endpoints, choosing the highest zoom whose bounds fit within the canvas margins.
internal fun fitOverviewBounds(
    hasTarget: Boolean,
    density: Density,
    curLat: MutableDoubleState,
    mapCenterLat: MutableDoubleState,
    curLng: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    mapCanvasSize: MutableState<IntSize>,
) {
    if (!hasTarget) {
        mapCenterLat.doubleValue = curLat.doubleValue
        mapCenterLng.doubleValue = curLng.doubleValue
        mapZoom.floatValue = MAP_HOME_ZOOM
        return
    }
    // The route counts only with at least two points. Both endpoints are always added, so pts
    // is never empty and minOf and maxOf cannot throw.
    val pts = (routePolyline.value.takeIf { it.size >= 2 } ?: emptyList()) +
        Wgs84ToGcj02Util.GcjPoint(curLat.doubleValue, curLng.doubleValue) +
        Wgs84ToGcj02Util.GcjPoint(targetLat.doubleValue, targetLng.doubleValue)
    val minLat = pts.minOf { it.lat }
    val maxLat = pts.maxOf { it.lat }
    val minLng = pts.minOf { it.lng }
    val maxLng = pts.maxOf { it.lng }
    mapCenterLat.doubleValue = (minLat + maxLat) / 2.0
    mapCenterLng.doubleValue = (minLng + maxLng) / 2.0
    // Floors cover a canvas not yet measured. IntSize.Zero gives 480 by 320 pixels.
    val wPx = mapCanvasSize.value.width.coerceAtLeast(480)
    val hPx = mapCanvasSize.value.height.coerceAtLeast(320)
    val tilePx = with(density) { MAP_TILE_SIZE.dp.toPx() }.toDouble()
    var z = 15f
    // Zoom levels are tested from 16 down to 5, and the first span that fits wins, so the
    // closest view is chosen. At 480 px width the span may be at most 316.8 px. If no level
    // fits, z keeps 15.
    for (test in 16 downTo 5) {
        val x1 = Wgs84ToGcj02Util.lonToWorldPx(minLng, test, tilePx)
        val x2 = Wgs84ToGcj02Util.lonToWorldPx(maxLng, test, tilePx)
        val y1 = Wgs84ToGcj02Util.latToWorldPx(maxLat, test, tilePx)
        val y2 = Wgs84ToGcj02Util.latToWorldPx(minLat, test, tilePx)
        if (x2 - x1 <= wPx * 0.66 && y2 - y1 <= hPx * 0.6) {
            z = test.toFloat()
            break
        }
    }
    // Zoom is always a whole level here, unlike MAP_HOME_ZOOM.
    mapZoom.floatValue = z
}


/*
 * Three private helpers drive a map dialog by writing into Compose state holders that the caller
 * owns and passes in. pickTargetPoint and calibrateCurrentPoint set either the target or the
 * current coordinates, switch the focused tab, leave calibration mode and start a reverse-geocode
 * coroutine to label the point. Each then calls recalculateWalkingRoute, which fills in the
 * distance, polyline and status text. Only one route request runs at a time because each one is
 * stored in routeJob. Callers must pass the same holders on every call, or cancelling the earlier
 * route job has no effect.
 */
// Helpers of the free map dialog: walking-route recalculation, target picking and
// current-position calibration.
private fun recalculateWalkingRoute(
    scope: CoroutineScope,
    routeJob: MutableState<Job?>,
    appCtx: Context,
    loading: MutableState<Boolean>,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    statusTip: MutableState<String>,
    cLat: Double,
    cLng: Double,
    tLat: Double,
    tLng: Double,
) {
    // The pending request is cancelled before a new one is stored, so a slow earlier response
    // cannot overwrite the route for a newer pair of points.
    routeJob.value?.cancel()
    routeJob.value = scope.launch {
        loading.value = true
        // The client takes longitude before latitude, unlike the parameter order of this function.
        val res = AmapWebApiClient.fetchFreeWalkingRoute(appCtx, cLng, cLat, tLng, tLat)
        if (res != null) {
            walkMeters.value = res.distanceMeters
            routePolyline.value = res.polylineGcj
            statusTip.value = "已规划步行路线：约 ${SportCalculator.formatRemainDistance(res.distanceMeters)}"
        } else {
            // No route from the service: draw a straight line and show an estimated distance
            val fb = SportCalculator.computeStraightLineFallbackMeters(cLat, cLng, tLat, tLng)
            // A value of -1 marks the walking distance as not computed, and the estimate fb
            // appears only in the status text. Downstream readers of walkMeters must treat
            // negative values as missing.
            walkMeters.value = -1f
            // The fallback route is just the two endpoints, so the map draws a straight segment.
            routePolyline.value = listOf(
                Wgs84ToGcj02Util.GcjPoint(cLat, cLng),
                Wgs84ToGcj02Util.GcjPoint(tLat, tLng),
            )
            statusTip.value = "已按路网系数估算步行距离：约 ${SportCalculator.formatRemainDistance(fb)}"
        }
        // A cancelled job never reaches this line, but the job that replaced it has already set
        // loading to true and clears it itself.
        loading.value = false
    }
}

/**
 * When centerOnIt is false, the map center and zoom are left unchanged.
 */
private fun pickTargetPoint(
    scope: CoroutineScope,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    activeTab: MutableState<MapFocusTab>,
    calibrateCurrentMode: MutableState<Boolean>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    targetName: MutableState<String>,
    targetAddress: MutableState<String>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    routeJob: MutableState<Job?>,
    appCtx: Context,
    loading: MutableState<Boolean>,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    statusTip: MutableState<String>,
    lat: Double,
    lng: Double,
    knownName: String? = null,
    knownAddr: String = "",
    centerOnIt: Boolean = true,
) {
    targetLat.value = lat
    targetLng.value = lng
    activeTab.value = MapFocusTab.TARGET
    calibrateCurrentMode.value = false
    if (centerOnIt) {
        mapCenterLat.value = lat
        mapCenterLng.value = lng
        // Zoom is only raised, never lowered. For example, 12 becomes 15.5, while 16 stays at 16.
        if (mapZoom.value < 14.5f) mapZoom.value = 15.5f
    }
    // A non-blank known name skips reverse geocoding, and the name and address are used as given.
    if (!knownName.isNullOrBlank()) {
        targetName.value = knownName
        targetAddress.value = knownAddr
        recalculateWalkingRoute(scope, routeJob, appCtx, loading, walkMeters, routePolyline, statusTip, curLat.doubleValue, curLng.doubleValue, lat, lng)
    } else {
        targetName.value = "正在识别地点…"
        targetAddress.value = ""
        // This lookup is not stored in routeJob, so re-planning the route does not cancel it.
        scope.launch {
            targetName.value = AmapWebApiClient.reverseGeocodePlaceName(lat, lng, appCtx)
        }
        // The origin is whatever current position the state holds at the time of this call.
        recalculateWalkingRoute(scope, routeJob, appCtx, loading, walkMeters, routePolyline, statusTip, curLat.doubleValue, curLng.doubleValue, lat, lng)
    }
}

/**
 * Unlike a target pick, this always recenters the map and never changes the zoom.
 */
private fun calibrateCurrentPoint(
    scope: CoroutineScope,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    calibrateCurrentMode: MutableState<Boolean>,
    activeTab: MutableState<MapFocusTab>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    curName: MutableState<String>,
    appCtx: Context,
    statusTip: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    routeJob: MutableState<Job?>,
    loading: MutableState<Boolean>,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    lat: Double,
    lng: Double,
) {
    curLat.value = lat
    curLng.value = lng
    calibrateCurrentMode.value = false
    activeTab.value = MapFocusTab.CURRENT
    mapCenterLat.value = lat
    mapCenterLng.value = lng
    curName.value = "正在识别当前位置…"
    scope.launch {
        // A blank geocode result falls back to a generic label, so the status line always names
        // something.
        curName.value = AmapWebApiClient.reverseGeocodePlaceName(lat, lng, appCtx).ifBlank { "当前位置" }
        statusTip.value = "已手动校准当前位置：${curName.value}"
    }
    // Re-plan the route only when a target has already been chosen
    if (targetName.value.isNotBlank() && (targetLat.doubleValue != 0.0 || targetLng.doubleValue != 0.0)) {
        // The new lat and lng become the route origin, paired with the existing target.
        recalculateWalkingRoute(scope, routeJob, appCtx, loading, walkMeters, routePolyline, statusTip, lat, lng, targetLat.doubleValue, targetLng.doubleValue)
    }
}


/*
 * Suspend helper that refreshes the screen's location by writing each result into Compose state
 * passed in by the caller, then stores the same fix in the sport widget. The steps run in order:
 * location read, conversion to GCJ-02, place name, weather and altitude, then a walking route or a
 * mini map, and finally the widget update.
 */
// Refreshes the current position from the phone's GPS and network location, then updates the map
// state, the walking route to the target (or the current-location mini map) and the sport widget.
private suspend fun refreshGpsNow(
    appCtx: Context?,
    loading: MutableState<Boolean>,
    statusTip: MutableState<String>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    activeTab: MutableState<MapFocusTab>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    curName: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>
) {
    loading.value = true
    statusTip.value = "正在获取手机实时 GPS / 网络定位…"
    // The caller must supply a non-null context, since the !! throws otherwise; a null fix ends
    // the call early with loading cleared.
    val loc = SportHardwareHelper.readBestLocation(appCtx!!, true)
    if (loc == null) {
        loading.value = false
        statusTip.value = "暂未获取到实时卫星/网络定位，也可点击「点图校准」手动指定起点"
        return
    }
    // Map, geocoding and route calls get the converted GCJ-02 point, while the weather lookup
    // below still uses the raw WGS-84 loc.
    val gcj = Wgs84ToGcj02Util.wgs84ToGcj02(loc.latitude, loc.longitude)
    curLat.doubleValue = gcj.lat
    curLng.doubleValue = gcj.lng
    activeTab.value = MapFocusTab.CURRENT
    mapCenterLat.doubleValue = gcj.lat
    mapCenterLng.doubleValue = gcj.lng
    mapZoom.floatValue = 16f

    val rev = AmapWebApiClient.reverseGeocodePlaceName(gcj.lat, gcj.lng, appCtx)
    // A blank reverse-geocode result keeps the previous curName.
    if (rev.isNotBlank()) curName.value = rev

    val weather = MinduRepository.fetchOpenMeteoWeather(appCtx, loc.latitude, loc.longitude)
    val alt = SportHardwareHelper.readCurrentAltitudeMeters(appCtx, weather.seaLevelPressureHpa, weather.elevationMeters)

    // A target at exactly (0.0, 0.0) or with a blank name counts as unset. Note that the route
    // call takes longitude before latitude.
    if (targetName.value.isNotBlank() && (targetLat.doubleValue != 0.0 || targetLng.doubleValue != 0.0)) {
        val route = AmapWebApiClient.fetchFreeWalkingRoute(appCtx, gcj.lng, gcj.lat, targetLng.doubleValue, targetLat.doubleValue)
        // On a null route, walkMeters and routePolyline keep their earlier values.
        if (route != null) {
            walkMeters.floatValue = route.distanceMeters
            routePolyline.value = route.polylineGcj
        }
    } else {
        AmapWebApiClient.cacheCurrentLocationMiniMap(appCtx, gcj.lat, gcj.lng, curName.value)
    }

    // The snapshot takes the fix, the name, the walking distance and the altitude (falling back to
    // the weather elevation, then the stored value).
    SportWidgetStore.updateStateAndRefresh(appCtx) { given ->
        refreshGpsNowSnapshot(gcj, alt, weather, curName, walkMeters, given)
    }
    loading.value = false
    statusTip.value = "已更新当前位置：${curName.value}"
}


/*
 * Helpers for a target-location screen that read and write Compose state holders passed in by the
 * caller. A location-permission result either launches a GPS refresh or leaves a tip that the map
 * can still be used by hand. A fresh fix is folded into a widget snapshot. Points stored in GCJ-02
 * are converted to WGS-84 before being handed to an external map app. A keyword search runs a POI
 * lookup near the current position and publishes the results and a status tip.
 */
// Copies the snapshot with the freshly located position; the altitude falls back to the
// weather elevation and then to the previous value.
internal fun refreshGpsNowSnapshot(
    gcj: Wgs84ToGcj02Util.GcjPoint,
    alt: Int?,
    weather: OpenMeteoWeatherInfo,
    curNameDelegate: MutableState<String>,
    walkMetersDelegate: MutableFloatState,
    s: SportWidgetSnapshot,
): SportWidgetSnapshot {
    // Example: alt null with a weather elevation of 52 gives 52; if both are null, the snapshot's
    // earlier altitude is kept.
    val altitude = alt ?: weather.elevationMeters ?: s.altitudeMeters
    return s.copy(
        altitudeMeters = altitude,
        curLocationName = curNameDelegate.value,
        curGcjLat = gcj.lat,
        curGcjLng = gcj.lng,
        amapWalkingMeters = walkMetersDelegate.value,
    )
}

internal fun onLocPermissionResult(
    scope: CoroutineScope,
    appCtx: Context,
    loadingDelegate: MutableState<Boolean>,
    statusTipDelegate: MutableState<String>,
    curLatDelegate: MutableDoubleState,
    curLngDelegate: MutableDoubleState,
    activeTabDelegate: MutableState<MapFocusTab>,
    mapCenterLatDelegate: MutableDoubleState,
    mapCenterLngDelegate: MutableDoubleState,
    mapZoomDelegate: MutableFloatState,
    curNameDelegate: MutableState<String>,
    targetNameDelegate: MutableState<String>,
    targetLatDelegate: MutableDoubleState,
    targetLngDelegate: MutableDoubleState,
    walkMetersDelegate: MutableFloatState,
    routePolylineDelegate: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    grantedMap: Map<String, Boolean>,
) {
    // Either a fine or a coarse grant is enough; a missing key counts as denied because null never
    // equals true.
    val ok = grantedMap[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grantedMap[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (ok) {
        // The refresh runs in the given scope, so the permission callback itself returns at once.
        scope.launch {
            refreshGpsNow(appCtx, loadingDelegate, statusTipDelegate, curLatDelegate, curLngDelegate, activeTabDelegate, mapCenterLatDelegate, mapCenterLngDelegate, mapZoomDelegate, curNameDelegate, targetNameDelegate, targetLatDelegate, targetLngDelegate, walkMetersDelegate, routePolylineDelegate)
        }
    } else {
        statusTipDelegate.value = "未授予定位权限，您仍可直接在地图上拖动或点击选点"
    }
}

private fun openExternalGeoMap(context: Context, appCtx: Context, gcjLat: Double, gcjLng: Double, label: String) {
    // Stored points are GCJ-02, so they are converted back before building the geo URI.
    val out = Wgs84ToGcj02Util.gcj02ToWgs84(gcjLat, gcjLng)
    val safeName = label.ifBlank { "位置" }
    // Locale.US keeps a decimal point (31.230416, not 31,230416), which the URI needs. The label
    // is URI-encoded so spaces or parentheses cannot break the query.
    val geo = String.format(
        Locale.US,
        "geo:%.6f,%.6f?q=%.6f,%.6f(%s)",
        out.lat,
        out.lng,
        out.lat,
        out.lng,
        Uri.encode(safeName)
    )
    // FLAG_ACTIVITY_NEW_TASK lets the launch work even when the context is not an Activity.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(geo)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    // If no app can handle the intent, or the launch throws, the user gets a toast instead of a
    // crash.
    runCatching { context.startActivity(intent) }.onFailure {
        Toast.makeText(appCtx, "已在内置免费地图中展示：$label", Toast.LENGTH_SHORT).show()
    }
}

private fun triggerFreeSearch(
    focusManager: FocusManager,
    scope: CoroutineScope,
    keywordDelegate: MutableState<String>,
    statusTipDelegate: MutableState<String>,
    appCtx: Context,
    loadingDelegate: MutableState<Boolean>,
    curLatDelegate: MutableDoubleState,
    curLngDelegate: MutableDoubleState,
    searchResultsDelegate: MutableState<List<AmapPoiTip>>,
) {
    // Whitespace-only input counts as empty, and the trimmed text is what gets searched.
    val q = keywordDelegate.value.trim()
    if (q.isEmpty()) {
        statusTipDelegate.value = "请输入要搜索的地点、公园或路名"
        return
    }
    focusManager.clearFocus()
    scope.launch {
        loadingDelegate.value = true
        statusTipDelegate.value = "正在免费检索“$q”…"
        val res = AmapWebApiClient.searchPoiTips(
            keywords = q,
            nearGcjLat = curLatDelegate.value, nearGcjLng = curLngDelegate.value,
            context = appCtx
        )
        // Loading is cleared before the result is checked, so it resets on both success and
        // failure.
        loadingDelegate.value = false
        res.onSuccess { list ->
            searchResultsDelegate.value = list
            // An empty list still replaces any earlier results.
            statusTipDelegate.value = if (list.isEmpty()) "未找到同名地点，可直接拖动缩放下方地图点击选点" else "找到 ${list.size} 个地点，点击即可在地图上定位"
        }
        // On failure, earlier results stay in place and only the tip changes.
        res.onFailure {
            statusTipDelegate.value = "网络波动，可直接拖动下方地图点击选点"
        }
    }
}


/*
 * Saves the chosen destination and pushes it to the home-screen sport widget in one coroutine. The
 * coroutine fills in a missing place name, reuses or fetches a walking route, and caches a static
 * map. With no usable destination it caches a map of the current location instead. It then writes
 * the widget state, queues a sync, and closes the screen. The Compose state holders are read and
 * written in place, so the calling screen sees the route and saving flag change.
 */
/**
 * 保存目标地点：必要时逆地理补全地点名 → 获取步行路线 → 下载并缓存静态地图 → 立即更新小组件。
 */
private fun saveAndApplyToWidget(
    scope: CoroutineScope,
    appCtx: Context,
    onClose: () -> Unit,
    saving: MutableState<Boolean>,
    statusTip: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    curLng: MutableDoubleState,
    curLat: MutableDoubleState,
    curName: MutableState<String>,
    targetAddress: MutableState<String>
) {
    scope.launch {
        // Set before any network work so the screen can show progress; cleared only after the
        // widget state is written.
        saving.value = true
        statusTip.value = "正在生成桌面微缩街景地图并同步小组件…"

        // A coordinate of exactly 0.0 on both axes counts as no point, so (0.0, 0.0) is treated as
        // unset.
        val hasTargetPoint = targetLat.value != 0.0 || targetLng.value != 0.0
        val hasTargetName = targetName.value.isNotBlank() && targetName.value != "正在识别地点…" && hasTargetPoint
        // 若名称仍占位但已有经纬度，调用 Web Service 逆地理补全名称
        val resolvedTargetName = if (targetName.value == "正在识别地点…" && hasTargetPoint) {
            AmapWebApiClient.reverseGeocodePlaceName(targetLat.value, targetLng.value, appCtx)
        } else {
            targetName.value
        }
        // Uses the resolved name, so a blank geocoding result falls back to current-location mode.
        val effectiveHasDst =
            resolvedTargetName.isNotBlank() && (targetLat.value != 0.0 || targetLng.value != 0.0)

        var mapOk = false
        var finalWalkM = walkMeters.value
        if (!effectiveHasDst) {
            // 无有效目标：切换到「当前位置地图」模式
            AmapWebApiClient.clearStaticMapCache(appCtx)
            mapOk = AmapWebApiClient.cacheCurrentLocationMiniMap(
                appCtx,
                curLat.value,
                curLng.value,
                curName.value
            )
        } else {
            // 优先使用地图页已算出的路线与距离；仅在缺失折线时用 Web 步行 API 补齐
            if (routePolyline.value.size < 2) {
                val route = AmapWebApiClient.fetchFreeWalkingRoute(
                    appCtx,
                    curLng.value,
                    curLat.value,
                    targetLng.value,
                    targetLat.value
                )
                // When the fetch returns null, the earlier distance and polyline stay unchanged.
                if (route != null) {
                    finalWalkM = route.distanceMeters
                    routePolyline.value = route.polylineGcj
                }
            }
            // 距离无效时用直线距离兜底
            val safeWalk = if (finalWalkM >= 0f) finalWalkM else
                SportCalculator.computeStraightLineFallbackMeters(curLat.value, curLng.value, targetLat.value, targetLng.value)
            mapOk = AmapWebApiClient.downloadAndCacheStaticMap(
                appCtx,
                curGcjLng = curLng.value,
                curGcjLat = curLat.value,
                targetGcjLng = targetLng.value,
                targetGcjLat = targetLat.value,
                targetName = resolvedTargetName,
                remainMeters = safeWalk,
                routePointsOverride = routePolyline.value
            )
        }

        // Without a destination, the target fields are zeroed and the distance becomes -1. The
        // resident map coordinates are kept only when caching succeeded.
        SportWidgetStore.updateStateAndRefresh(appCtx) {
            it.copy(
                curLocationName = curName.value.ifBlank { "当前位置" },
                curGcjLat = curLat.value,
                curGcjLng = curLng.value,
                targetName = if (effectiveHasDst) resolvedTargetName else "",
                targetAddress = if (effectiveHasDst) targetAddress.value else "",
                targetGcjLat = if (effectiveHasDst) targetLat.value else 0.0,
                targetGcjLng = if (effectiveHasDst) targetLng.value else 0.0,
                amapWalkingMeters = if (effectiveHasDst) finalWalkM else -1f,
                lastMapGcjLat = if (mapOk) curLat.value else 0.0,
                lastMapGcjLng = if (mapOk) curLng.value else 0.0,
                lastMapTargetLat = if (effectiveHasDst && mapOk) targetLat.value else 0.0,
                lastMapTargetLng = if (effectiveHasDst && mapOk) targetLng.value else 0.0,
            )
        }
        // Queued after the state write so the sync reads the new state.
        SportEnvSyncWorker.enqueueImmediateSync(appCtx)
        saving.value = false
        // For example, with no destination and a blank name, the message reports only the
        // current-location map.
        val msg = if (!effectiveHasDst && !hasTargetName) "已更新当前位置街景地图" else "已更新地图与目标位置：$resolvedTargetName"
        Toast.makeText(appCtx, msg, Toast.LENGTH_SHORT).show()
        onClose()
    }
}


/*
 * Event handlers for a map dialog where the user views their current position, picks a target and
 * searches by keyword. Each handler reads and writes Compose state holders that the caller owns
 * and passes in. The active tab, the calibration flag, the map centre and zoom, the status tip,
 * and the current and target points are all shared across the handlers. The simple handlers change
 * that state directly. Taps, locating, overview fitting, external maps and search are passed on,
 * with the state they need, to helpers such as pickTargetPoint, calibrateCurrentPoint,
 * refreshCurrentLocation, fitOverviewBounds, openExternalGeoMap and triggerFreeSearch.
 */
// Handlers of the free map dialog: tab focus, map viewport and taps, zoom,
// locating, start point calibration, external maps, clearing and keyword search.

internal fun onCloseClick(onClose: () -> Unit) {
    onClose()
}

/**
 * Switches to the current-position tab, leaves calibration mode and centres the map on the current
 * point. The zoom is only raised, never lowered: a zoom of 14 becomes 16, while 15.7 or 17 is
 * kept. The status tip then shows the current place name.
 */
internal fun focusCurrentTab(
    activeTab: MutableState<MapFocusTab>,
    calibrateCurrentMode: MutableState<Boolean>,
    curLat: MutableDoubleState,
    mapCenterLat: MutableDoubleState,
    curLng: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    curName: MutableState<String>,
    statusTip: MutableState<String>
) {
    activeTab.value = MapFocusTab.CURRENT
    calibrateCurrentMode.value = false
    mapCenterLat.doubleValue = curLat.doubleValue
    mapCenterLng.doubleValue = curLng.doubleValue
    if (mapZoom.floatValue < 15.5f) {
        mapZoom.floatValue = 16f
    }
    statusTip.value = "当前位置：" + curName.value
}

/**
 * Whether a target exists is decided by the caller. With a target, the map centres on it, and any
 * zoom below 15 is raised to 15.5, so 12 becomes 15.5 and 15.2 is kept. Without a target, the
 * viewport is left as it is and the tip asks the user to tap the map to choose one.
 */
internal fun focusTargetTab(
    hasTarget: Boolean,
    activeTab: MutableState<MapFocusTab>,
    calibrateCurrentMode: MutableState<Boolean>,
    targetLat: MutableDoubleState,
    mapCenterLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    targetName: MutableState<String>,
    statusTip: MutableState<String>
) {
    activeTab.value = MapFocusTab.TARGET
    calibrateCurrentMode.value = false
    if (hasTarget) {
        mapCenterLat.doubleValue = targetLat.doubleValue
        mapCenterLng.doubleValue = targetLng.doubleValue
        if (mapZoom.floatValue < 15f) {
            mapZoom.floatValue = 15.5f
        }
        statusTip.value = "目标位置：" + targetName.value
    } else {
        statusTip.value = "轻点下方地图任意街道/公园，即可设为目标位置"
    }
}

/**
 * Leaves calibration mode and lets fitOverviewBounds compute the viewport. It receives the canvas
 * size last stored by onMapCanvasSized and the density, along with the route and both endpoints.
 */
internal fun focusOverviewTab(
    activeTab: MutableState<MapFocusTab>,
    calibrateCurrentMode: MutableState<Boolean>,
    hasTarget: Boolean,
    density: Density,
    curLat: MutableDoubleState,
    mapCenterLat: MutableDoubleState,
    curLng: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    mapCanvasSize: MutableState<IntSize>
) {
    activeTab.value = MapFocusTab.OVERVIEW
    calibrateCurrentMode.value = false
    fitOverviewBounds(
        hasTarget, density, curLat, mapCenterLat, curLng, mapCenterLng, mapZoom,
        routePolyline, targetLat, targetLng, mapCanvasSize
    )
}

/**
 * Stores the viewport the map reports after the user pans or zooms. This lets the zoom checks in
 * the focus handlers and zoomIn/zoomOut start from what is on screen. Unlike zoomIn and zoomOut,
 * this value is not clamped here.
 */
internal fun onMapViewportChange(
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    newLat: Double,
    newLng: Double,
    newZoom: Float
) {
    mapCenterLat.doubleValue = newLat
    mapCenterLng.doubleValue = newLng
    mapZoom.floatValue = newZoom
}

internal fun onMapCanvasSized(mapCanvasSize: MutableState<IntSize>, size: IntSize) {
    mapCanvasSize.value = size
}

/**
 * Unlike focusCurrentTab, this keeps the current zoom and does not touch calibration mode.
 */
internal fun centerOnCurrent(
    activeTab: MutableState<MapFocusTab>,
    curLat: MutableDoubleState,
    mapCenterLat: MutableDoubleState,
    curLng: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    curName: MutableState<String>,
    statusTip: MutableState<String>
) {
    activeTab.value = MapFocusTab.CURRENT
    mapCenterLat.doubleValue = curLat.doubleValue
    mapCenterLng.doubleValue = curLng.doubleValue
    statusTip.value = "当前位置：" + curName.value
}

/**
 * Unlike focusTargetTab, this does not check hasTarget and does not adjust zoom or calibration
 * mode.
 */
internal fun centerOnTarget(
    activeTab: MutableState<MapFocusTab>,
    targetLat: MutableDoubleState,
    mapCenterLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    targetName: MutableState<String>,
    statusTip: MutableState<String>
) {
    activeTab.value = MapFocusTab.TARGET
    mapCenterLat.doubleValue = targetLat.doubleValue
    mapCenterLng.doubleValue = targetLng.doubleValue
    statusTip.value = "目标位置：" + targetName.value
}

// In calibration mode a tap moves the start point, otherwise it picks the target.
internal fun onMapTap(
    calibrateCurrentMode: MutableState<Boolean>,
    scope: CoroutineScope,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    activeTab: MutableState<MapFocusTab>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    curName: MutableState<String>,
    appCtx: Context,
    statusTip: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    routeJob: MutableState<Job?>,
    loading: MutableState<Boolean>,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    mapZoom: MutableFloatState,
    targetAddress: MutableState<String>,
    tappedLat: Double,
    tappedLng: Double
) {
    // Both branches get the tapped coordinates along with the target and route state. Only the
    // target branch also receives mapZoom and targetAddress.
    if (calibrateCurrentMode.value) {
        calibrateCurrentPoint(
            scope, curLat, curLng, calibrateCurrentMode, activeTab, mapCenterLat, mapCenterLng,
            curName, appCtx, statusTip, targetName, targetLat, targetLng, routeJob, loading,
            walkMeters, routePolyline, tappedLat, tappedLng
        )
    } else {
        // A tap passes centerOnIt = false, unlike any other caller that might ask pickTargetPoint to
        // move the map.
        pickTargetPoint(
            scope, targetLat, targetLng, activeTab, calibrateCurrentMode, mapCenterLat, mapCenterLng,
            mapZoom, targetName, targetAddress, curLat, curLng, routeJob, appCtx, loading,
            walkMeters, routePolyline, statusTip, tappedLat, tappedLng,
            centerOnIt = false
        )
    }
}

internal fun zoomIn(mapZoom: MutableFloatState) {
    // Steps one zoom level and clamps to 4..18: 17.5 + 1 = 18.5 becomes 18.
    mapZoom.floatValue = (mapZoom.floatValue + 1f).coerceIn(4f, 18f)
}

internal fun zoomOut(mapZoom: MutableFloatState) {
    // Same clamp going down: 4.3 - 1 = 3.3 becomes 4.
    mapZoom.floatValue = (mapZoom.floatValue - 1f).coerceIn(4f, 18f)
}

// Locates the user when permission is granted, otherwise asks for it.
internal fun locateCurrent(
    appCtx: Context,
    scope: CoroutineScope,
    locPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    loading: MutableState<Boolean>,
    statusTip: MutableState<String>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    activeTab: MutableState<MapFocusTab>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    curName: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>
) {
    if (SportHardwareHelper.hasForegroundLocationPermission(appCtx)) {
        // The refresh runs in a coroutine on the given scope, so the click returns at once and the
        // work ends with that scope.
        scope.launch {
            refreshGpsNow(
                appCtx, loading, statusTip, curLat, curLng, activeTab, mapCenterLat, mapCenterLng,
                mapZoom, curName, targetName, targetLat, targetLng, walkMeters, routePolyline
            )
        }
    } else {
        // Asks for both fine and coarse location. The result goes to the launcher's own callback;
        // this branch does not locate by itself afterwards.
        locPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }
}

internal fun toggleCalibrateMode(
    calibrateCurrentMode: MutableState<Boolean>,
    statusTip: MutableState<String>
) {
    calibrateCurrentMode.value = !calibrateCurrentMode.value
    // The tip is chosen after the flip, so it describes the mode just entered. Entering asks for a
    // tap on the map; leaving confirms the exit.
    statusTip.value = if (calibrateCurrentMode.value)
        "请点击上方地图中的精确位置作为当前起点"
    else
        "已退出起点校准模式"
}

internal fun openCurrentInExternalMap(
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    curName: MutableState<String>,
    context: Context,
    appCtx: Context
) {
    // Coordinates and name are read when clicked, so the latest located or calibrated point is
    // opened.
    openExternalGeoMap(context, appCtx, curLat.doubleValue, curLng.doubleValue, curName.value)
}

internal fun openTargetInExternalMap(
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    targetName: MutableState<String>,
    context: Context,
    appCtx: Context
) {
    // Uses the target values as they stand, without checking whether a target was set.
    openExternalGeoMap(context, appCtx, targetLat.doubleValue, targetLng.doubleValue, targetName.value)
}

internal fun clearTarget(
    targetName: MutableState<String>,
    targetAddress: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    statusTip: MutableState<String>
) {
    // Blanks the name and address, zeroes both coordinates, sets the walking distance to -1 and
    // empties the route. Nothing is saved here; the tip tells the user to press save to sync the
    // change to the desktop.
    targetName.value = ""
    targetAddress.value = ""
    targetLat.doubleValue = 0.0
    targetLng.doubleValue = 0.0
    walkMeters.floatValue = -1f
    routePolyline.value = emptyList()
    statusTip.value = "已清除目标位置，点击保存即可同步到桌面"
}

internal fun onKeywordChange(keyword: MutableState<String>, value: String) {
    // The keyword is only stored; searching waits for onKeywordSearch.
    keyword.value = value
}

internal fun KeyboardActionScope.onKeywordSearch(
    focusManager: FocusManager,
    scope: CoroutineScope,
    keyword: MutableState<String>,
    statusTip: MutableState<String>,
    appCtx: Context,
    loading: MutableState<Boolean>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    searchResults: MutableState<List<AmapPoiTip>>
) {
    // Written as a KeyboardActionScope extension so it can serve as the keyboard's action
    // callback, though the scope is not used. It passes the keyword and the current position to
    // triggerFreeSearch, which fills searchResults.
    triggerFreeSearch(focusManager, scope, keyword, statusTip, appCtx, loading, curLat, curLng, searchResults)
}


/*
 * Draws an interactive tile map in Compose: map tiles, a route line, a dot at the current position
 * and an optional target pin, with pan, pinch, double-tap and tap handling. Each composition takes
 * the caller's GCJ center and fractional zoom and chooses a tile source, either "cn" inside China
 * or "osm" elsewhere. It splits the zoom into an integer tile level and a scale factor, and works
 * out which tiles are visible. A LaunchedEffect fills a shared state map with the missing tiles,
 * and the Canvas draws whatever that map holds. Gestures only compute a new viewport and report it
 * through onViewportChange, because drawing uses the parameters, so the view moves only after the
 * caller passes the new values back in.
 */
/**
 * One missing tile for loadTiles: column x already wrapped into 0 until 2^zoom, row y, and the
 * same cache key the Canvas uses to look the tile up.
 */
private data class Req(val x: Int, val y: Int, val key: String)

/**
 * Every latitude and longitude passed in or reported back through the callbacks is GCJ; the
 * fractional zoom is kept within 4..18 by the gesture code. Marker taps take priority over
 * onTapMapCoordinate.
 */
@Composable
private fun FreeInteractiveSlippyMap(
    centerGcjLat: Double,
    centerGcjLng: Double,
    zoom: Float,
    curGcjLat: Double,
    curGcjLng: Double,
    curLabel: String,
    hasTarget: Boolean,
    targetGcjLat: Double,
    targetGcjLng: Double,
    targetLabel: String,
    routePolylineGcj: List<Wgs84ToGcj02Util.GcjPoint>,
    onViewportChange: (Double, Double, Float) -> Unit,
    onCanvasSizeChanged: (IntSize) -> Unit,
    onTapCurrentMarker: () -> Unit,
    onTapTargetMarker: () -> Unit,
    onTapMapCoordinate: (Double, Double) -> Unit
) {
    /**
     * Handed to loadTiles together with the cache map that receives the results.
     */
    val appCtx = LocalContext.current.applicationContext
    val density = LocalDensity.current
    /**
     * On-screen tile edge at an exact integer zoom: 256dp converted to pixels for this screen's
     * density.
     */
    val baseTilePx = with(density) { MAP_TILE_SIZE.dp.toPx() }
    val markerHitRadiusPx = with(density) { 26.dp.toPx() }
    /**
     * Placeholder size until onSizeChanged reports the real canvas size; the tile range computed
     * below depends on it.
     */
    val boxSize = remember { mutableStateOf(IntSize(800, 500)) }

    /**
     * Tile cache keyed "mode/zoom/x/y". It is a snapshot state map, so each entry added makes the
     * Canvas that reads it redraw. Nothing here removes entries, so tiles from earlier zooms and
     * modes stay cached.
     */
    val loadedTiles = remember { mutableStateMapOf<String, Bitmap>() }
    /**
     * pointerInput(Unit) starts its gesture block only once, so reading the parameters directly
     * there would freeze them at their first values; these holders always carry the current ones.
     */
    val latestCenterLat = remember { mutableDoubleStateOf(centerGcjLat) }
    val latestCenterLng = remember { mutableDoubleStateOf(centerGcjLng) }
    val latestZoom = remember { mutableFloatStateOf(zoom) }
    // Mirror the latest viewport so the gesture handlers read current values.
    latestCenterLat.doubleValue = centerGcjLat
    latestCenterLng.doubleValue = centerGcjLng
    latestZoom.floatValue = zoom

    /**
     * The tile domain follows the map center only, so the whole view switches source when the
     * center crosses the boundary that isOutOfChina tests.
     */
    val useCnTiles = !Wgs84ToGcj02Util.isOutOfChina(centerGcjLat, centerGcjLng)
    val modeTag = if (useCnTiles) "cn" else "osm"
    /**
     * Example: zoom 12.4 gives intZoom 12 and zFactor 2^0.4 ≈ 1.32, so each tile is drawn about
     * 1.32 times its base size. Zoom 12.6 rounds up to 13 with zFactor ≈ 0.76, which shrinks the
     * tiles instead.
     */
    val intZoom = zoom.roundToInt().coerceIn(4, 18)
    val zFactor = 2.0.pow((zoom - intZoom).toDouble()).toFloat()
    val tileScreenPx = (baseTilePx * zFactor).toDouble()

    /**
     * CN tiles use GCJ coordinates directly; for the other tiles the center is converted to WGS84
     * before it is projected.
     */
    val centerProj = if (useCnTiles) GcjPoint(centerGcjLat, centerGcjLng) else Wgs84ToGcj02Util.gcj02ToWgs84(centerGcjLat, centerGcjLng)
    val cxWorld = Wgs84ToGcj02Util.lonToWorldPx(centerProj.lng, intZoom, tileScreenPx)
    val cyWorld = Wgs84ToGcj02Util.latToWorldPx(centerProj.lat, intZoom, tileScreenPx)
    /**
     * The minimums keep a usable tile range even if the measured size is zero or tiny.
     */
    val viewW = boxSize.value.width.coerceAtLeast(320)
    val viewH = boxSize.value.height.coerceAtLeast(220)
    val viewLeft = cxWorld - viewW / 2.0
    val viewTop = cyWorld - viewH / 2.0
    /**
     * Example: viewLeft 1000 px, viewW 800 px, tile 256 px gives columns floor(1000/256)=3 through
     * floor(1800/256)=7. The last partly visible tile is included.
     */
    val minTx = floor(viewLeft / tileScreenPx).toInt()
    val maxTx = floor((viewLeft + viewW) / tileScreenPx).toInt()
    val minTy = floor(viewTop / tileScreenPx).toInt()
    val maxTy = floor((viewTop + viewH) / tileScreenPx).toInt()

    /**
     * Compose cancels and relaunches this effect whenever the integer zoom, the visible tile
     * rectangle or the tile source changes, so a pan within the same tiles starts no new loading.
     */
    LaunchedEffect(intZoom, minTx, maxTx, minTy, maxTy, useCnTiles) {
        val n = 1 shl intZoom
        val reqs = ArrayList<TileRequest>()
        for (ty in minTy..maxTy) {
            // Rows above the top or below the bottom of the world are skipped, while columns wrap
            // around horizontally.
            if (ty !in 0 until n) continue
            for (tx in minTx..maxTx) {
                // This modulo keeps negative columns in range. Example: with n=16, tx=-1 gives
                // ((-1)+16)%16 = 15.
                val wx = ((tx % n) + n) % n
                val k = "$modeTag/$intZoom/$wx/$ty"
                if (!loadedTiles.containsKey(k)) reqs.add(TileRequest(wx, ty, k))
            }
        }
        // Keep existing tiles and only enqueue missing ones.
        if (reqs.isNotEmpty()) {
            // coroutineScope suspends until every coroutine started inside it has finished, and it
            // is cancelled along with the effect when the keys change.
            coroutineScope {
                loadTiles(reqs, appCtx, intZoom, useCnTiles, loadedTiles)
            }
        }
    }

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF1F5F9))
            .clipToBounds()
            .onSizeChanged {
                // Storing the real size causes a recomposition, which recomputes the visible tile
                // range and may relaunch the loader.
                boxSize.value = it
                onCanvasSizeChanged(it)
            }
            .pointerInput(Unit) {
                // Runs once for each gesture event with that event's pan delta and zoom factor, so
                // it builds on the viewport left by the previous event.
                detectTransformGestures { _, pan, gestureZoom, _ ->
                    var nextZoom = latestZoom.floatValue
                    if (gestureZoom != 1f) {
                        // The factor for one event is clamped, then turned into whole zoom levels
                        // with log2. A factor of 1.5 adds about 0.585 levels, and any factor of 2
                        // or more adds exactly 1.
                        val clampedZoom = gestureZoom.coerceIn(0.5f, 2.0f)
                        val zoomDelta = ln(clampedZoom.toDouble()).toFloat() / ln(2.0).toFloat()
                        nextZoom = (nextZoom + zoomDelta).coerceIn(4f, 18f)
                    }
                    // Recomputes the same projection the composition would use at the new zoom, so
                    // that the pan is measured in pixels at that zoom.
                    val nextIntZoom = nextZoom.roundToInt().coerceIn(4, 18)
                    val nextScreenPx = (baseTilePx * 2.0.pow((nextZoom - nextIntZoom).toDouble()).toFloat()).toDouble()
                    val nextUseCn = !Wgs84ToGcj02Util.isOutOfChina(latestCenterLat.doubleValue, latestCenterLng.doubleValue)
                    val nextCenterProj = if (nextUseCn) {
                        GcjPoint(latestCenterLat.doubleValue, latestCenterLng.doubleValue)
                    } else {
                        Wgs84ToGcj02Util.gcj02ToWgs84(latestCenterLat.doubleValue, latestCenterLng.doubleValue)
                    }
                    // Subtracting the pan moves the center opposite to the finger: dragging right
                    // by 50 px shifts the center 50 world px to the left, which makes the content
                    // follow the finger.
                    val nextCxWorld = Wgs84ToGcj02Util.lonToWorldPx(
                        nextCenterProj.lng,
                        nextIntZoom,
                        nextScreenPx
                    ) - pan.x
                    val nextCyWorld = Wgs84ToGcj02Util.latToWorldPx(
                        nextCenterProj.lat,
                        nextIntZoom,
                        nextScreenPx
                    ) - pan.y
                    // In CN mode these results are really GCJ because the projection was fed GCJ,
                    // which is why the branch below skips the conversion in that case.
                    val centerWgsLng = Wgs84ToGcj02Util.worldPxToLon(
                        nextCxWorld,
                        nextIntZoom,
                        nextScreenPx
                    )
                    val centerWgsLat = Wgs84ToGcj02Util.worldPxToLat(
                        nextCyWorld,
                        nextIntZoom,
                        nextScreenPx
                    )
                    val nextCenterGcj = if (nextUseCn) {
                        GcjPoint(centerWgsLat, centerWgsLng)
                    } else {
                        Wgs84ToGcj02Util.wgs84ToGcj02(centerWgsLat, centerWgsLng)
                    }
                    // Writing the holders immediately lets the next event in the same gesture
                    // build on this result before any recomposition happens.
                    latestCenterLat.doubleValue = nextCenterGcj.lat
                    latestCenterLng.doubleValue = nextCenterGcj.lng
                    latestZoom.floatValue = nextZoom
                    onViewportChange(nextCenterGcj.lat, nextCenterGcj.lng, nextZoom)
                }
            }
            .pointerInput(curGcjLat, curGcjLng, hasTarget, targetGcjLat, targetGcjLng) {
                // The keys restart tap detection whenever a marker moves or the target appears or
                // goes away, so the hit tests below see the current marker positions.
                detectTapGestures(
                    onDoubleTap = {
                        val nextZoom = (latestZoom.floatValue + 1f).coerceIn(4f, 18f)
                        latestZoom.floatValue = nextZoom
                        onViewportChange(
                            latestCenterLat.doubleValue,
                            latestCenterLng.doubleValue,
                            nextZoom
                        )
                    },
                    onTap = { tap ->
                        val nextZoom = latestZoom.floatValue
                        val nextIntZoom = nextZoom.roundToInt().coerceIn(4, 18)
                        val nextScreenPx = (baseTilePx * 2.0.pow((nextZoom - nextIntZoom).toDouble()).toFloat()).toDouble()
                        val nextUseCn = !Wgs84ToGcj02Util.isOutOfChina(latestCenterLat.doubleValue, latestCenterLng.doubleValue)
                        val nextCenterProj = if (nextUseCn) {
                            GcjPoint(latestCenterLat.doubleValue, latestCenterLng.doubleValue)
                        } else {
                            Wgs84ToGcj02Util.gcj02ToWgs84(latestCenterLat.doubleValue, latestCenterLng.doubleValue)
                        }
                        val cxWorld = Wgs84ToGcj02Util.lonToWorldPx(nextCenterProj.lng, nextIntZoom, nextScreenPx)
                        val cyWorld = Wgs84ToGcj02Util.latToWorldPx(nextCenterProj.lat, nextIntZoom, nextScreenPx)
                        val viewLeft = cxWorld - size.width / 2.0
                        val viewTop = cyWorld - size.height / 2.0
                        val curProj = if (nextUseCn) GcjPoint(curGcjLat, curGcjLng) else Wgs84ToGcj02Util.gcj02ToWgs84(curGcjLat, curGcjLng)
                        val curSx = (Wgs84ToGcj02Util.lonToWorldPx(curProj.lng, nextIntZoom, nextScreenPx) - viewLeft).toFloat()
                        val curSy = (Wgs84ToGcj02Util.latToWorldPx(curProj.lat, nextIntZoom, nextScreenPx) - viewTop).toFloat()
                        val hitCur = hypot(tap.x - curSx, tap.y - curSy) <= markerHitRadiusPx
                        if (hitCur) {
                            // The current-position dot is checked first, so it wins whenever both
                            // markers lie under the tap.
                            onTapCurrentMarker()
                            return@detectTapGestures
                        }
                        if (hasTarget) {
                            // Projected the same way as in the Canvas, so the hit test lines up
                            // with the drawn pin.
                            val dstProj = if (nextUseCn) GcjPoint(targetGcjLat, targetGcjLng) else Wgs84ToGcj02Util.gcj02ToWgs84(targetGcjLat, targetGcjLng)
                            val dstSx = (Wgs84ToGcj02Util.lonToWorldPx(dstProj.lng, nextIntZoom, nextScreenPx) - viewLeft).toFloat()
                            val dstSy = (Wgs84ToGcj02Util.latToWorldPx(dstProj.lat, nextIntZoom, nextScreenPx) - viewTop).toFloat()
                            // Hit test should cover the pin head, not only the anchor point.
                            val hitDst = hypot(tap.x - dstSx, tap.y - (dstSy - 16f)) <= markerHitRadiusPx
                            if (hitDst) {
                                onTapTargetMarker()
                                return@detectTapGestures
                            }
                        }
                        // Convert tapped screen px -> world px -> lon/lat (map projection), then
                        // back to GCJ coordinates (the tile domain may be WGS84).
                        val tapWorldX = viewLeft + tap.x
                        val tapWorldY = viewTop + tap.y
                        val wgsLng = Wgs84ToGcj02Util.worldPxToLon(tapWorldX, nextIntZoom, nextScreenPx)
                        val wgsLat = Wgs84ToGcj02Util.worldPxToLat(tapWorldY, nextIntZoom, nextScreenPx)
                        val gcjPoint = if (nextUseCn) GcjPoint(wgsLat, wgsLng) else Wgs84ToGcj02Util.wgs84ToGcj02(wgsLat, wgsLng)
                        onTapMapCoordinate(gcjPoint.lat, gcjPoint.lng)
                    }
                )
            }
    ) {
        // Drawing uses the real canvas size instead of the clamped viewW and viewH, so this range
        // can differ from the loaded one; tiles missing from the cache are skipped and the
        // background shows through.
        val drawLeft = cxWorld - size.width / 2.0
        val drawTop = cyWorld - size.height / 2.0
        val z = intZoom
        val drawMinTx = floor(drawLeft / tileScreenPx).toInt()
        val drawMaxTx = floor((drawLeft + size.width) / tileScreenPx).toInt()
        val drawMinTy = floor(drawTop / tileScreenPx).toInt()
        val drawMaxTy = floor((drawTop + size.height) / tileScreenPx).toInt()
        for (ty in drawMinTy..drawMaxTy) {
            if (ty !in 0 until (1 shl z)) continue
            for (tx in drawMinTx..drawMaxTx) {
                val wx = ((tx % (1 shl z)) + (1 shl z)) % (1 shl z)
                val bmp = loadedTiles["$modeTag/$z/$wx/$ty"]
                // The unwrapped tx is used for placement, so a wrapped tile drawn left of column 0
                // lands at a negative x.
                val drawX = (tx * tileScreenPx - drawLeft).toFloat()
                val drawY = (ty * tileScreenPx - drawTop).toFloat()
                if (bmp != null) {
                    drawImage(
                        image = bmp.asImageBitmap(),
                        dstOffset = IntOffset(drawX.roundToInt(), drawY.roundToInt()),
                        dstSize = IntSize(tileScreenPx.toInt().coerceAtLeast(1), tileScreenPx.toInt().coerceAtLeast(1))
                    )
                }
            }
        }

        // Route polyline is stored as GCJ; convert it to WGS84 unless the CN tiles are shown.
        if (routePolylineGcj.size >= 2) {
            // The route is drawn only when it has at least two points. The first point starts the
            // path and each later point adds a straight segment.
            val path = Path()
            var started = false
            for (pt in routePolylineGcj) {
                val proj = if (useCnTiles) GcjPoint(pt.lat, pt.lng) else Wgs84ToGcj02Util.gcj02ToWgs84(pt.lat, pt.lng)
                val sx = (Wgs84ToGcj02Util.lonToWorldPx(proj.lng, z, tileScreenPx) - drawLeft).toFloat()
                val sy = (Wgs84ToGcj02Util.latToWorldPx(proj.lat, z, tileScreenPx) - drawTop).toFloat()
                if (!started) {
                    path.moveTo(sx, sy)
                    started = true
                } else {
                    path.lineTo(sx, sy)
                }
            }
            if (started) {
                drawPath(
                    path = path,
                    color = Color(0xCC2563EB),
                    style = Stroke(
                        width = 6.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
            }
        }

        // The current position is a filled 10dp dot. Over it sits a white ring of radius 7dp with
        // a 3dp stroke, which covers roughly 5.5dp to 8.5dp from the center.
        val curProj = if (useCnTiles) GcjPoint(curGcjLat, curGcjLng) else Wgs84ToGcj02Util.gcj02ToWgs84(curGcjLat, curGcjLng)
        val curSx = (Wgs84ToGcj02Util.lonToWorldPx(curProj.lng, z, tileScreenPx) - drawLeft).toFloat()
        val curSy = (Wgs84ToGcj02Util.latToWorldPx(curProj.lat, z, tileScreenPx) - drawTop).toFloat()
        drawCircle(
            color = Color(0xFF1D4ED8),
            radius = 10.dp.toPx(),
            center = Offset(curSx, curSy)
        )
        drawCircle(
            color = Color.White,
            radius = 10.dp.toPx() - 3.dp.toPx(),
            center = Offset(curSx, curSy),
            style = Stroke(width = 3.dp.toPx())
        )

        if (hasTarget) {
            val dstProj = if (useCnTiles) GcjPoint(targetGcjLat, targetGcjLng) else Wgs84ToGcj02Util.gcj02ToWgs84(targetGcjLat, targetGcjLng)
            val dstSx = (Wgs84ToGcj02Util.lonToWorldPx(dstProj.lng, z, tileScreenPx) - drawLeft).toFloat()
            val dstSy = (Wgs84ToGcj02Util.latToWorldPx(dstProj.lat, z, tileScreenPx) - drawTop).toFloat()
            // Pin geometry: the tip sits on the target coordinate, and the head circle is centered
            // 16dp above it with an 8dp radius.
            val pinHeight = 16.dp.toPx()
            val pinRadius = 8.dp.toPx()
            val circleCenterY = dstSy - pinHeight
            val pin = Path().apply {
                // Use target coordinate as pin tip, then a circle as pin head.
                moveTo(dstSx, dstSy)
                // The line runs from the tip to the left edge of the head, the ovals form the
                // head, and lineTo and close bring the shape back to the tip on the right side.
                lineTo(dstSx - pinRadius, circleCenterY)
                addOval(
                    androidx.compose.ui.geometry.Rect(
                        left = dstSx - pinRadius,
                        top = circleCenterY - pinRadius,
                        right = dstSx + pinRadius,
                        bottom = circleCenterY + pinRadius
                    )
                )
                addOval(
                    androidx.compose.ui.geometry.Rect(
                        left = dstSx - pinHeight / 3f,
                        top = circleCenterY - pinHeight / 3f,
                        right = dstSx + pinHeight / 3f,
                        bottom = circleCenterY + pinHeight / 3f
                    )
                )
                lineTo(dstSx + pinRadius, circleCenterY)
                close()
            }
            drawPath(path = pin, color = Color(0xFFEF4444))
            // A darker dot marks the center of the pin head.
            drawCircle(color = Color(0xFFB91C1C), radius = 3.dp.toPx(), center = Offset(dstSx, circleCenterY))
            // The label bitmap is built again on every draw. A null result simply skips the label,
            // which is placed 24dp left of the tip and 40dp above it.
            val dstLabelBmp = createTextBitmap(this, targetLabel, 13.dp.toPx(), textColor = android.graphics.Color.WHITE, bgColor = android.graphics.Color.parseColor("#EF4444"))
            dstLabelBmp?.let { bm ->
                drawImage(
                    image = bm.asImageBitmap(),
                    dstOffset = IntOffset(
                        (dstSx - 24.dp.toPx()).roundToInt(),
                        (dstSy - 40.dp.toPx()).roundToInt()
                    ),
                    dstSize = IntSize(bm.width, bm.height)
                )
            }
        }
    }

}


/*
 * Draws a slippy map onto the native Android canvas behind a Compose DrawScope, and keeps the
 * map's size, center and zoom in Compose state holders. The size handler stores the canvas size
 * and passes it on only when both sides are positive. The draw routine paints in a fixed order:
 * raster tiles around a world-pixel center, then an optional route or straight line, then the
 * current-position dot, then the target pin, so each later layer sits on top. Points arrive in
 * GCJ-02. They are projected to world pixels through Wgs84ToGcj02Util and offset by the viewport's
 * top-left corner. Each marker gets a pill-shaped text tag from drawNativeMapTag.
 */
/**
 * These are thin wrappers over Compose state holders. Reading them during composition or drawing
 * registers the read, so later writes trigger an update.
 */
private fun readBoxSize(boxSize: MutableState<IntSize>): IntSize = boxSize.value

private fun writeBoxSize(boxSize: MutableState<IntSize>, value: IntSize) {
    boxSize.value = value
}

/**
 * The lat and lng helpers have identical bodies, so which value changes depends only on the state
 * object the caller passes in.
 */
private fun readLatestCenterLat(state: MutableDoubleState): Double = state.doubleValue

private fun writeLatestCenterLat(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}

private fun readLatestCenterLng(state: MutableDoubleState): Double = state.doubleValue

private fun writeLatestCenterLng(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}

private fun readLatestZoom(state: MutableFloatState): Float = state.floatValue

private fun writeLatestZoom(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun onSlippyMapCanvasSizeChanged(
    onCanvasSizeChanged: (IntSize) -> Unit,
    boxSize: MutableState<IntSize>,
    sz: IntSize
) {
    // Zero-sized measurements are ignored, so boxSize keeps its last usable value and the callback
    // never receives an empty size.
    if (sz.width > 0 && sz.height > 0) {
        writeBoxSize(boxSize, sz)
        onCanvasSizeChanged(sz)
    }
}

private fun DrawScope.drawSlippyMapLayers(
    cxWorld: Double,
    cyWorld: Double,
    intZoom: Int,
    tileScreenPx: Double,
    loadedTiles: SnapshotStateMap<String, Bitmap>,
    modeTag: String,
    hasTarget: Boolean,
    routePolylineGcj: List<Wgs84ToGcj02Util.GcjPoint>,
    curGcjLat: Double,
    curGcjLng: Double,
    targetGcjLat: Double,
    targetGcjLng: Double,
    useCnTiles: Boolean,
    targetLabel: String,
) {
    val nc = drawContext.canvas.nativeCanvas
    val w = size.width
    val h = size.height
    // cxWorld and cyWorld are the world-pixel position of the canvas center. Subtracting half the
    // canvas gives the top-left corner, and every screen coordinate below is measured from it.
    val leftW = cxWorld - w / 2f
    val topW = cyWorld - h / 2f
    // n is the tile count per axis at this zoom; for example, 1 shl 5 gives 32.
    val n = 1 shl intZoom
    val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    val gridPaint = Paint().apply {
        color = 0xFFE2E8F0.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 1.2f
    }
    // These are the visible tile index ranges. With tileScreenPx 256 and leftW -100, floor(-100 /
    // 256) gives -1, so a column left of index 0 is included and wrapped below.
    val sMinTx = floor(leftW / tileScreenPx).toInt()
    val sMaxTx = floor((leftW + w) / tileScreenPx).toInt()
    val sMinTy = floor(topW / tileScreenPx).toInt()
    val sMaxTy = floor((topW + h) / tileScreenPx).toInt()
    for (ty in sMinTy..sMaxTy) {
        // Rows outside 0 until n are skipped because only the x axis wraps.
        if (ty !in 0 until n) continue
        for (tx in sMinTx..sMaxTx) {
            // Tiles wrap horizontally around the world
            val wx = ((tx % n) + n) % n
            // dstL uses the unwrapped tx, so with n = 32 a tile at tx -1 is placed left of the
            // viewport while its bitmap comes from column wx 31.
            val dstL = (tx * tileScreenPx - leftW).toFloat()
            val dstT = (ty * tileScreenPx - topW).toFloat()
            // The extra 0.6 px on the right and bottom edges overlaps neighbouring tiles, so
            // fractional positions leave no visible seams.
            val dstRect = RectF(dstL, dstT, (dstL + tileScreenPx).toFloat() + 0.6f, (dstT + tileScreenPx).toFloat() + 0.6f)
            val exactBmp = loadedTiles["$modeTag/$intZoom/$wx/$ty"]
            // Recycled bitmaps are skipped, because drawing a recycled Bitmap throws.
            if (exactBmp != null && !exactBmp.isRecycled) {
                nc.drawBitmap(exactBmp, Rect(0, 0, exactBmp.width, exactBmp.height), dstRect, bmpPaint)
            } else {
                // Fall back to the matching quadrant of the parent tile, or a grid cell
                val parentBmp = if (intZoom > 4) loadedTiles["$modeTag/${intZoom - 1}/${wx shr 1}/${ty shr 1}"] else null
                // The parent fallback is tried only above zoom 4. The child (wx, ty) lies in
                // parent (wx shr 1, ty shr 1).
                if (parentBmp != null && !parentBmp.isRecycled) {
                    val hw = parentBmp.width / 2
                    val hh = parentBmp.height / 2
                    // The low bits choose the quadrant: wx 5 and ty 2 select parent (2, 1), right
                    // half, top half.
                    val qx = (wx and 1) * hw
                    val qy = (ty and 1) * hh
                    nc.drawBitmap(parentBmp, Rect(qx, qy, qx + hw, qy + hh), dstRect, bmpPaint)
                } else {
                    // With no bitmap at either zoom, an outlined cell is drawn as a placeholder.
                    nc.drawRect(dstRect, gridPaint)
                }
            }
        }
    }
    if (hasTarget) {
        // A route with fewer than two points is replaced by a straight segment from the current
        // position to the target.
        val rawPts: List<Wgs84ToGcj02Util.GcjPoint> =
            if (routePolylineGcj.size >= 2) routePolylineGcj
            else listOf(
                Wgs84ToGcj02Util.GcjPoint(curGcjLat, curGcjLng),
                Wgs84ToGcj02Util.GcjPoint(targetGcjLat, targetGcjLng),
            )
        val path = android.graphics.Path()
        rawPts.forEachIndexed { i, gc ->
            val wg = if (useCnTiles) gc else Wgs84ToGcj02Util.gcj02ToWgs84(gc.lat, gc.lng)
            val sx = (Wgs84ToGcj02Util.lonToWorldPx(wg.lng, intZoom, tileScreenPx) - leftW).toFloat()
            val sy = (Wgs84ToGcj02Util.latToWorldPx(wg.lat, intZoom, tileScreenPx) - topW).toFloat()
            if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
        }
        val casingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xE6FFFFFF.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 11f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val routePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF97316.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 6.5f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            // A straight line without a real route is drawn dashed
            if (rawPts.size <= 2) {
                pathEffect = DashPathEffect(floatArrayOf(14f, 10f), 0f)
            }
        }
        // The wide white casing is drawn first so the narrower orange stroke shows a light
        // outline.
        nc.drawPath(path, casingPaint)
        nc.drawPath(path, routePaint)
    }
    val curP = if (useCnTiles) Wgs84ToGcj02Util.GcjPoint(curGcjLat, curGcjLng)
               else Wgs84ToGcj02Util.gcj02ToWgs84(curGcjLat, curGcjLng)
    val curSx = (Wgs84ToGcj02Util.lonToWorldPx(curP.lng, intZoom, tileScreenPx) - leftW).toFloat()
    val curSy = (Wgs84ToGcj02Util.latToWorldPx(curP.lat, intZoom, tileScreenPx) - topW).toFloat()
    val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x443B82F6; style = Paint.Style.FILL }
    val whiteFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); style = Paint.Style.FILL }
    val blueFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2563EB.toInt(); style = Paint.Style.FILL }
    // Three concentric circles, drawn in order, form a translucent halo, a white ring and a blue
    // core.
    nc.drawCircle(curSx, curSy, 26f, haloPaint)
    nc.drawCircle(curSx, curSy, 14f, whiteFill)
    nc.drawCircle(curSx, curSy, 10f, blueFill)
    // The tag's bottom sits 22 px above the dot's center, which is just clear of the 14 px white
    // ring.
    drawNativeMapTag(
        nc = nc,
        anchorX = curSx,
        anchorY = curSy - 22f,
        text = "当前位置",
        textColor = 0xFF1E3A8A.toInt(),
        canvasW = w
    )

    if (hasTarget) {
        val dstP = if (useCnTiles) Wgs84ToGcj02Util.GcjPoint(targetGcjLat, targetGcjLng)
                   else Wgs84ToGcj02Util.gcj02ToWgs84(targetGcjLat, targetGcjLng)
        val dstSx = (Wgs84ToGcj02Util.lonToWorldPx(dstP.lng, intZoom, tileScreenPx) - leftW).toFloat()
        val dstSy = (Wgs84ToGcj02Util.latToWorldPx(dstP.lat, intZoom, tileScreenPx) - topW).toFloat()
        val orangeFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF97316.toInt(); style = Paint.Style.FILL }
        val r = 17f
        // The pin's head is centered 24 px above the target, and its triangle ends at (dstSx,
        // dstSy), so the tip marks the exact point.
        val pinCy = dstSy - 24f
        nc.drawCircle(dstSx, pinCy, r + 2.5f, whiteFill)
        nc.drawCircle(dstSx, pinCy, r, orangeFill)
        val tri = android.graphics.Path().apply { moveTo(dstSx - r * 0.8f, pinCy + r * 0.42f); lineTo(dstSx + r * 0.8f, pinCy + r * 0.42f); lineTo(dstSx, dstSy); close() }
        nc.drawPath(tri, orangeFill)
        nc.drawCircle(dstSx, pinCy, 6f, whiteFill)
        val label = targetLabel.trim().ifBlank { "目标位置" }
        // Labels longer than 9 characters become 8 characters plus an ellipsis, so a 12-character
        // name shows as 9.
        val shortDst = if (label.length > 9) label.take(8) + "…" else label
        drawNativeMapTag(
            nc = nc,
            anchorX = dstSx,
            anchorY = pinCy - r - 8f,
            text = shortDst,
            textColor = 0xFF9A3412.toInt(),
            canvasW = w
        )
    }
}

private fun drawNativeMapTag(
    nc: android.graphics.Canvas,
    anchorX: Float,
    anchorY: Float,
    text: String,
    textColor: Int,
    canvasW: Float
) {
    val tp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = textColor
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        textSize = 25f
    }
    val tw = tp.measureText(text)
    val fm = tp.fontMetrics
    val padH = 14f
    val padV = 6f
    val boxW = tw + padH * 2f
    val boxH = (fm.descent - fm.ascent) + padV * 2f
    // The tag is clamped to an 8 px margin on both sides. If the box is too wide, the upper bound
    // is raised to 8 so coerceIn never gets min above max. For example, canvasW 300 and boxW 320
    // give 300 - 320 - 8 = -28, which is raised to 8, so left becomes 8.
    val left = (anchorX - boxW / 2f).coerceIn(8f, (canvasW - boxW - 8f).coerceAtLeast(8f))
    // The bottom is pushed down to at least boxH + 6, so a tag anchored near the top edge still
    // starts 6 px below it.
    val bottom = max(anchorY, boxH + 6f)
    val top = bottom - boxH
    // The right edge is capped at canvasW - 8, which trims a box wider than the canvas.
    val rect = RectF(left, top, min(canvasW - 8f, left + boxW), bottom)
    val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xEBFFFFFF.toInt()
        style = Paint.Style.FILL
    }
    val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFCBD5E1.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 1.6f
    }
    nc.drawRoundRect(rect, boxH / 2f, boxH / 2f, bgPaint)
    nc.drawRoundRect(rect, boxH / 2f, boxH / 2f, borderPaint)
    // ascent is negative, so subtracting the midpoint of ascent and descent from centerY centers
    // the text's full height vertically in the pill.
    val baseline = rect.centerY() - (fm.ascent + fm.descent) / 2f
    nc.drawText(text, rect.left + padH, baseline, tp)
}


/*
 * Connects the target-location configuration screen's Compose state to the search, pick and save
 * routines it calls. The screen keeps its state as separate mutable holders, and the actions here
 * forward those holders by name, so each callee reads and writes the same objects the UI observes.
 * Search results feed a lazy list. Each row does what pickSpotAction does: it clears the result
 * list, then hands the chosen point to pickTargetPoint with centerOnIt set. Two small private
 * composables draw the save button label and pill-shaped map chips.
 */
/**
 * Passes every holder unchanged to triggerFreeSearch and adds no logic of its own, so any change
 * to search behavior belongs in the callee.
 */
internal fun triggerSearchAction(
    focusManager: FocusManager,
    scope: CoroutineScope,
    keyword: MutableState<String>,
    statusTip: MutableState<String>,
    appCtx: Context,
    loading: MutableState<Boolean>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    searchResults: MutableState<List<AmapPoiTip>>
) {
    triggerFreeSearch(
        focusManager = focusManager,
        scope = scope,
        keywordDelegate = keyword,
        statusTipDelegate = statusTip,
        appCtx = appCtx,
        loadingDelegate = loading,
        curLatDelegate = curLat,
        curLngDelegate = curLng,
        searchResultsDelegate = searchResults
    )
}

/**
 * Makes a search result the target. The coordinates come from spot.gcjLat and spot.gcjLng, and the
 * address is district and address joined with no separator, so district "A区" and address "B路1号"
 * give "A区B路1号".
 */
internal fun pickSpotAction(
    spot: AmapPoiTip,
    searchResults: MutableState<List<AmapPoiTip>>,
    scope: CoroutineScope,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    activeTab: MutableState<MapFocusTab>,
    calibrateCurrentMode: MutableState<Boolean>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    targetName: MutableState<String>,
    targetAddress: MutableState<String>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    routeJob: MutableState<Job?>,
    appCtx: Context,
    loading: MutableState<Boolean>,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    statusTip: MutableState<String>
) {
    // Emptied before picking, so the result list disappears on the next recomposition whatever
    // pickTargetPoint then does.
    searchResults.value = emptyList<AmapPoiTip>()
    // Every pick from search passes centerOnIt = true, and the holders are the same objects the
    // screen draws from, so any updates the callee makes show up there directly.
    pickTargetPoint(
        scope = scope,
        targetLat = targetLat,
        targetLng = targetLng,
        activeTab = activeTab,
        calibrateCurrentMode = calibrateCurrentMode,
        mapCenterLat = mapCenterLat,
        mapCenterLng = mapCenterLng,
        mapZoom = mapZoom,
        targetName = targetName,
        targetAddress = targetAddress,
        curLat = curLat,
        curLng = curLng,
        routeJob = routeJob,
        appCtx = appCtx,
        loading = loading,
        walkMeters = walkMeters,
        routePolyline = routePolyline,
        statusTip = statusTip,
        lat = spot.gcjLat,
        lng = spot.gcjLng,
        knownName = spot.name,
        knownAddr = spot.district + spot.address,
        centerOnIt = true
    )
}

// 列表项 key 用 id+name 拼接
private fun poiKey(poi: AmapPoiTip): String = "${poi.id}${poi.name}"

/**
 * Adds one row per current search result to the enclosing lazy list. Because searchResults.value
 * is read while the list content is built, replacing that list, including clearing it on a click,
 * rebuilds the rows.
 */
internal fun LazyListScope.buildFreeSearchResults(
    searchResults: MutableState<List<AmapPoiTip>>,
    scope: CoroutineScope,
    appCtx: Context,
    calibrateCurrentMode: MutableState<Boolean>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    activeTab: MutableState<MapFocusTab>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    curName: MutableState<String>,
    statusTip: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    routeJob: MutableState<Job?>,
    loading: MutableState<Boolean>,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    mapZoom: MutableFloatState,
    targetAddress: MutableState<String>
) {
    // Rows are keyed by poiKey, which joins id and name. Compose requires keys to be distinct
    // within a list, so the results must not repeat an id and name pair. The keys also keep row
    // state attached to the same POI when the list changes.
    items(
        searchResults.value,
        key = { poi -> poiKey(poi) }
    ) { spot ->
        PoiResultRow(
            name = spot.name,
            address = spot.district + spot.address,
            onClick = {
                searchResults.value = emptyList()
                pickTargetPoint(
                    scope = scope,
                    targetLat = targetLat,
                    targetLng = targetLng,
                    activeTab = activeTab,
                    calibrateCurrentMode = calibrateCurrentMode,
                    mapCenterLat = mapCenterLat,
                    mapCenterLng = mapCenterLng,
                    mapZoom = mapZoom,
                    targetName = targetName,
                    targetAddress = targetAddress,
                    curLat = curLat,
                    curLng = curLng,
                    routeJob = routeJob,
                    appCtx = appCtx,
                    loading = loading,
                    walkMeters = walkMeters,
                    routePolyline = routePolyline,
                    statusTip = statusTip,
                    lat = spot.gcjLat,
                    lng = spot.gcjLng,
                    knownName = spot.name,
                    knownAddr = spot.district + spot.address,
                    centerOnIt = true
                )
            }
        )
    }
}

/**
 * Forwards the target, current-position and route fields to saveAndApplyToWidget along with saving
 * and onClose, so all decisions about what gets saved live in the callee.
 */
internal fun saveAndApplyAction(
    scope: CoroutineScope,
    appCtx: Context,
    onClose: () -> Unit,
    saving: MutableState<Boolean>,
    statusTip: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    curLng: MutableDoubleState,
    curLat: MutableDoubleState,
    curName: MutableState<String>,
    targetAddress: MutableState<String>
) {
    saveAndApplyToWidget(
        scope = scope,
        appCtx = appCtx,
        onClose = onClose,
        saving = saving,
        statusTip = statusTip,
        targetName = targetName,
        targetLat = targetLat,
        targetLng = targetLng,
        walkMeters = walkMeters,
        routePolyline = routePolyline,
        curLng = curLng,
        curLat = curLat,
        curName = curName,
        targetAddress = targetAddress
    )
}

// 保存按钮标签：已选终点时保存并同步，否则更新当前位置地图
@Composable
private fun RowScope.SaveButtonLabel(hasTarget: Boolean) {
    // The label depends only on hasTarget, so callers decide what counts as a chosen target.
    val label = if (hasTarget) "保存并同步到小组件" else "更新当前位置地图"
    // As a RowScope extension, this can only be placed inside row content such as a button's.
    Text(label, color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
}

// 小尺寸地图工具胶囊按钮
@Composable
private fun SmallMapActionChip(label: String, bgColor: Color, textColor: Color, onClick: () -> Unit) {
    // The 999.dp radius exceeds half of any chip's height, and corner sizes are clamped, so both
    // ends come out fully round. Clip comes before background and clickable so the fill and the
    // press ripple stay inside the pill. Padding comes last so the whole padded area responds to
    // taps.
    Box(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bgColor)
            .clickable { onClick() }
            .padding(horizontal = 9.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // maxLines = 1 keeps the chip to a single line, so long labels are cut off instead of
        // making the chip taller.
        Text(
            label, color = textColor, fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}


/*
 * Draws one row of the POI search result list. Each row takes its item by position, shows the POI
 * name and an optional district-and-address line, and ends with a divider. The class only holds
 * the dialog's shared state holders and passes them unchanged to PoiTipClick. A tap
 * therefore updates the same position, target, route and map state that the rest of the dialog
 * reads.
 */
/** TargetLocationFreeMapDialog 搜索结果列表每项内容，使用 remember 缓存 POI 点击回调。 */
private class ItemContentLambda(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val appCtx: Context,
    private val searchResults: MutableState<List<AmapPoiTip>>,
    private val calibrateCurrentMode: MutableState<Boolean>,
    private val curLat: MutableDoubleState,
    private val curLng: MutableDoubleState,
    private val activeTab: MutableState<MapFocusTab>,
    private val mapCenterLat: MutableDoubleState,
    private val mapCenterLng: MutableDoubleState,
    private val curName: MutableState<String>,
    private val statusTip: MutableState<String>,
    private val targetName: MutableState<String>,
    private val targetLat: MutableDoubleState,
    private val targetLng: MutableDoubleState,
    private val routeJob: MutableState<Job?>,
    private val loading: MutableState<Boolean>,
    private val walkMeters: MutableFloatState,
    private val routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    private val mapZoom: MutableFloatState,
    private val targetAddress: MutableState<String>,
) {
    /**
     * This is called for each list position, and index picks the POI whose row and click handler
     * are built.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Every element must be an AmapPoiTip. Any other element, including null, makes this cast
        // throw, and so does an index outside items.
        val poi = items[index] as AmapPoiTip
        // The handler is rebuilt only when scope, appCtx or poi changes. The state holders are not
        // remember keys, so the cached handler keeps the holder objects it captured when it was
        // first built.
        val onPoiClick =
            remember(scope, appCtx, poi) {
                PoiTipClick(
                    poi,
                    searchResults,
                    calibrateCurrentMode,
                    scope,
                    curLat,
                    curLng,
                    activeTab,
                    mapCenterLat,
                    mapCenterLng,
                    curName,
                    appCtx,
                    statusTip,
                    targetName,
                    targetLat,
                    targetLng,
                    routeJob,
                    loading,
                    walkMeters,
                    routePolyline,
                    mapZoom,
                    targetAddress,
                )
            }
        // The whole padded column is the click target, so a tap on either text line or on the
        // padding triggers onPoiClick. The divider below lies outside it.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onPoiClick)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = poi.name,
                color = Color(0xFF111827),
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Trim removes the separating space when a part is empty. For example, a district with
            // an empty address leaves just the district, and two empty parts leave an empty
            // string.
            val sub =
                "${poi.district} ${poi.address}"
                    .trim()
            // When there is nothing to show, the second line is skipped entirely, so rows without
            // a district or address are shorter.
            if (sub.isNotBlank()) {
                Text(
                    text = sub,
                    color = Color(0xFF6B7280),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // It is drawn after the column, so every row, including the last, ends with a separator.
        HorizontalDivider(color = Color(0xFFE2E8F0))
    }
}


/*
 * Wraps an item-to-key function so that callers can look items up by position instead; an index
 * outside items throws.
 */
/** TargetLocationFreeMapDialog 搜索结果列表 key 的 [Function1]：按下标取出列表项再计算 key。 */
private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}


/*
 * Turns an item-to-content-type function into a lookup by position over a fixed list; an index
 * outside items throws.
 */
/** TargetLocationFreeMapDialog 搜索结果列表 contentType 的 [Function1]：按下标取出列表项再计算 contentType。 */
private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}


/*
 * Key function that ignores its item and always returns null.
 */
private object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}


/*
 * Fetches map tiles concurrently and stores each bitmap that arrives non-null and unrecycled into
 * a shared observable map under its request key.
 */
private suspend fun loadTiles(
    reqs: List<TileRequest>,
    appCtx: Context,
    intZoom: Int,
    useCnTiles: Boolean,
    loadedTiles: SnapshotStateMap<String, Bitmap>
) = coroutineScope {
    // One child coroutine per request; coroutineScope plus awaitAll make the function return only
    // after every fetch finishes.
    reqs.map { req ->
        async {
            val bmp = AmapWebApiClient.fetchTileBitmap(appCtx, intZoom, req.tx, req.ty, useCnTiles)
            if (bmp != null && !bmp.isRecycled) {
                loadedTiles[req.key] = bmp
            }
        }
    }.awaitAll()
}


/*
 * Holds a tile's x and y indices plus its bitmap key.
 */
data class TileRequest(val tx: Int, val ty: Int, val key: String)


/**
 * Column and row indices identifying one map tile to fetch.
 */
data class TileJob(
    val tx: Int,
    val ty: Int
)


/*
 * Forwards a GPS refresh to refreshGpsNow, passing every map screen state holder through
 * unchanged: loading flag, status text, current and target positions and names, map center and
 * zoom, active tab, walking distance and route points. Because these are mutable state holders
 * rather than plain values, anything refreshGpsNow writes into them is seen by all readers of the
 * same holders.
 */
private suspend fun refreshGps(
    appCtx: Context,
    loading: MutableState<Boolean>,
    statusTip: MutableState<String>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    activeTab: MutableState<MapFocusTab>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    curName: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>
) {
    // Named arguments keep the many same-typed state parameters from being swapped by position.
    refreshGpsNow(
        appCtx = appCtx,
        loading = loading,
        statusTip = statusTip,
        curLat = curLat,
        curLng = curLng,
        activeTab = activeTab,
        mapCenterLat = mapCenterLat,
        mapCenterLng = mapCenterLng,
        mapZoom = mapZoom,
        curName = curName,
        targetName = targetName,
        targetLat = targetLat,
        targetLng = targetLng,
        walkMeters = walkMeters,
        routePolyline = routePolyline
    )
}


/*
 * This suspending entry point passes every argument, in the same order, to refreshGpsNow and adds
 * no logic of its own. Because it is a suspend function, it must be called from a coroutine. Any
 * change to loading, the status tip, the current and target positions, the map centre and zoom,
 * the walk distance or the route line comes from refreshGpsNow acting on these shared holders.
 */
private suspend fun refreshGpsBlock(
    appCtx: Context,
    loading: MutableState<Boolean>,
    statusTip: MutableState<String>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    activeTab: MutableState<MapFocusTab>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    curName: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
) {
    refreshGpsNow(
        appCtx,
        loading,
        statusTip,
        curLat,
        curLng,
        activeTab,
        mapCenterLat,
        mapCenterLng,
        mapZoom,
        curName,
        targetName,
        targetLat,
        targetLng,
        walkMeters,
        routePolyline,
    )
}


/*
 * Handles a tap on one entry of the search results by clearing the result list and sending the
 * tip's coordinates to one of two helpers. The helper is chosen by the calibrate-mode flag:
 * calibrateCurrentPoint when it is set, pickTargetPoint otherwise. The class captures the tip
 * together with the shared screen state holders, the coroutine scope and the route job holder, and
 * forwards them to whichever helper runs. Because it is a function object, an instance can be
 * passed wherever a no-argument callback is expected.
 */
private class PoiTipClick(
    private val tip: AmapPoiTip,
    private val searchResults: MutableState<List<AmapPoiTip>>,
    private val calibrateCurrentMode: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val curLat: MutableDoubleState,
    private val curLng: MutableDoubleState,
    private val activeTab: MutableState<MapFocusTab>,
    private val mapCenterLat: MutableDoubleState,
    private val mapCenterLng: MutableDoubleState,
    private val curName: MutableState<String>,
    private val appCtx: Context,
    private val statusTip: MutableState<String>,
    private val targetName: MutableState<String>,
    private val targetLat: MutableDoubleState,
    private val targetLng: MutableDoubleState,
    private val routeJob: MutableState<Job?>,
    private val loading: MutableState<Boolean>,
    private val walkMeters: MutableFloatState,
    private val routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    private val mapZoom: MutableFloatState,
    private val targetAddress: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The results are cleared before the branch, so the list is already empty when either
        // helper runs.
        searchResults.value = emptyList()
        // The flag is read when the callback is invoked, not when it is built, so a mode switch
        // made after construction still takes effect.
        if (calibrateCurrentMode.value) {
            calibrateCurrentPoint(
                scope = scope,
                curLat = curLat,
                curLng = curLng,
                calibrateCurrentMode = calibrateCurrentMode,
                activeTab = activeTab,
                mapCenterLat = mapCenterLat,
                mapCenterLng = mapCenterLng,
                curName = curName,
                appCtx = appCtx,
                statusTip = statusTip,
                targetName = targetName,
                targetLat = targetLat,
                targetLng = targetLng,
                routeJob = routeJob,
                loading = loading,
                walkMeters = walkMeters,
                routePolyline = routePolyline,
                lat = tip.gcjLat,
                lng = tip.gcjLng
            )
        } else {
            // Trimming drops the joining space when one part is empty, so an empty district with
            // address "12 Main St" gives "12 Main St", and two empty parts give an empty string.
            val addrParts = "${tip.district} ${tip.address}".trim()
            // Unlike the calibrate branch, this call also passes mapZoom, targetAddress, the tip
            // name and centerOnIt set to true.
            pickTargetPoint(
                scope = scope,
                targetLat = targetLat,
                targetLng = targetLng,
                activeTab = activeTab,
                calibrateCurrentMode = calibrateCurrentMode,
                mapCenterLat = mapCenterLat,
                mapCenterLng = mapCenterLng,
                mapZoom = mapZoom,
                targetName = targetName,
                targetAddress = targetAddress,
                curLat = curLat,
                curLng = curLng,
                routeJob = routeJob,
                appCtx = appCtx,
                loading = loading,
                walkMeters = walkMeters,
                routePolyline = routePolyline,
                statusTip = statusTip,
                lat = tip.gcjLat,
                lng = tip.gcjLng,
                knownName = tip.name,
                knownAddr = addrParts,
                centerOnIt = true
            )
        }
    }
}


/*
 * Three plain constants naming where map focus can sit: current, target or overview.
 */
enum class MapFocusTab {
    CURRENT,
    TARGET,
    OVERVIEW,
}

/*
 * The dialog body, laid out like the older panel in TargetLocationConfigActivityKt.kt (header, focus
 * tabs, map, detail panel of the active tab, search row, preset spots, results, status line,
 * buttons). Every action goes to the handlers above with the dialog's own state holders.
 */
@Composable
internal fun TargetLocationFreeMapContent(
  hasTarget: Boolean,
  scope: CoroutineScope,
  appCtx: Context,
  onClose: () -> Unit,
  density: Density,
  activeTabState: MutableState<MapFocusTab>,
  calibrateCurrentModeState: MutableState<Boolean>,
  curLatState: MutableDoubleState,
  mapCenterLatState: MutableDoubleState,
  curLngState: MutableDoubleState,
  mapCenterLngState: MutableDoubleState,
  mapZoomState: MutableFloatState,
  curNameState: MutableState<String>,
  statusTipState: MutableState<String>,
  targetLatState: MutableDoubleState,
  targetLngState: MutableDoubleState,
  targetNameState: MutableState<String>,
  routePolylineState: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
  mapCanvasSizeState: MutableState<IntSize>,
  searchResultsState: MutableState<List<AmapPoiTip>>,
  routeJobState: MutableState<Job?>,
  loadingState: MutableState<Boolean>,
  walkMetersState: MutableFloatState,
  targetAddressState: MutableState<String>,
  locPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  context: Context,
  previewMetrics: SportMetricsResult,
  focusManager: FocusManager,
  keywordState: MutableState<String>,
  savingState: MutableState<Boolean>,
) {
  val activeTab = activeTabState.value
  val calibrating = calibrateCurrentModeState.value
  Column(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 13.dp)) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
      Text("运动交互地图", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color(0xFF111827))
      Text("✕", Modifier.clip(CircleShape).clickable { onCloseClick(onClose) }.padding(horizontal = 6.dp, vertical = 2.dp), fontSize = 16.sp, color = Color(0xFF6B7280))
    }
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      // The overview tab exists only with a target.
      listOf(MapFocusTab.CURRENT to "🔵 当前位置", MapFocusTab.TARGET to "🟠 目标位置", MapFocusTab.OVERVIEW to "全览").forEach { (tab, label) ->
        if (tab != MapFocusTab.OVERVIEW || hasTarget) Box(
          Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
            .background(Color(if (activeTab == tab) 0xFFEFF6FF else 0xFFF3F4F6))
            .border(1.dp, if (activeTab == tab) Color(0xFF3B82F6) else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable {
              when (tab) {
                MapFocusTab.CURRENT -> focusCurrentTab(activeTabState, calibrateCurrentModeState, curLatState, mapCenterLatState, curLngState, mapCenterLngState, mapZoomState, curNameState, statusTipState)
                MapFocusTab.TARGET -> focusTargetTab(hasTarget, activeTabState, calibrateCurrentModeState, targetLatState, mapCenterLatState, targetLngState, mapCenterLngState, mapZoomState, targetNameState, statusTipState)
                MapFocusTab.OVERVIEW -> focusOverviewTab(activeTabState, calibrateCurrentModeState, hasTarget, density, curLatState, mapCenterLatState, curLngState, mapCenterLngState, mapZoomState, routePolylineState, targetLatState, targetLngState, mapCanvasSizeState)
              }
            }
            .padding(horizontal = 8.dp, vertical = 7.dp),
          contentAlignment = Alignment.Center,
        ) {
          Text(label, color = Color(0xFF374151), fontSize = 12.5.sp, fontWeight = if (activeTab == tab) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
        }
      }
    }
    Spacer(Modifier.height(8.dp))
    Box(
      Modifier.fillMaxWidth().height(if (searchResultsState.value.isNotEmpty()) 172.dp else 242.dp)
        .clip(RoundedCornerShape(14.dp)).border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(14.dp)),
    ) {
      FreeInteractiveSlippyMap(
        mapCenterLatState.doubleValue, mapCenterLngState.doubleValue, mapZoomState.floatValue,
        curLatState.doubleValue, curLngState.doubleValue, curNameState.value, hasTarget,
        targetLatState.doubleValue, targetLngState.doubleValue, targetNameState.value, routePolylineState.value,
        onViewportChange = { lat, lng, z -> onMapViewportChange(mapCenterLatState, mapCenterLngState, mapZoomState, lat, lng, z) },
        onCanvasSizeChanged = { onMapCanvasSized(mapCanvasSizeState, it) },
        onTapCurrentMarker = { centerOnCurrent(activeTabState, curLatState, mapCenterLatState, curLngState, mapCenterLngState, curNameState, statusTipState) },
        onTapTargetMarker = { centerOnTarget(activeTabState, targetLatState, mapCenterLatState, targetLngState, mapCenterLngState, targetNameState, statusTipState) },
        onTapMapCoordinate = { lat, lng ->
          onMapTap(
            calibrateCurrentModeState, scope, curLatState, curLngState, activeTabState, mapCenterLatState, mapCenterLngState,
            curNameState, appCtx, statusTipState, targetNameState, targetLatState, targetLngState, routeJobState, loadingState,
            walkMetersState, routePolylineState, mapZoomState, targetAddressState, lat, lng,
          )
        },
      )
      Box(Modifier.align(Alignment.TopStart).padding(8.dp).clip(RoundedCornerShape(999.dp)).background(Color(if (calibrating) 0xEE1D4ED8 else 0xE6FFFFFF)).padding(horizontal = 9.dp, vertical = 4.dp)) {
        Text(if (calibrating) "点击地图指定「当前位置」…" else "双指缩放 · 点地图任意处设目标", fontSize = 10.5.sp, color = if (calibrating) Color.White else Color(0xFF374151))
      }
      Column(Modifier.align(Alignment.TopEnd).padding(8.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xEBFFFFFF))) {
        Box(Modifier.size(32.dp).clickable { zoomIn(mapZoomState) }, contentAlignment = Alignment.Center) { Text("+", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        HorizontalDivider(Modifier.width(32.dp), color = Color(0xFFE2E8F0))
        Box(Modifier.size(32.dp).clickable { zoomOut(mapZoomState) }, contentAlignment = Alignment.Center) { Text("−", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
      }
    }
    Spacer(Modifier.height(8.dp))
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFF8FAFC)).padding(horizontal = 10.dp, vertical = 8.dp)) {
      if (activeTab == MapFocusTab.CURRENT) {
        Text("当前位置：${curNameState.value}", color = Color(0xFF1E3A8A), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("坐标 %.5f, %.5f".format(Locale.US, curLngState.doubleValue, curLatState.doubleValue), color = Color(0xFF64748B), fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          SmallMapActionChip("📡 GPS定位刷新", Color(0xFFDBEAFE), Color(0xFF1D4ED8)) {
            locateCurrent(
              appCtx, scope, locPermissionLauncher, loadingState, statusTipState, curLatState, curLngState, activeTabState, mapCenterLatState,
              mapCenterLngState, mapZoomState, curNameState, targetNameState, targetLatState, targetLngState, walkMetersState, routePolylineState,
            )
          }
          SmallMapActionChip(if (calibrating) "取消点图校准" else "👆 点图校准起点", Color(if (calibrating) 0xFF1D4ED8 else 0xFFE2E8F0), if (calibrating) Color.White else Color(0xFF334155)) {
            toggleCalibrateMode(calibrateCurrentModeState, statusTipState)
          }
          SmallMapActionChip("🧭 外部地图", Color(0xFFF1F5F9), Color(0xFF334155)) { openCurrentInExternalMap(curLatState, curLngState, curNameState, context, appCtx) }
        }
      } else if (hasTarget) {
        Text("目标位置：${targetNameState.value}", color = Color(0xFF9A3412), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
          "步行约 ${SportCalculator.formatRemainDistance(previewMetrics.remainMeters)} · 预计 ${SportCalculator.formatNumber(previewMetrics.remainSteps)} 步 · ${previewMetrics.remainKcal} kcal",
          color = Color(0xFF047857), fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          SmallMapActionChip("🧭 外部地图打开", Color(0xFFFEF3C7), Color(0xFF92400E)) { openTargetInExternalMap(targetLatState, targetLngState, targetNameState, context, appCtx) }
          SmallMapActionChip("🗑 清除目标", Color(0xFFFEE2E2), Color(0xFFB91C1C)) {
            clearTarget(targetNameState, targetAddressState, targetLatState, targetLngState, walkMetersState, routePolylineState, statusTipState)
          }
        }
      } else {
        Text("尚未设置目标位置：直接轻点上方地图选点，或在下方免费搜索地点", color = Color(0xFF475569), fontSize = 12.sp)
      }
    }
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      OutlinedTextField(
        value = keywordState.value,
        onValueChange = { onKeywordChange(keywordState, it) },
        modifier = Modifier.weight(1f),
        placeholder = { Text("输入地名，如：对外经济贸易大学") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = {
          onKeywordSearch(focusManager, scope, keywordState, statusTipState, appCtx, loadingState, curLatState, curLngState, searchResultsState)
        }),
      )
      Spacer(Modifier.width(8.dp))
      Button(
        onClick = { triggerSearchAction(focusManager, scope, keywordState, statusTipState, appCtx, loadingState, curLatState, curLngState, searchResultsState) },
        enabled = !loadingState.value && !savingState.value,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
      ) { Text("搜索") }
    }
    Spacer(Modifier.height(6.dp))
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      FUZHOU_PRESET_SPOTS.forEach { spot ->
        SmallMapActionChip(spot.name, Color(0xFFF3F4F6), Color(0xFF374151)) {
          pickSpotAction(
            spot, searchResultsState, scope, targetLatState, targetLngState, activeTabState, calibrateCurrentModeState, mapCenterLatState, mapCenterLngState,
            mapZoomState, targetNameState, targetAddressState, curLatState, curLngState, routeJobState, appCtx, loadingState, walkMetersState, routePolylineState, statusTipState,
          )
        }
      }
    }
    if (searchResultsState.value.isNotEmpty()) {
      Spacer(Modifier.height(6.dp))
      LazyColumn(Modifier.fillMaxWidth().heightIn(max = 128.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF8FAFC))) {
        buildFreeSearchResults(
          searchResultsState, scope, appCtx, calibrateCurrentModeState, curLatState, curLngState, activeTabState, mapCenterLatState, mapCenterLngState, curNameState,
          statusTipState, targetNameState, targetLatState, targetLngState, routeJobState, loadingState, walkMetersState, routePolylineState, mapZoomState, targetAddressState,
        )
      }
    }
    if (statusTipState.value.isNotBlank() || loadingState.value || savingState.value) {
      Spacer(Modifier.height(6.dp))
      Row(verticalAlignment = Alignment.CenterVertically) {
        if (loadingState.value || savingState.value) {
          CircularProgressIndicator(Modifier.size(13.dp), strokeWidth = 2.dp, color = Color(0xFF10B981))
          Spacer(Modifier.width(6.dp))
        }
        Text(statusTipState.value, fontSize = 11.5.sp, color = Color(0xFF6B7280), maxLines = 2, overflow = TextOverflow.Ellipsis)
      }
    }
    Spacer(Modifier.height(10.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
      TextButton(onClick = { onCloseClick(onClose) }, enabled = !savingState.value) { Text("取消") }
      Button(
        onClick = {
          saveAndApplyAction(
            scope, appCtx, onClose, savingState, statusTipState, targetNameState, targetLatState, targetLngState, walkMetersState, routePolylineState,
            curLngState, curLatState, curNameState, targetAddressState,
          )
        },
        enabled = !savingState.value,
        shape = RoundedCornerShape(999.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
      ) { SaveButtonLabel(hasTarget) }
    }
  }
}

// One search result row (name, address, "选为目标" badge), as in the older panel's result list.
@Composable
private fun PoiResultRow(name: String, address: String, onClick: () -> Unit) {
  Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 9.dp)) {
    Column(Modifier.weight(1f)) {
      Text(name, fontSize = 12.5.sp, color = Color(0xFF1B1F27), fontWeight = FontWeight.Medium)
      if (address.isNotBlank()) Text(address, fontSize = 10.5.sp, color = Color(0xFF64748F))
    }
    Spacer(Modifier.width(6.dp))
    Box(Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0xFF17A889)).padding(horizontal = 8.dp, vertical = 3.dp)) {
      Text("选为目标", fontSize = 10.5.sp, fontWeight = FontWeight.Bold, color = Color.White)
    }
  }
}

// Pill label for the map pin: the text on a rounded bgColor box; null for a blank text.
private fun createTextBitmap(drawScope: DrawScope, text: String, textSizePx: Float, textColor: Int, bgColor: Int): Bitmap? {
  if (text.isBlank()) return null
  val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = textColor; textSize = textSizePx; typeface = Typeface.DEFAULT_BOLD }
  val fm = tp.fontMetrics
  val pad = textSizePx / 2f
  val w = (tp.measureText(text) + pad * 2f).toInt().coerceAtLeast(1)
  val h = (fm.descent - fm.ascent + pad).toInt().coerceAtLeast(1)
  val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
  val c = android.graphics.Canvas(bmp)
  c.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), h / 2f, h / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgColor })
  c.drawText(text, pad, h / 2f - (fm.ascent + fm.descent) / 2f, tp)
  return bmp
}
