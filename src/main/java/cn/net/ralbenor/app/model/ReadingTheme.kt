/*
 * Lists three reading color themes, each pairing a display label with a description.
 */
package cn.net.ralbenor.app.model

/**
 * 阅读场域专属专业主题色系
 */
enum class ReadingTheme(val label: String, val desc: String) {
    MODERN_LIGHT("闽江清韵", "清爽白底阅读"),
    WARM_SEPIA("古厝宣纸", "温润护眼古风"),
    NIGHT_DARK("闽都夜色", "深色护眼模式")
}
