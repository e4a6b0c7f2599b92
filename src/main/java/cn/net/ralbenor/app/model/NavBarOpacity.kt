/*
 * Offers three fixed nav bar opacity presets, each pairing a label with an alpha from 0.5 to 1.0.
 */
package cn.net.ralbenor.app.model

enum class NavBarOpacity(val label: String, val alpha: Float) {
    SOLID("凝脂实色", 1.0f),
    LIGHT_TRANSLUCENT("轻纱微透", 0.75f),
    MIST_SEMI("薄雾半透", 0.5f)
}
