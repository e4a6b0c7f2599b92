/*
 * Three plain constants naming where map focus can sit: current, target or overview.
 */
package cn.net.ralbenor.app.widget.sport

enum class MapFocusTab {
    CURRENT,
    TARGET,
    OVERVIEW,
}
