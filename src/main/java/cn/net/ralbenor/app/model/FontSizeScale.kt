/*
 * Preset text-size choices, each pairing a display label with a multiplier.
 */
package cn.net.ralbenor.app.model

enum class FontSizeScale(
    val label: String,
    val scale: Float,
) {
    SMALL("小号", 0.90f),
    NORMAL("标准", 1.00f),
    LARGE("大号", 1.16f),
    EXTRA_LARGE("特大", 1.32f),
}
