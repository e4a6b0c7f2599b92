/*
 * Holds one point-of-interest suggestion with its id, name, district, address and gcj-prefixed
 * coordinates.
 */
package cn.net.ralbenor.app.widget.sport

data class AmapPoiTip(
  val id: String,
  val name: String,
  val district: String,
  val address: String,
  val gcjLat: Double,
  val gcjLng: Double,
)
