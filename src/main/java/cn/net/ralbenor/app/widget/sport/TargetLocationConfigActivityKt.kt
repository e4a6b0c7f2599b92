/*
 * Shows a location-picker panel in Compose: a small interactive map with a current-position
 * marker, a target marker and a route line, plus search, preset spots and GPS or tap calibration
 * of the start point, ending with the target handed to onConfirm. All state lives in remembered
 * Compose state inside one composable, and local functions read and write it directly. Map taps,
 * preset chips and search results all go through applyPoint, which moves the map and then calls
 * recomputeRoute. recomputeRoute keeps at most one route query running through routeJob, and its
 * result feeds the distance, the polyline and the step and kcal preview.
 */
package cn.net.ralbenor.app.widget.sport

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.log2
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Builds the whole picker. A NaN or null initLat or initLng means no target is set yet, which
 * changes the starting tab, the map centre and the zoom. The chosen point leaves only through
 * onConfirm, which saveAndClose follows with onClose.
 */
@Composable
private fun TargetLocationFreeMapDialog(
    initLat: Double?,
    initLng: Double?,
    initName: String?,
    onClose: () -> Unit,
    onConfirm: (AmapPoiTip) -> Unit,
) {
    // LocalContext is used to start the external-map activity, while appCtx is what the permission
    // check, the location manager, search and routing receive.
    val context = LocalContext.current
    val appCtx = context.applicationContext
    // Route queries and searches run in this scope, which is tied to the composition, so they stop
    // when the panel leaves the screen.
    val scope = rememberCoroutineScope()
    // These are only used to place the first map centre and the first straight-line route. When
    // the initial value is missing or NaN, FUZHOU's coordinates are used instead.
    val defaultLat = initLat?.takeIf { !it.isNaN() } ?: FUZHOU.latitude
    val defaultLng = initLng?.takeIf { !it.isNaN() } ?: FUZHOU.longitude
    // NaN here is the "no target" marker that every hasTarget check tests. The keys reset the
    // target whenever the caller passes different initial coordinates.
    val targetLat = remember(initLat, initLng, defaultLat, defaultLng) { mutableDoubleStateOf(initLat ?: Double.NaN) }
    val targetLng = remember(initLat, initLng, defaultLat, defaultLng) { mutableDoubleStateOf(initLng ?: Double.NaN) }
    // This is recomputed on every recomposition from the live target state, so clearing the target
    // to NaN hides the overview chip and the target details on the next frame.
    val hasTarget = !targetLat.doubleValue.isNaN() && !targetLng.doubleValue.isNaN()

    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    // The search box starts with the initial name, so opening with an existing target pre-fills it
    // for a new search.
    val keyword = remember { mutableStateOf(initName.orEmpty()) }
    val searchResults = remember { mutableStateOf<List<AmapPoiTip>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val statusTip = remember { mutableStateOf("") }
    // A blank or null initial name falls back to the default label, so the target panel and the
    // map marker never show an empty name.
    val targetName = remember { mutableStateOf((initName ?: "").ifBlank { "目标位置" }) }
    val targetAddress = remember { mutableStateOf("") }
    // The current position starts at FallbackLatestLatLngUtil.DEFAULT and changes only through
    // refreshGpsLocation or a calibrating map tap.
    val curLat = remember { mutableDoubleStateOf(FallbackLatestLatLngUtil.DEFAULT.latitude) }
    val curLng = remember { mutableDoubleStateOf(FallbackLatestLatLngUtil.DEFAULT.longitude) }
    val curName = remember { mutableStateOf("当前位置") }
    // This is evaluated once, because remember has no keys, so later changes to hasTarget do not
    // move the tab by themselves.
    val activeTab = remember {
        mutableStateOf(
            if (hasTarget) MapFocusTab.TARGET else MapFocusTab.CURRENT,
        )
    }
    // With a target, the map opens on the target; without one, it opens on the default current
    // position.
    val mapCenterLat = remember {
        mutableDoubleStateOf(
            if (hasTarget) defaultLat else FallbackLatestLatLngUtil.DEFAULT.latitude,
        )
    }
    val mapCenterLng = remember {
        mutableDoubleStateOf(
            if (hasTarget) defaultLng else FallbackLatestLatLngUtil.DEFAULT.longitude,
        )
    }
    // The starting zoom is slightly closer when a target exists. The + and − buttons change it by
    // exactly 1, and the overview chip may replace it with a computed fit.
    val mapZoom = remember { mutableFloatStateOf(if (hasTarget) 11.2f else 10.8f) }
    /** 点图校准：下一次点击地图设为「当前位置」而非目标 */
    val calibrateCurrentMode = remember { mutableStateOf(false) }
    // This holds the metres fed to the step and kcal preview. At first it is an estimate from
    // FUZHOU to the default target; recomputeRoute later overwrites it with the queried route
    // distance.
    val walkMeters = remember {
        mutableFloatStateOf(SportRouteService.estimateWalkMeters(FUZHOU, defaultLat, defaultLng))
    }
    // Until the first route query returns, the route is a straight two-point line from the default
    // current position to the default target, both converted to GCJ-02 like the queried polyline.
    val routePolyline = remember {
        mutableStateOf<List<Wgs84ToGcj02Util.GcjPoint>>(
            listOf(
                SportRouteService.toGcj02(FallbackLatestLatLngUtil.DEFAULT.latitude, FallbackLatestLatLngUtil.DEFAULT.longitude),
                SportRouteService.toGcj02(defaultLat, defaultLng),
            ),
        )
    }
    // This is filled by the map's onCanvasSize callback. It stays null until the map has been
    // measured, and in that case the overview chip recentres without changing the zoom.
    val mapCanvasSize = remember { mutableStateOf<IntSize?>(null) }
    // This holds the only route query allowed to run. recomputeRoute cancels it before starting
    // another, and the dispose effect cancels it when the panel leaves.
    val routeJob = remember { mutableStateOf<Job?>(null) }
    // The result callback is empty, so granting permission does not read a location by itself; the
    // user has to tap the GPS chip again.
    val locPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    // The step count comes from walkMeters divided by 0.75 and truncated, never below 0. For
    // example, 1500 m gives 2000, which is passed with zero as the second argument and the fixed
    // constants. This runs on every recomposition, so it always follows the latest walkMeters.
    val previewMetrics =
        SportCalculator.calculate(
            (walkMeters.floatValue / 0.75f).toInt().coerceAtLeast(0),
            0,
            0.75f,
            75f,
            0.65f,
        )

    /** 重算当前→目标步行距与路线折线 */
    fun recomputeRoute() {
        // Cancelling first stops an older, slower query from overwriting the route for a newer
        // start or target.
        routeJob.value?.cancel()
        routeJob.value =
            scope.launch {
                // The loading flag drives the spinner and disables the search button for the
                // length of the query.
                loading.value = true
                try {
                    // The query uses whatever current and target coordinates are in state when the
                    // coroutine runs, so callers must update both before calling.
                    val route =
                        SportRouteService.queryWalkingRoadRoute(
                            appCtx,
                            curLat.doubleValue,
                            curLng.doubleValue,
                            targetLat.doubleValue,
                            targetLng.doubleValue,
                        )
                    walkMeters.floatValue = route.distanceMeters
                    routePolyline.value = route.polylineGcj
                    // A hint from the route result wins. Otherwise the tip shows the new distance
                    // formatted by SportCalculator.
                    statusTip.value =
                        route.toastHint
                            ?: "已选：${SportCalculator.formatRemainDistance(walkMeters.floatValue)}"
                } finally {
                    // This is in finally so the spinner clears even when the query throws. A job
                    // cancelled for a newer query leaves the flag to that query.
                    if (isActive) loading.value = false
                }
            }
    }

    /** 点图校准时把选中处设为当前位置，否则设为目标，随后重算路线 */
    fun applyPoint(lat: Double, lng: Double, name: String, address: String) {
        // Calibration mode lasts for a single point only: it is switched off here, so the next tap
        // sets the target again.
        if (calibrateCurrentMode.value) {
            calibrateCurrentMode.value = false
            activeTab.value = MapFocusTab.CURRENT
            curLat.doubleValue = lat
            curLng.doubleValue = lng
            curName.value = name
        } else {
            // A target point also takes its address; a calibrated current point keeps only a name.
            activeTab.value = MapFocusTab.TARGET
            targetLat.doubleValue = lat
            targetLng.doubleValue = lng
            targetName.value = name
            targetAddress.value = address
        }
        // Both branches recentre the map on the chosen point, but they keep the zoom.
        mapCenterLat.doubleValue = lat
        mapCenterLng.doubleValue = lng
        // The live state is read here rather than hasTarget, because the target may have just been
        // set in this call. Calibrating the start with no target therefore moves the marker
        // without routing.
        if (!targetLat.doubleValue.isNaN() && !targetLng.doubleValue.isNaN()) {
            recomputeRoute()
        }
    }

    // This searches the trimmed keyword and replaces searchResults with what
    // SportRouteService.searchPlaces returns for it and the current coordinates. Clearing focus
    // first hides the keyboard when the search comes from the IME action.
    fun runSearch() {
        focusManager.clearFocus()
        val kw = keyword.value.trim()
        // A blank or all-space keyword does nothing: no loading flag, and the old results and tip
        // stay as they are.
        if (kw.isEmpty()) return
        scope.launch {
            loading.value = true
            // The old status tip is cleared so a stale route message is not shown beside the new
            // results.
            statusTip.value = ""
            try {
                searchResults.value =
                    SportRouteService.searchPlaces(appCtx, kw, curLat.doubleValue, curLng.doubleValue)
            } finally {
                loading.value = false
            }
        }
    }

    // The lint suppression is backed by the explicit check below. The method returns before any
    // LocationManager call when neither location permission is held.
    @SuppressLint("MissingPermission")
    fun refreshGpsLocation() {
        // Either fine or coarse permission is enough to read the last known fixes.
        val granted =
            ContextCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // Both permissions are asked for together, and the method returns without touching the
            // position; see the empty launcher callback.
            locPermissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
            return
        }
        // A missing service leaves the current position unchanged.
        val manager = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // This uses the newest cached fix across all enabled providers, picked by its time stamp.
        // A provider that throws is skipped, and when no provider has a fix the method returns
        // without changes; it never waits for a new fix.
        val location =
            manager.getProviders(true)
                .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
                .maxByOrNull { it.time } ?: return
        curLat.doubleValue = location.latitude
        curLng.doubleValue = location.longitude
        // A GPS refresh resets any calibrated name back to the default label.
        curName.value = "当前位置"
        activeTab.value = MapFocusTab.CURRENT
        mapCenterLat.doubleValue = location.latitude
        mapCenterLng.doubleValue = location.longitude
        // hasTarget is the value from the composition that created this function, so a target set
        // earlier in the same frame is not seen until the next recomposition.
        if (hasTarget) {
            recomputeRoute()
        }
    }

    // This opens any app that handles a geo: URI at the given point.
    fun openExternalMap(lat: Double, lng: Double, name: String) {
        // The query part repeats the coordinates and adds the name in brackets as a label. The
        // name is URI-encoded so spaces or brackets in it do not break the URI.
        val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(name)})")
        // NEW_TASK lets the intent start even if the context is not an activity.
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // runCatching swallows the exception thrown when no app can handle the URI, so the tap
        // then does nothing.
        runCatching { context.startActivity(intent) }
    }

    // Passes the current target to onConfirm and then closes. While saving is true, the search,
    // preset, cancel and confirm controls are disabled.
    fun saveAndClose() {
        scope.launch {
            saving.value = true
            statusTip.value = ""
            try {
                // When no target is set, the latitude and longitude passed on are NaN; the name
                // falls back to the default label set at clear time.
                onConfirm(
                    AmapPoiTip(
                        name = targetName.value,
                        address = targetAddress.value,
                        latitude = targetLat.doubleValue,
                        longitude = targetLng.doubleValue,
                    ),
                )
            } finally {
                // The saving flag is reset even if onConfirm throws.
                saving.value = false
            }
            // This runs only when onConfirm returns normally; if it throws, the exception leaves
            // the coroutine before onClose is reached.
            onClose()
        }
    }

    // The Unit key makes this run once per entry into the composition, and its cleanup runs once
    // when the panel leaves.
    DisposableEffect(Unit) {
        onDispose {
            calibrateCurrentMode.value = false
            // Cancelling here stops a route query from writing into state that is no longer shown.
            routeJob.value?.cancel()
        }
    }
    // The layout from top to bottom: header, focus tabs, map, a detail panel for the active tab,
    // the search row, preset spots, search results, the status line and the action buttons.
    Column(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 13.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("运动交互地图", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color(0xFF111827))
                Spacer(Modifier.width(6.dp))
                Box(
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0xFFECFDF5))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                ) {
                    Text(
                        "免费街景 · 免Key",
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF059669),
                    )
                }
            }
            // The close mark calls onClose directly and is not disabled while saving, unlike the
            // cancel button at the bottom.
            Text(
                "✕",
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .clickable { onClose() }
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                fontSize = 16.sp,
                color = Color(0xFF6B7280),
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The current tab is always selectable. It also cancels calibration mode and recentres
            // the map on the current position.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(if (activeTab.value == MapFocusTab.CURRENT) 0xFFEFF6FF else 0xFFF3F4F6))
                    .border(
                        1.dp,
                        if (activeTab.value == MapFocusTab.CURRENT) Color(0xFF3B82F6) else Color.Transparent,
                        RoundedCornerShape(10.dp),
                    )
                    .clickable {
                        activeTab.value = MapFocusTab.CURRENT
                        // Switching tabs always ends calibration, so a later map tap sets the
                        // target.
                        calibrateCurrentMode.value = false
                        mapCenterLat.doubleValue = curLat.doubleValue
                        mapCenterLng.doubleValue = curLng.doubleValue
                        statusTip.value = "当前位置：" + curName.value.ifBlank { "当前位置" }
                    }
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "🔵 当前位置",
                    color = Color(if (activeTab.value == MapFocusTab.CURRENT) 0xFF1D4ED8 else 0xFF374151),
                    fontSize = 12.5.sp,
                    fontWeight = if (activeTab.value == MapFocusTab.CURRENT) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                )
            }
            // The target tab always switches the panel. It only moves the map when a target
            // exists; otherwise the panel shows the prompt to pick one.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(if (activeTab.value == MapFocusTab.TARGET) 0xFFFFF7ED else 0xFFF3F4F6))
                    .border(
                        1.dp,
                        if (activeTab.value == MapFocusTab.TARGET) Color(0xFFF97316) else Color.Transparent,
                        RoundedCornerShape(10.dp),
                    )
                    .clickable {
                        activeTab.value = MapFocusTab.TARGET
                        calibrateCurrentMode.value = false
                        if (hasTarget) {
                            mapCenterLat.doubleValue = targetLat.doubleValue
                            mapCenterLng.doubleValue = targetLng.doubleValue
                            statusTip.value = "目标位置：" + targetName.value
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "🟠 目标位置",
                    color = Color(if (activeTab.value == MapFocusTab.TARGET) 0xFFC2410C else 0xFF374151),
                    fontSize = 12.5.sp,
                    fontWeight = if (activeTab.value == MapFocusTab.TARGET) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                )
            }
            // The overview chip exists only while both target coordinates are numbers.
            if (hasTarget) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(if (activeTab.value == MapFocusTab.OVERVIEW) 0xFFECFDF5 else 0xFFF3F4F6))
                        .border(
                            1.dp,
                            if (activeTab.value == MapFocusTab.OVERVIEW) Color(0xFF10B981) else Color.Transparent,
                            RoundedCornerShape(10.dp),
                        )
                        .clickable {
                            activeTab.value = MapFocusTab.OVERVIEW
                            calibrateCurrentMode.value = false
                            if (hasTarget) {
                                // The map is centred on the midpoint of the current point and the
                                // target, by simple averaging of degrees.
                                mapCenterLat.doubleValue = (curLat.doubleValue + targetLat.doubleValue) / 2
                                mapCenterLng.doubleValue = (curLng.doubleValue + targetLng.doubleValue) / 2
                                // 按画布尺寸取能同时容纳起点与目标的缩放级别
                                val canvas = mapCanvasSize.value
                                val latSpan = abs(curLat.doubleValue - targetLat.doubleValue)
                                val lngSpan = abs(curLng.doubleValue - targetLng.doubleValue)
                                // When the spans are zero the logarithm would be of infinity, and
                                // when the canvas is unmeasured there is nothing to fit, so in
                                // both cases only the centre moves.
                                if (canvas != null && latSpan > 0 && lngSpan > 0) {
                                    val widthDp = with(density) { canvas.width.toDp().value }
                                    val heightDp = with(density) { canvas.height.toDp().value }
                                    // Each axis gives the zoom at which the span fills the canvas,
                                    // taking 360° of longitude and 180° of latitude over 256 dp at
                                    // zoom 0. For example, widthDp 360 and lngSpan 0.05 give
                                    // log2(10125) ≈ 13.31.
                                    val zoomLng = log2(360.0 * widthDp / 256.0 / lngSpan)
                                    val zoomLat = log2(180.0 * heightDp / 256.0 / latSpan)
                                    // The smaller zoom wins so both points fit. For example,
                                    // heightDp 242 and latSpan 0.04 give log2(4253.9) ≈ 12.05,
                                    // which beats 13.31 and is stored.
                                    mapZoom.floatValue = minOf(zoomLng, zoomLat).toFloat()
                                }
                            }
                        }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "全览",
                        color = Color(if (activeTab.value == MapFocusTab.OVERVIEW) 0xFF047857 else 0xFF374151),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The map shrinks from 242 dp to 172 dp while search results are listed, leaving room for
        // the results list below.
        Box(
            Modifier
                .fillMaxWidth()
                .height(if (searchResults.value.isNotEmpty()) 172.dp else 242.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(14.dp)),
        ) {
            // The map is fully driven by this state. Its pan and pinch gestures report back
            // through onCenter, and the new values come back in as centerLat, centerLng and zoom.
            FreeInteractiveSlippyMap(
                centerLat = mapCenterLat.doubleValue,
                centerLng = mapCenterLng.doubleValue,
                zoom = mapZoom.floatValue,
                curLat = curLat.doubleValue,
                curLng = curLng.doubleValue,
                curName = curName.value.ifBlank { "当前位置" },
                hasTarget = hasTarget,
                targetLat = targetLat.doubleValue,
                targetLng = targetLng.doubleValue,
                targetName = targetName.value.ifBlank { "目标位置" },
                routePolyline = routePolyline.value,
                onCenter = { lt, lg, z ->
                    mapCenterLat.doubleValue = lt
                    mapCenterLng.doubleValue = lg
                    mapZoom.floatValue = z
                },
                onCanvasSize = { mapCanvasSize.value = it },
                onCurrent = {
                    activeTab.value = MapFocusTab.CURRENT
                    mapCenterLat.doubleValue = curLat.doubleValue
                    mapCenterLng.doubleValue = curLng.doubleValue
                    statusTip.value = "当前位置：" + curName.value.ifBlank { "当前位置" }
                },
                onTarget = {
                    activeTab.value = MapFocusTab.TARGET
                    mapCenterLat.doubleValue = targetLat.doubleValue
                    mapCenterLng.doubleValue = targetLng.doubleValue
                    statusTip.value = "目标位置：" + targetName.value
                },
                onMapTap = { lat, lng ->
                    applyPoint(lat, lng, "地图选点", "")
                },
            )
            // The badge in the top-left tells the user what the next tap will do, and its colour
            // flips while calibration mode is on.
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(if (calibrateCurrentMode.value) 0xEE1D4ED8 else 0xE6FFFFFF))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
            ) {
                Text(
                    if (calibrateCurrentMode.value) "点击地图指定「当前位置」…" else "双指缩放 · 点地图任意处设目标",
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Medium,
                    color = if (calibrateCurrentMode.value) Color.White else Color(0xFF374151),
                )
            }
            Column(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xEBFFFFFF))
                    .border(0.8.dp, Color(0xFFCBD5E1), RoundedCornerShape(10.dp)),
            ) {
                // The zoom changes by exactly 1 per tap with no bound here; any limit is up to
                // FreeInteractiveSlippyMap.
                Box(
                    Modifier.size(32.dp).clickable {
                        mapZoom.floatValue = mapZoom.floatValue + 1f
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("+", color = Color(0xFF1F2937), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                HorizontalDivider(Modifier.width(32.dp), color = Color(0xFFE2E8F0))
                Box(
                    Modifier.size(32.dp).clickable {
                        mapZoom.floatValue = mapZoom.floatValue - 1f
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("−", color = Color(0xFF1F2937), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        // The overview tab falls into the else branch, so it shows the target details the same way
        // as the target tab.
        if (activeTab.value == MapFocusTab.CURRENT) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF8FAFC))
                    .border(1.dp, Color(0xFFDBEAFE), RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                Text(
                    "当前位置：${curName.value.ifBlank { "当前位置" }}",
                    color = Color(0xFF1E3A8A),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The coordinates are printed longitude first, with five decimals and Locale.US so
                // the decimal mark is always a dot.
                Text(
                    "坐标 %.5f, %.5f".format(Locale.US, curLng.doubleValue, curLat.doubleValue),
                    color = Color(0xFF64748B),
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SmallMapActionChip(
                        "📡 GPS定位刷新",
                        Color(0xFFDBEAFE),
                        Color(0xFF1D4ED8),
                        { refreshGpsLocation() },
                    )
                    // This chip toggles calibration. applyPoint switches it off again after one
                    // tap, so the label flips back by itself.
                    SmallMapActionChip(
                        if (calibrateCurrentMode.value) "取消点图校准" else "👆 点图校准起点",
                        Color(if (calibrateCurrentMode.value) 0xFF1D4ED8 else 0xFFE2E8F0),
                        if (calibrateCurrentMode.value) Color.White else Color(0xFF334155),
                        {
                            calibrateCurrentMode.value = !calibrateCurrentMode.value
                            statusTip.value =
                                if (calibrateCurrentMode.value) {
                                    "请在上方小地图上点一下，将当前起点定格到该处（定点后不会变）。"
                                } else {
                                    ""
                                }
                        },
                    )
                    // The current position's name is passed as shown in state, without the blank
                    // fallback used for the label above.
                    SmallMapActionChip(
                        "🧭 外部地图",
                        Color(0xFFF1F5F9),
                        Color(0xFF334155),
                        {
                            openExternalMap(curLat.doubleValue, curLng.doubleValue, curName.value)
                        },
                    )
                }
            }
        } else {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(if (hasTarget) 0xFFFFFBEB else 0xFFF8FAFC))
                    .border(1.dp, Color(if (hasTarget) 0xFFFDE68A else 0xFFE2E8F0), RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                if (hasTarget) {
                    Text(
                        "目标位置：${targetName.value}",
                        color = Color(0xFF9A3412),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // This shows the preview computed from walkMeters, so it shows the estimate or
                    // the last queried route until a new query finishes.
                    Text(
                        "步行约 ${SportCalculator.formatRemainDistance(previewMetrics.remainMeters)} · 预计 ${SportCalculator.formatNumber(previewMetrics.remainSteps)} 步 · ${previewMetrics.remainKcal} kcal",
                        color = Color(0xFF047857),
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        SmallMapActionChip(
                            "🧭 外部地图打开",
                            Color(0xFFFEF3C7),
                            Color(0xFF92400E),
                            {
                                openExternalMap(targetLat.doubleValue, targetLng.doubleValue, targetName.value)
                            },
                        )
                        // Setting both coordinates to NaN turns hasTarget false on the next frame.
                        // walkMeters at 0 makes the preview 0 steps, and the empty polyline
                        // removes the route line.
                        SmallMapActionChip(
                            "🗑 清除目标",
                            Color(0xFFFEE2E2),
                            Color(0xFFB91C1C),
                            {
                                targetName.value = "目标位置"
                                targetAddress.value = ""
                                targetLat.doubleValue = Double.NaN
                                targetLng.doubleValue = Double.NaN
                                walkMeters.floatValue = 0f
                                routePolyline.value = emptyList()
                                statusTip.value = "已清除目标位置，仅保留当前位置"
                            },
                        )
                    }
                } else {
                    Text(
                        "尚未设置目标位置：直接轻点上方地图选点，或在下方免费搜索地点",
                        color = Color(0xFF475569),
                        fontSize = 12.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The IME search action and the button both call runSearch, which ignores a blank
            // keyword.
            OutlinedTextField(
                value = keyword.value,
                onValueChange = { keyword.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("输入地名，如：对外经济贸易大学") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions =
                    KeyboardActions(
                        onSearch = { runSearch() },
                    ),
            )
            Spacer(Modifier.width(8.dp))
            // The button is disabled while a route or search is loading, which also blocks a
            // second search from starting before the first one ends.
            Button(
                onClick = { runSearch() },
                enabled = !loading.value && !saving.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
            ) {
                Text("搜索")
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Preset chips clear the results and calibration mode before applyPoint, so a preset
            // always becomes the target.
            FUZHOU_PRESET_SPOTS.forEach { spot ->
                Box(
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0xFFF3F4F6))
                        .clickable(enabled = !saving.value) {
                            searchResults.value = emptyList()
                            calibrateCurrentMode.value = false
                            applyPoint(spot.latitude, spot.longitude, spot.name, spot.address)
                        }
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                ) {
                    Text(spot.name, fontSize = 11.5.sp, color = Color(0xFF374151))
                }
            }
        }

        // The list can be at most 128 dp tall and scrolls inside that.
        if (searchResults.value.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 128.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFF8FAFC)),
            ) {
                items(searchResults.value) { tip ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Unlike the preset chips, this tap does not clear calibration
                                // mode, so while calibrating a chosen result becomes the current
                                // position.
                                searchResults.value = emptyList()
                                applyPoint(tip.latitude, tip.longitude, tip.name, tip.address)
                            }
                            .padding(horizontal = 10.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(tip.name, fontSize = 12.5.sp, color = Color(0xFF1B1F27), fontWeight = FontWeight.Medium)
                            if (tip.address.isNotBlank()) {
                                Text(tip.address, fontSize = 10.5.sp, color = Color(0xFF64748F))
                            }
                        }
                        Spacer(Modifier.width(6.dp))
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color(0xFF17A889))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        ) {
                            Text("选为目标", fontSize = 10.5.sp, fontWeight = FontWeight.Bold, color = Color(0xFFFFFFFF))
                        }
                    }
                }
            }
        }
        // The status row appears when there is a tip to show or when a route, search or save is
        // running, and the spinner shows only in the busy case.
        if (statusTip.value.isNotBlank() || loading.value || saving.value) {
            Spacer(Modifier.height(6.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (loading.value || saving.value) {
                    CircularProgressIndicator(
                        Modifier.size(13.dp),
                        strokeWidth = 2.dp,
                        color = Color(0xFF10B981),
                    )
                    Spacer(Modifier.width(6.dp))
                }
                Text(statusTip.value, fontSize = 11.5.sp, color = Color(0xFF6B7280), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Cancel closes without calling onConfirm and is disabled only while saving.
            TextButton(onClick = onClose, enabled = !saving.value) { Text("取消") }
            // Confirm remains enabled while a route or search is loading, so the target may be
            // saved before its route query finishes.
            Button(
                onClick = { saveAndClose() },
                enabled = !saving.value,
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
            ) {
                Text("确定")
            }
        }
    }
}
