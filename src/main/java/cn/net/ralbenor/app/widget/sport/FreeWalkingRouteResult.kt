/*
 * Pairs a walking route's length in meters with its path as GCJ points.
 */
package cn.net.ralbenor.app.widget.sport

data class FreeWalkingRouteResult(
    val distanceMeters: Float,
    val polylineGcj: List<Wgs84ToGcj02Util.GcjPoint>,
)
