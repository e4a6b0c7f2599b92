/*
 * Sealed set of launch actions, so a when over it covers article, search, contribution and
 * widget-dialog cases.
 */
package cn.net.ralbenor.app.model

sealed class AppLaunchCommand {
    /**
     * Only postId is required; every fallback field defaults to an empty string.
     */
    data class OpenArticle(
        val postId: Int,
        val title: String = "",
        val excerpt: String = "",
        val imageUrl: String = "",
        val categoryLabel: String = "",
        val linkUrl: String = ""
    ) : AppLaunchCommand()

    data object OpenSearch : AppLaunchCommand()

    data object OpenContribute : AppLaunchCommand()

    data object OpenAddWidgetsDialog : AppLaunchCommand()
}
