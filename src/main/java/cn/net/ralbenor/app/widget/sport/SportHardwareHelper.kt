/*
 * Permission checks for a workout, the best available location fix, a one-shot barometer
 * altitude reading, and the latest hardware step-counter value seen in this process.
 */
package cn.net.ralbenor.app.widget.sport

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object SportHardwareHelper {
    /** Last step-counter value the service saw; -1 until one arrives. */
    @Volatile
    var latestObservedHwSteps: Int = -1
        private set

    fun setLatestObservedHwSteps(steps: Int) {
        latestObservedHwSteps = steps
    }

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** The permission exists from Q on; below it the step counter needs none. */
    fun hasActivityRecognitionPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(context, Manifest.permission.ACTIVITY_RECOGNITION)

    fun hasForegroundLocationPermission(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION) || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun hasAllWorkoutPermissions(context: Context): Boolean =
        hasActivityRecognitionPermission(context) && hasForegroundLocationPermission(context)

    /**
     * [preferFresh] (a user tap) asks GPS, else network, for a current fix (4 s at most); otherwise,
     * or when none comes, the newest last-known fix of the enabled providers is returned.
     */
    @SuppressLint("MissingPermission")
    suspend fun readBestLocation(context: Context, preferFresh: Boolean): Location? {
        if (!hasForegroundLocationPermission(context)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val providers = runCatching { lm.getProviders(true) }.getOrDefault(emptyList())
        if (preferFresh && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstOrNull { it in providers }
            val fresh = provider?.let {
                withTimeoutOrNull(4_000L) {
                    suspendCancellableCoroutine<Location?> { cont ->
                        val signal = CancellationSignal()
                        cont.invokeOnCancellation { signal.cancel() }
                        lm.getCurrentLocation(it, signal, ContextCompat.getMainExecutor(context)) { loc ->
                            if (cont.isActive) cont.resume(loc)
                        }
                    }
                }
            }
            if (fresh != null) return fresh
        }
        return providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
    }

    /**
     * One barometer reading (2 s at most) turned into metres against [seaLevelHpa]; null without a
     * barometer, without a reading, or when it is more than 220 m off the known [elevationM].
     */
    suspend fun readCurrentAltitudeMeters(context: Context, seaLevelHpa: Float, elevationM: Int?): Int? {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return null
        val sensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE) ?: return null
        val hpa = withTimeoutOrNull(2_000L) {
            suspendCancellableCoroutine<Float> { cont ->
                val listener = object : SensorEventListener {
                    override fun onSensorChanged(event: SensorEvent?) {
                        val p = event?.values?.firstOrNull() ?: return
                        if (p !in 300f..1150f) return
                        sm.unregisterListener(this)
                        if (cont.isActive) cont.resume(p)
                    }

                    override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
                }
                cont.invokeOnCancellation { sm.unregisterListener(listener) }
                sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
            }
        } ?: return null
        val alt = SensorManager.getAltitude(seaLevelHpa, hpa)
        if (alt.isNaN() || alt.isInfinite()) return null
        val altInt = alt.roundToInt().coerceIn(-200, 9000)
        return if (elevationM != null && abs(altInt - elevationM) > 220) null else altInt
    }
}
