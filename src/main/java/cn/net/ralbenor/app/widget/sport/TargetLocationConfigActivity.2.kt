/*
 * Holds a fixed list of preset tips and a composable dialog for viewing and setting the current
 * and target positions on a map. The dialog seeds its remembered states from the snapshot once. A
 * LaunchedEffect keyed on the launch action and nonce then re-centres the map on the chosen tab on
 * every launch, and may reverse-geocode the current position or fetch a walking route. Permission
 * results go to handleLocationPermissions. All state holders are handed to
 * TargetLocationFreeMapContent, together with metrics computed from the snapshot and live states,
 * so reads and writes there land on the same state.
 */
package cn.net.ralbenor.app.widget.sport

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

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
  val startFocusTab = if (launchAction == "cn.net.ralbenor.app.widget.sport.ACTION_OPEN_CURRENT") MapFocusTab.CURRENT else MapFocusTab.TARGET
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
    if (launchAction == "cn.net.ralbenor.app.widget.sport.ACTION_OPEN_CURRENT") {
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
    handleLocationPermissions(
      scope, appCtx, loadingState, statusTipState, curLatState, curLngState, activeTabState,
      mapCenterLatState, mapCenterLngState, mapZoomState, curNameState, targetNameState,
      targetLatState, targetLngState, walkMetersState, routePolylineState, it
    )
  }

  val focusManager = LocalFocusManager.current
  val densityDpi = LocalDensity.current

  // Recomputed on every recomposition from the snapshot's steps, body and goal values plus the
  // live positions and walking distance, so it follows edits made by the content.
  val previewMetrics = SportCalculator.calculate(
    initialSnapshot.totalSessionSteps,
    initialSnapshot.heightCm,
    initialSnapshot.weightKg,
    initialSnapshot.defaultGoalSteps,
    hasTarget = hasTarget,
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
      densityDpi = densityDpi,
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
