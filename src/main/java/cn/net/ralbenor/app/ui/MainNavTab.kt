/*
 * Fixes the main navigation tabs, each pairing a Chinese label with a Material icon; declaration
 * order sets each tab's ordinal.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

enum class MainNavTab(val label: String, val icon: ImageVector) {
    HOME("主页", Icons.Default.Home),
    CATEGORIES("栏目", Icons.Default.List),
    FOLK("牛吃麦", Icons.Default.Star),
    SEARCH("发现", Icons.Default.Search),
    BOOKMARKS("侬家", Icons.Default.Person)
}
