/*
 * WGS-84 ⇄ GCJ-02 conversion (the published offset formula on the Krasovsky ellipsoid; points
 * outside China are left unchanged) and Web Mercator world-pixel helpers for the tile maps.
 */
package cn.net.ralbenor.app.widget.sport

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object Wgs84ToGcj02Util {
    data class GcjPoint(val lat: Double, val lng: Double)

    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323
    private const val MAX_MERCATOR_LAT = 85.05112878

    fun isOutOfChina(lat: Double, lng: Double): Boolean =
        lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

    fun wgs84ToGcj02(lat: Double, lng: Double): GcjPoint {
        if (isOutOfChina(lat, lng)) return GcjPoint(lat, lng)
        val (dLat, dLng) = offset(lat, lng)
        return GcjPoint(lat + dLat, lng + dLng)
    }

    /** Inverse by subtracting the offset computed at the GCJ point (error well under 2 m). */
    fun gcj02ToWgs84(lat: Double, lng: Double): GcjPoint {
        if (isOutOfChina(lat, lng)) return GcjPoint(lat, lng)
        val (dLat, dLng) = offset(lat, lng)
        return GcjPoint(lat - dLat, lng - dLng)
    }

    private fun offset(lat: Double, lng: Double): Pair<Double, Double> {
        var dLat = transformLat(lng - 105.0, lat - 35.0)
        var dLng = transformLng(lng - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - EE * magic * magic
        val sqrtMagic = sqrt(magic)
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        dLng = (dLng * 180.0) / (A / sqrtMagic * cos(radLat) * PI)
        return dLat to dLng
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }

    /** World size in pixels at [zoom] for tiles of [tilePx] pixels. */
    private fun worldPx(zoom: Int, tilePx: Double) = tilePx * (1 shl zoom)

    fun lonToWorldPx(lng: Double, zoom: Int, tilePx: Double): Double = (lng + 180.0) / 360.0 * worldPx(zoom, tilePx)

    fun latToWorldPx(lat: Double, zoom: Int, tilePx: Double): Double {
        val rad = lat.coerceIn(-MAX_MERCATOR_LAT, MAX_MERCATOR_LAT) * PI / 180.0
        return (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / PI) / 2.0 * worldPx(zoom, tilePx)
    }

    fun worldPxToLon(x: Double, zoom: Int, tilePx: Double): Double = x / worldPx(zoom, tilePx) * 360.0 - 180.0

    fun worldPxToLat(y: Double, zoom: Int, tilePx: Double): Double {
        val n = PI * (1.0 - 2.0 * y / worldPx(zoom, tilePx))
        return atan(0.5 * (exp(n) - exp(-n))) * 180.0 / PI
    }
}
