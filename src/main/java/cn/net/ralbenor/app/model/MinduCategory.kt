/*
 * Holds one category; parent and count default to 0, and subtitle, banner and phrase to empty.
 */
package cn.net.ralbenor.app.model

data class MinduCategory(
    val id: Int,
    val name: String,
    val description: String,
    val count: Int = 0,
    val parent: Int = 0,
    val badgeColor: Long = 0xFF0698E4,
    val subtitle: String = "",
    val bannerImageUrl: String = "",      // Big display image URL
    val eightCharPhrase: String = ""
)
