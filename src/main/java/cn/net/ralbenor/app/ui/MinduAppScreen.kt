/*
 * The app's single screen: a splash (solar-term day label, skip), then the main tabs from MainNavTab
 * with a bottom bar. Its state is what the helper files of this package take as MutableState
 * parameters (same names); the launch commands of MainActivity arrive through pendingLaunchCommand
 * and are handed back through onLaunchCommandConsumed.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.ralbenor.app.R
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.AppLaunchCommand
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.MinduPresetCategories
import cn.net.ralbenor.app.model.NavBarOpacity
import cn.net.ralbenor.app.model.SeasonalWellnessData
import cn.net.ralbenor.app.util.SolarTermCalculator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Locale
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.ui.window.Dialog
import cn.net.ralbenor.app.data.ThenLikeCountDescending
import cn.net.ralbenor.app.data.ViewCountDescending
import cn.net.ralbenor.app.model.AppUpdateInfo
import cn.net.ralbenor.app.model.FontSizeScale
import cn.net.ralbenor.app.model.MinduCategory
import cn.net.ralbenor.app.model.ReadingTheme
import cn.net.ralbenor.app.util.ShortcutPermissionHelper
import cn.net.ralbenor.app.widget.MinduArticleWidgetProvider
import cn.net.ralbenor.app.widget.MinduClockCalendarWidgetProvider
import cn.net.ralbenor.app.widget.MinduSeasonWidgetProvider
import cn.net.ralbenor.app.widget.sport.MinduSportWidgetReceiver

/**
 * Page size for every home feed request. A page shorter than this marks the end of the channel;
 * for example, 14 items keep canLoadMore true and 9 set it false.
 */
internal const val HOME_PAGE_SIZE = 14

/**
 * The screen reads pendingLaunchCommand only when launchCommandSeq changes (see the effect keyed
 * on it below). A caller has to bump the sequence to deliver a command, including the same command
 * a second time.
 */
@Composable
fun MinduAppScreen(
    pendingLaunchCommand: AppLaunchCommand?,
    launchCommandSeq: Int,
    onLaunchCommandConsumed: () -> Unit,
) {
    val labels = ComposableSingletonsMinduAppScreen
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Computed once for the screen's lifetime. Calendar months start at 0, so 1 is added before
    // the lookup. A null result means today has no solar term; a non-null text is drawn on the
    // splash and turns on isSolarTermDay for splashTimer.
    val todayTerm = remember {
        val cal = Calendar.getInstance(Locale.CHINA)
        SolarTermCalculator.getSolarTermOnDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    }
    val isSolarTermDay = todayTerm != null
    val showSplash = remember { mutableStateOf(true) }
    // splashTimer advances this step. Step 0 shows R.drawable.start, and any other value shows
    // R.drawable.solar_term_motto.
    val splashStep = remember { mutableIntStateOf(0) }
    val selectedTab = remember { mutableStateOf(MainNavTab.HOME) }
    // The saved enum name is matched against the entries. A missing or unknown name falls back to
    // SOLID; the same pattern restores font scale and reading theme below.
    val navBarOpacity = remember { mutableStateOf(NavBarOpacity.entries.firstOrNull { it.name == MinduRepository.loadNavBarOpacityName(context) } ?: NavBarOpacity.SOLID) }

    // Home feed state: cached articles first, replaced by the fetched ones.
    val realCachedHomeArticles = remember { mutableStateOf(MinduRepository.loadCachedHomeArticles(context)) }
    // Starts as the cached list, so the latest channel shows cached articles at once while the
    // first fetch runs.
    val homeArticles = remember { mutableStateOf(realCachedHomeArticles.value) }
    // loadHomeFeed sets this to true after channel 0 is fetched successfully and the result is
    // written to the cache.
    val hasFetchedRealHomeThisSession = remember { mutableStateOf(false) }
    val stickyArticles = remember { mutableStateOf<List<MinduArticle>>(emptyList()) }
    val randomArticlePool = remember { mutableStateOf<List<MinduArticle>>(emptyList()) }
    val randomFiveArticles = remember { mutableStateOf<List<MinduArticle>>(emptyList()) }
    val seasonalWellness = remember { mutableStateOf<SeasonalWellnessData?>(MinduRepository.loadInitialSeasonalWellness(context)) }
    // Channel 0 is the one that loadHomeFeed fills from and writes to the cache, and the only one
    // that shows the last-read bar.
    val selectedCategoryId = remember { mutableIntStateOf(0) }
    // One-based page number. loadMoreHome asks for currentPage + 1 and stores it only after that
    // page is accepted.
    val currentPage = remember { mutableIntStateOf(1) }
    val isLoadingHome = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val canLoadMore = remember { mutableStateOf(true) }
    val isRefreshingHome = remember { mutableStateOf(false) }
    val categoryArchiveSyncMap = remember { mutableStateOf<Map<Int, MinduRepository.CategoryWebArchiveSync>>(emptyMap()) }
    val categoryRandomThreeMap = remember { mutableStateOf<Map<Int, List<MinduArticle>>>(emptyMap()) }
    // Holds the banner text and the count of new articles. The effect keyed on it clears it after
    // 2.2 seconds.
    val refreshSuccessBanner = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val homeSearchQuery = remember { mutableStateOf("") }
    val isHomeSearching = remember { mutableStateOf(false) }
    val hasHomeSearched = remember { mutableStateOf(false) }
    val homeSearchResults = remember { mutableStateOf<List<MinduArticle>>(emptyList()) }
    // Read once. The home list places LastReadRefreshBar above the article with this id.
    val lastReadArticleId = remember { mutableIntStateOf(MinduRepository.loadLastReadArticleId(context)) }
    // Resolved once for the screen's lifetime. Stored ids that getCategoryById cannot resolve are
    // dropped by mapNotNull, so the channel row shows only known categories.
    val homeChannels = remember { MinduRepository.loadCustomHomeChannelIds(context).mapNotNull { MinduPresetCategories.getCategoryById(it) } }
    val homeListState = rememberLazyListState()
    val channelListState = rememberLazyListState()

    // Screens opened over the tabs (reader, contribute, add-widgets dialog).
    val openedArticle = remember { mutableStateOf<MinduArticle?>(null) }
    val showContribute = remember { mutableStateOf(false) }
    val showAddWidgetsDialog = remember { mutableStateOf(false) }
    // Bookmarks: the reader's bookmark button toggles them (saved at once).
    val bookmarks = remember { mutableStateOf(MinduRepository.loadBookmarks(context)) }

    // 发现（搜索）
    val searchQuery = remember { mutableStateOf("") }
    val isSearching = remember { mutableStateOf(false) }
    val hasSearched = remember { mutableStateOf(false) }
    val searchResults = remember { mutableStateOf<List<MinduArticle>>(emptyList()) }
    val searchRefreshBanner = remember { mutableStateOf<String?>(null) }
    val searchHistory = remember { mutableStateOf(MinduRepository.loadSearchHistory(context)) }
    val searchListState = rememberLazyListState()
    // 栏目与牛吃麦
    val allCategories = remember { mutableStateOf(MinduPresetCategories.allCategories) }
    val categoryRandomImages = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val isRefreshingCategories = remember { mutableStateOf(false) }
    val categoriesRefreshBanner = remember { mutableStateOf<String?>(null) }
    val openedCategory = remember { mutableStateOf<MinduCategory?>(null) }
    val categoryArticles = remember { mutableStateOf<List<MinduArticle>>(emptyList()) }
    val folkArticles = remember { mutableStateOf<List<MinduArticle>>(emptyList()) }
    val categoriesGridState = rememberLazyGridState()
    // 侬家：收藏、阅读历史、设置、版本更新
    val readingHistory = remember { mutableStateOf(MinduRepository.loadHistory(context)) }
    val isRefreshingBookmarks = remember { mutableStateOf(false) }
    val bookmarksRefreshBanner = remember { mutableStateOf<String?>(null) }
    val fontScale = remember { mutableStateOf(FontSizeScale.entries.firstOrNull { it.name == MinduRepository.loadFontScaleName(context) } ?: FontSizeScale.NORMAL) }
    val readingTheme = remember { mutableStateOf(ReadingTheme.entries.firstOrNull { it.name == MinduRepository.loadThemeName(context) } ?: ReadingTheme.MODERN_LIGHT) }
    val notificationsEnabled = remember { mutableStateOf(MinduRepository.isNotificationEnabled(context)) }
    val pendingOtaUpdate = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val bookmarksListState = rememberLazyListState()

    // A blank query does nothing. The field keeps the text as typed, while history and the search
    // use the trimmed text; history is replaced by the list that addSearchHistoryKeyword returns.
    val submitSearch: (String) -> Unit = { query ->
        val trimmed = query.trim()
        if (trimmed.isNotEmpty()) {
            searchQuery.value = query
            searchHistory.value = MinduRepository.addSearchHistoryKeyword(context, trimmed)
            scope.launch { runTrimmedSearch(trimmed, isSearching, hasSearched, context, searchResults) }
        }
    }

    // Always passes 0 as refreshSuccessCount. A refresh update through this path therefore shows
    // homeRefreshBannerText(0), which is "首页内容更新成功".
    val reloadHome: (Boolean) -> Unit = { isRefreshUpdate ->
        scope.launch {
            loadHomeFeed(scope, selectedCategoryId, isLoadingHome, currentPage, canLoadMore, context, categoryArchiveSyncMap, categoryRandomThreeMap,
                homeArticles, isLoadingMore, realCachedHomeArticles, hasFetchedRealHomeThisSession, refreshSuccessBanner, 0, isRefreshUpdate)
        }
    }
    // Ignored while a refresh is running. If home search results are shown, the search runs again
    // instead of the feed. Otherwise the ids shown before the refresh are recorded, and if
    // refreshHomeFeed set no banner, the count of new ids builds one. For example, ids {1,2,3}
    // before and {4,1,2,3} after give 1 and "已更新 1 篇新文章".
    val onRefreshHome: () -> Unit = {
        if (!isRefreshingHome.value) scope.launch {
            isRefreshingHome.value = true
            if (hasHomeSearched.value) {
                runHomeQuerySearch(isHomeSearching, homeSearchQuery, context, homeSearchResults, refreshSuccessBanner)
            } else {
                val before = homeArticles.value.mapTo(mutableSetOf()) { it.id }
                refreshHomeFeed(context, realCachedHomeArticles, homeArticles, hasFetchedRealHomeThisSession, scope, selectedCategoryId, isLoadingHome,
                    currentPage, canLoadMore, categoryArchiveSyncMap, categoryRandomThreeMap, isLoadingMore, refreshSuccessBanner)
                if (refreshSuccessBanner.value == null) {
                    val added = homeArticles.value.count { it.id !in before }
                    refreshSuccessBanner.value = homeRefreshBannerText(added) to added
                }
            }
            // Cleared after either branch returns, so a later pull can start a new refresh.
            isRefreshingHome.value = false
        }
    }
    // Runs only when no first-page load or next-page load is active and the channel has more
    // pages.
    val loadMoreHome: () -> Unit = {
        if (!isLoadingMore.value && !isLoadingHome.value && canLoadMore.value) scope.launch {
            isLoadingMore.value = true
            // The channel is captured before the request, so a page that arrives after the user
            // has switched channels is dropped instead of being appended to the wrong list.
            val catId = selectedCategoryId.intValue
            val nextPage = currentPage.intValue + 1
            MinduRepository.fetchArticles(catId, page = nextPage, perPage = HOME_PAGE_SIZE)
                .onSuccess { list ->
                    if (catId == selectedCategoryId.intValue) {
                        // Articles already shown are filtered out by id before appending. The lazy
                        // list keys rows by id, and a repeated key is rejected there.
                        val shownIds = homeArticles.value.mapTo(mutableSetOf()) { it.id }
                        homeArticles.value = homeArticles.value + MinduRepository.applyLocalLikes(context, list).filter { it.id !in shownIds }
                        currentPage.intValue = nextPage
                        canLoadMore.value = list.size >= HOME_PAGE_SIZE
                    }
                }
                // The site answers past its last page with an error.
                .onFailure { canLoadMore.value = false }
            // Reset after success, failure and a dropped stale page alike, so the guard above
            // cannot stay closed.
            isLoadingMore.value = false
        }
    }

    // Runs while the splash is up, because every effect here is declared before the splash's early
    // return.
    LaunchedEffect(Unit) { splashTimer(isSolarTermDay, showSplash, splashStep) }
    // The sticky, wellness and random loads run side by side as child coroutines. This coroutine
    // waits for the first home page, then polls every 90 seconds until the screen leaves
    // composition and the loop is cancelled with the effect.
    LaunchedEffect(Unit) {
        launch { loadStickyArticles(context, stickyArticles) }
        launch { loadSeasonalWellness(context, seasonalWellness) }
        launch { loadRandomArticles(context, randomArticlePool, randomFiveArticles) }
        loadHomeFeed(scope, selectedCategoryId, isLoadingHome, currentPage, canLoadMore, context, categoryArchiveSyncMap, categoryRandomThreeMap,
            homeArticles, isLoadingMore, realCachedHomeArticles, hasFetchedRealHomeThisSession, refreshSuccessBanner, 0, false)
        // 定时轮询最新文章
        while (true) {
            delay(90_000L)
            pollLatestHomeArticles(context, selectedCategoryId, homeArticles, realCachedHomeArticles, currentPage, scope, categoryArchiveSyncMap, categoryRandomThreeMap)
        }
    }
    // Keyed on the banner value, so a new banner that arrives within 2.2 seconds restarts the
    // delay instead of being cleared early.
    LaunchedEffect(refreshSuccessBanner.value) {
        if (refreshSuccessBanner.value != null) {
            delay(2_200L)
            refreshSuccessBanner.value = null
        }
    }
    // Emits the scroll position and the keys of visible rows. Only article rows have Int keys
    // (their ids); the fixed rows such as "sticky" and "search" use String keys and are dropped by
    // the cast.
    LaunchedEffect(homeListState) {
        snapshotFlow {
            Triple(homeListState.firstVisibleItemIndex, homeListState.firstVisibleItemScrollOffset,
                homeListState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? Int })
        }.collect(HomeVisibleItemsCollector(context, homeArticles))
    }
    LaunchedEffect(homeListState) {
        // True once the last visible row is within 3 of the end; for example, with 20 rows a last
        // visible index of 17 meets 17 >= 17. distinctUntilChanged plus filter fire only on a
        // change from false to true, so a bottom edge held steady loads one page, and nothing
        // loads while search results are shown.
        snapshotFlow { homeListState.layoutInfo.let { info -> info.totalItemsCount > 0 && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3 } }
            .distinctUntilChanged().filter { it }.collect { if (!hasHomeSearched.value) loadMoreHome() }
    }
    // The category images load in parallel while this coroutine waits for bookmarksSync.
    LaunchedEffect(Unit) {
        launch { categoryRandomImagesRefresh(context, allCategories, categoryRandomImages) }
        bookmarksSync(context, bookmarks)
    }
    // The list of banners is fixed, so each LaunchedEffect keeps the same place in composition
    // from frame to frame. Each one clears its own banner 2.2 seconds after it appears.
    listOf(searchRefreshBanner, categoriesRefreshBanner, bookmarksRefreshBanner).forEach { banner ->
        LaunchedEffect(banner.value) {
            if (banner.value != null) {
                delay(2_200L)
                banner.value = null
            }
        }
    }
    // Opening the bookmarks tab reloads history with local likes applied. The folk list is fetched
    // only while it is empty, so a failed fetch is tried again the next time the tab is selected.
    LaunchedEffect(selectedTab.value) {
        if (selectedTab.value == MainNavTab.BOOKMARKS) readingHistory.value = MinduRepository.applyLocalLikes(context, MinduRepository.loadHistory(context))
        // 牛吃麦：栏目 101 的文章
        if (selectedTab.value == MainNavTab.FOLK && folkArticles.value.isEmpty()) {
            MinduRepository.fetchArticles(101, 1, 20).onSuccess { folkArticles.value = MinduRepository.applyLocalLikes(context, it) }
        }
    }
    // Picking another category cancels the running effect and starts a new one. A null category
    // does nothing.
    LaunchedEffect(openedCategory.value) {
        val category = openedCategory.value ?: return@LaunchedEffect
        // The list is cleared first so the previous category's articles are not shown under the
        // new title.
        categoryArticles.value = emptyList()
        // A failed fetch becomes an empty list, and the ranking step below still runs on it.
        val list = MinduRepository.applyLocalLikes(context, MinduRepository.fetchArticles(category.id, 1, 20).getOrDefault(emptyList()))
        categoryArticles.value = list
        // 按网页归档的阅读数（其次点赞数）排行
        val sync = MinduRepository.fetchCategoryArchiveSync(category.id, context = context)
        // Archive counts take the place of API counts where the archive has the post id. The list
        // is then sorted by views, with likes breaking ties.
        categoryArticles.value = list.map { a -> a.copy(viewCount = sync.viewsByPostId[a.id] ?: a.viewCount, likeCount = sync.likesByPostId[a.id] ?: a.likeCount) }
            .sortedWith(ThenLikeCountDescending(ViewCountDescending()))
    }
    // A null command returns without calling onLaunchCommandConsumed. Every other branch
    // dispatches and then reports consumption at once, even while the article fetch below is still
    // running.
    LaunchedEffect(launchCommandSeq) {
        when (val cmd = pendingLaunchCommand) {
            is AppLaunchCommand.OpenArticle -> {
                // 先用启动命令携带的预览数据占位，再按 id 取全文和网页元数据
                val placeholder = MinduArticle(
                    id = cmd.postId, title = cmd.title, excerpt = cmd.excerpt, date = "", author = "", readingTime = "",
                    link = cmd.linkUrl, thumbnailUrl = cmd.imageUrl, categoryIds = emptyList(),
                    categoryNames = listOf(cmd.categoryLabel).filter { it.isNotBlank() }, rawHtmlContent = "", blocks = emptyList(),
                )
                // The placeholder opens the reader at once, using only the preview fields the
                // command carries.
                openedArticle.value = placeholder
                scope.launch {
                    // If the fetch fails, the placeholder is used as the base for
                    // fetchArticleWebMeta.
                    val full = MinduRepository.fetchSinglePostById(cmd.postId).getOrNull() ?: placeholder
                    val meta = MinduRepository.fetchArticleWebMeta(full)
                    // The result is applied only while the same post is still open, so a late
                    // response cannot replace an article the user opened afterwards.
                    if (openedArticle.value?.id == cmd.postId) openedArticle.value = MinduRepository.applyLocalLikesToSingle(context, meta)
                }
            }
            // Closes the reader first, because it is drawn over the tabs and would otherwise hide
            // the search tab.
            AppLaunchCommand.OpenSearch -> { openedArticle.value = null; selectedTab.value = MainNavTab.SEARCH }
            AppLaunchCommand.OpenContribute -> showContribute.value = true
            AppLaunchCommand.OpenAddWidgetsDialog -> showAddWidgetsDialog.value = true
            null -> return@LaunchedEffect
        }
        onLaunchCommandConsumed()
    }

    // While the splash is shown, the function returns before composing the tabs. The effects above
    // have already started, so data loads during the splash.
    if (showSplash.value) {
        Box(Modifier.fillMaxSize()) {
            Image(
                painter = painterResource(if (splashStep.intValue == 0) R.drawable.start else R.drawable.solar_term_motto),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The skip chip hides the splash at once, whatever step the timer has reached.
            Surface(
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp).clickable { showSplash.value = false },
                shape = RoundedCornerShape(50),
                color = Color(0x66000000),
                content = labels.skipSplashLabel,
            )
            // The solar-term badge and name appear only on a solar-term day, over either splash
            // image.
            if (todayTerm != null) {
                Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Surface(shape = RoundedCornerShape(50), color = Color(0xFF0698E4), content = labels.solarTermBadge)
                    Text(todayTerm, color = Color.White, fontSize = 28.sp, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
        return
    }

    val titleColor = Color(0xFF1F2937)
    val subTextColor = Color(0xFF6B7280)
    val cardBgColor = Color.White
    val openArticle: (MinduArticle) -> Unit = { openedArticle.value = it }

    Box(Modifier.fillMaxSize().background(Color(0xFFF4F6F8))) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the tab content all the height left above the navigation bar.
            Box(Modifier.weight(1f).fillMaxWidth().statusBarsPadding()) {
                when (selectedTab.value) {
                    // Pull-to-refresh responds only when the list cannot scroll further up, so a
                    // pull in the middle of the list only scrolls it.
                    MainNavTab.HOME -> MinduPullToRefreshBox(
                        isAtTop = !homeListState.canScrollBackward,
                        isRefreshing = isRefreshingHome.value,
                        onRefresh = onRefreshHome,
                        modifier = Modifier.fillMaxSize(),
                        bannerText = refreshSuccessBanner.value?.first,
                    ) {
                        LazyColumn(state = homeListState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                            item(key = "sticky") { StickySevenCarouselBanner(stickyArticles.value, openArticle) }
                            item(key = "wellness") {
                                seasonalWellness.value?.let { data -> SeasonalWellnessCard(data) { openArticle(data.linkedArticle) } }
                            }
                            item(key = "search") {
                                HomeSearchBanner(homeSearchQuery, hasHomeSearched) {
                                    val trimmed = homeSearchQuery.value.trim()
                                    if (trimmed.isNotEmpty()) scope.launch { runHomeTrimmedSearch(trimmed, isHomeSearching, hasHomeSearched, context, homeSearchResults) }
                                }
                            }
                            // While home search results are shown, return@LazyColumn stops adding
                            // rows, which hides random picks, channels and the feed. Leaving
                            // search brings them back.
                            if (hasHomeSearched.value) {
                                if (isHomeSearching.value) item(key = "searching") { LoadingRow() }
                                itemsIndexed(homeSearchResults.value, key = { _, a -> a.id }) { i, _ ->
                                    HomeTabArticleItem(homeSearchResults.value, i, cardBgColor, titleColor, subTextColor, openArticle)
                                }
                                return@LazyColumn
                            }
                            if (randomFiveArticles.value.isNotEmpty()) item(key = "random") {
                                RandomPicksBlock(randomFiveArticles.value, titleColor, openArticle) {
                                    scope.launch { loadRandomArticles(context, randomArticlePool, randomFiveArticles) }
                                }
                            }
                            item(key = "channels") {
                                LazyRow(state = channelListState, contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                                    // Tapping the selected channel does nothing. Another channel
                                    // scrolls its pill into view and reloads page 1, which first
                                    // replaces the list with the cache for channel 0 or with an
                                    // empty list for any other channel.
                                    itemsIndexed(homeChannels, key = { _, c -> c.id }) { i, _ ->
                                        HomeTabCategoryItem(homeChannels, i, selectedCategoryId.intValue, { category ->
                                            if (category.id != selectedCategoryId.intValue) {
                                                selectedCategoryId.intValue = category.id
                                                scope.launch { scrollToPill(i, channelListState) }
                                                reloadHome(false)
                                            }
                                        }, titleColor, subTextColor)
                                    }
                                }
                            }
                            // The spinner appears only when nothing is shown, so cached articles
                            // stay visible during a load.
                            if (isLoadingHome.value && homeArticles.value.isEmpty()) item(key = "loading") { LoadingRow() }
                            itemsIndexed(homeArticles.value, key = { _, a -> a.id }) { i, article ->
                                if (i > 0 && article.id == lastReadArticleId.intValue && selectedCategoryId.intValue == 0) {
                                    LastReadRefreshBar {
                                        scope.launch { scrollHomeToTop(homeListState) }
                                        onRefreshHome()
                                    }
                                }
                                HomeTabArticleItem(homeArticles.value, i, cardBgColor, titleColor, subTextColor, openArticle)
                            }
                            if (isLoadingMore.value) item(key = "more") { LoadingRow() }
                        }
                    }
                    // An opened category replaces the grid with its article list. Its back button
                    // clears openedCategory, and the grid returns.
                    MainNavTab.CATEGORIES -> {
                        val category = openedCategory.value
                        if (category != null) Column(Modifier.fillMaxSize()) {
                            TextButton(onClick = { openedCategory.value = null }, content = labels.backToListLabel)
                            Text(category.name, color = titleColor, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
                            ArticleList(categoryArticles.value, cardBgColor, titleColor, subTextColor, openArticle)
                        } else MinduPullToRefreshBox(
                            isAtTop = !categoriesGridState.canScrollBackward,
                            isRefreshing = isRefreshingCategories.value,
                            onRefresh = {
                                if (!isRefreshingCategories.value) scope.launch {
                                    refreshCategories(context, isRefreshingCategories, allCategories, categoryRandomImages, categoriesRefreshBanner)
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            bannerText = categoriesRefreshBanner.value,
                        ) {
                            // 配图取栏目随机图
                            val cats = allCategories.value.map { c -> categoryRandomImages.value[c.id]?.let { c.copy(bannerImageUrl = it) } ?: c }
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(2),
                                modifier = Modifier.fillMaxSize(),
                                state = categoriesGridState,
                                contentPadding = PaddingValues(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                items(cats.size, key = { cats[it].id }) { i ->
                                    CategoriesTabItemContent(cats, i, cardBgColor, Color(0xFFE5E7EB), titleColor, subTextColor, Color(0xFF0698E4)) { openedCategory.value = it }
                                }
                            }
                        }
                    }
                    MainNavTab.FOLK -> Column(Modifier.fillMaxSize()) {
                        Text(MainNavTab.FOLK.label, color = titleColor, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
                        if (folkArticles.value.isEmpty()) LoadingRow()
                        ArticleList(folkArticles.value, cardBgColor, titleColor, subTextColor, openArticle)
                    }
                    // The spinner shows only while a search that has already been made is running.
                    // A pull reruns the current query only after a first search and while none is
                    // in progress.
                    MainNavTab.SEARCH -> MinduPullToRefreshBox(
                        isAtTop = !searchListState.canScrollBackward,
                        isRefreshing = isSearching.value && hasSearched.value,
                        onRefresh = {
                            if (hasSearched.value && !isSearching.value) scope.launch {
                                runSearchWithBanner(isSearching, searchQuery, context, searchResults, searchRefreshBanner)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        bannerText = searchRefreshBanner.value,
                    ) {
                        LazyColumn(state = searchListState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                            item(key = "search") { HomeSearchBanner(searchQuery, hasSearched) { submitSearch(searchQuery.value) } }
                            if (hasSearched.value) {
                                if (isSearching.value) item(key = "searching") { LoadingRow() }
                                // SearchItemContent is built from the whole result list and is
                                // then called with the item scope and the row index.
                                items(searchResults.value.size, key = { searchResults.value[it].id }) { i ->
                                    SearchItemContent(searchResults.value, cardBgColor, titleColor, subTextColor, openArticle)(this, i)
                                }
                            } else {
                                if (searchHistory.value.isNotEmpty()) item(key = "historyTitle") { SectionTitle("搜索历史", titleColor) }
                                // The "kw:" prefix keeps keyword keys apart from the fixed keys,
                                // so a history entry such as "search" cannot collide with the
                                // search row.
                                items(searchHistory.value.size, key = { "kw:" + searchHistory.value[it] }) { i ->
                                    val keyword = searchHistory.value[i]
                                    Row(Modifier.fillMaxWidth().clickable { submitSearch(keyword) }.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Text(keyword, color = titleColor, fontSize = 15.sp, modifier = Modifier.weight(1f))
                                        // Removal saves through the repository and replaces the
                                        // list with the one it returns.
                                        IconButton(onClick = { searchHistory.value = MinduRepository.removeSearchHistoryKeyword(context, keyword) }, content = labels.clearIcon)
                                    }
                                }
                            }
                        }
                    }
                    MainNavTab.BOOKMARKS -> MinduPullToRefreshBox(
                        isAtTop = !bookmarksListState.canScrollBackward,
                        isRefreshing = isRefreshingBookmarks.value,
                        onRefresh = {
                            if (!isRefreshingBookmarks.value) scope.launch {
                                refreshBookmarksAndHistory(context, isRefreshingBookmarks, bookmarks, readingHistory, bookmarksRefreshBanner)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        bannerText = bookmarksRefreshBanner.value,
                    ) {
                        LazyColumn(state = bookmarksListState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                            item(key = "settings") {
                                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(MainNavTab.BOOKMARKS.label, color = titleColor, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                        // 版本角标：点按检查更新
                                        Surface(
                                            modifier = Modifier.clickable { scope.launch { appUpdateCheck(pendingOtaUpdate) } },
                                            shape = RoundedCornerShape(50),
                                            color = Color(0xFFE6F4FD),
                                            content = labels.versionBadge,
                                        )
                                    }
                                    // The chip index maps straight to FontSizeScale.entries, and
                                    // the enum name is saved. This is how the loaders above and
                                    // the reader read the choice back.
                                    SettingChoices("字号", FontSizeScale.entries.map { it.label }, fontScale.value.ordinal, titleColor) { i ->
                                        fontScale.value = FontSizeScale.entries[i]
                                        MinduRepository.saveFontScaleName(context, fontScale.value.name)
                                    }
                                    SettingChoices("阅读主题", ReadingTheme.entries.map { it.label }, readingTheme.value.ordinal, titleColor) { i ->
                                        readingTheme.value = ReadingTheme.entries[i]
                                        MinduRepository.saveThemeName(context, readingTheme.value.name)
                                    }
                                    SettingChoices("导航栏", NavBarOpacity.entries.map { it.label }, navBarOpacity.value.ordinal, titleColor) { i ->
                                        navBarOpacity.value = NavBarOpacity.entries[i]
                                        MinduRepository.saveNavBarOpacityName(context, navBarOpacity.value.name)
                                    }
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text("新文章通知", color = titleColor, fontSize = 15.sp, modifier = Modifier.weight(1f))
                                        Switch(checked = notificationsEnabled.value, onCheckedChange = {
                                            notificationsEnabled.value = it
                                            MinduRepository.setNotificationEnabled(context, it)
                                        })
                                    }
                                    Row {
                                        TextButton(onClick = { showContribute.value = true }) { labels.contributeLabel() }
                                        TextButton(onClick = {
                                            scope.launch {
                                                // If the page fetch fails, a fallback article from
                                                // the repository is opened instead, so the tap
                                                // always opens the reader.
                                                openedArticle.value = MinduRepository.fetchSinglePageAsArticle(2139, "关于福州十邑")
                                                    .getOrElse { MinduRepository.getAboutShiyiFallbackArticle() }
                                            }
                                        }) { labels.aboutLabel() }
                                    }
                                }
                            }
                            // The "b" and "h" prefixes let one article appear in both bookmarks
                            // and history without the two rows sharing a key.
                            if (bookmarks.value.isNotEmpty()) item(key = "bookmarksTitle") { SectionTitle("我的收藏", titleColor) }
                            items(bookmarks.value.size, key = { "b" + bookmarks.value[it].id }) { i ->
                                ItemContent(bookmarks.value, cardBgColor, titleColor, subTextColor, openArticle)(this, i)
                            }
                            if (readingHistory.value.isNotEmpty()) item(key = "historyTitle") { SectionTitle("阅读历史", titleColor) }
                            items(readingHistory.value.size, key = { "h" + readingHistory.value[it].id }) { i ->
                                ItemContent(readingHistory.value, cardBgColor, titleColor, subTextColor, openArticle)(this, i)
                            }
                        }
                    }
                }
            }
            // The background alpha comes from the saved NavBarOpacity choice, which changes at
            // once when the setting is changed.
            NavigationBar(containerColor = Color.White.copy(alpha = navBarOpacity.value.alpha)) {
                // A tap on Home while Home is already selected scrolls the feed to the top. Any
                // tap selects the tab.
                MainNavTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab.value == tab,
                        onClick = {
                            // 再次点按主页回到顶部
                            if (tab == MainNavTab.HOME && selectedTab.value == MainNavTab.HOME) scope.launch { scrollHomeToTop(homeListState) }
                            selectedTab.value = tab
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        }
        // The reader opens over the tabs.
        val overlayTitle = openedArticle.value?.title
        // Drawn after the tab column in the same Box, so the reader covers the tabs and the
        // navigation bar. Its back button also closes the contribute screen and the widget dialog.
        if (overlayTitle != null) {
            Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding().padding(16.dp)) {
                TextButton(onClick = { openedArticle.value = null; showContribute.value = false; showAddWidgetsDialog.value = false }, content = labels.backToListLabel)
                val reading = openedArticle.value
                // key(reading.id) gives each article its own state, so opening a related article
                // starts the detail screen fresh instead of reusing the last one's scroll and
                // state.
                if (reading != null) androidx.compose.runtime.key(reading.id) {
                    // Font scale and theme are read again from the repository on each composition,
                    // with the same fallbacks as the settings state.
                    ArticleDetailScreen(
                        reading,
                        cn.net.ralbenor.app.model.FontSizeScale.entries.firstOrNull { it.name == MinduRepository.loadFontScaleName(context) } ?: cn.net.ralbenor.app.model.FontSizeScale.NORMAL,
                        cn.net.ralbenor.app.model.ReadingTheme.entries.firstOrNull { it.name == MinduRepository.loadThemeName(context) } ?: cn.net.ralbenor.app.model.ReadingTheme.MODERN_LIGHT,
                        isBookmarked = bookmarks.value.any { it.id == reading.id },
                        onToggleBookmark = {
                            bookmarks.value = if (bookmarks.value.any { it.id == reading.id }) bookmarks.value.filter { it.id != reading.id } else listOf(reading) + bookmarks.value
                            MinduRepository.saveBookmarks(context, bookmarks.value)
                        },
                        onBack = { openedArticle.value = null },
                        onOpenRelatedArticle = openArticle,
                        onOpenReadingSettings = { openedArticle.value = null; selectedTab.value = MainNavTab.BOOKMARKS },
                    )
                } else Text(overlayTitle, color = titleColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Drawn after the reader, so the contribute screen covers it when both are open.
        if (showContribute.value) ContributeScreen(onBack = { showContribute.value = false })
        if (showAddWidgetsDialog.value) AddWidgetsDialog { showAddWidgetsDialog.value = false }
        pendingOtaUpdate.value?.let { info -> OtaUpdateDialog(info) { pendingOtaUpdate.value = null } }
    }
}

/**
 * For example, 3 gives "已更新 3 篇新文章". Zero or fewer gives the plain success text.
 */
private fun homeRefreshBannerText(added: Int): String = if (added > 0) "已更新 $added 篇新文章" else "首页内容更新成功"

@Composable
private fun LoadingRow() {
    // A centred spinner used for first loads, searches, the folk tab and loading more.
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.padding(4.dp)) }
}

/** 首页搜索横幅：输入框、清除与「搜索」按钮；已搜索时可「返回列表」。 */
@Composable
private fun HomeSearchBanner(homeSearchQuery: MutableState<String>, hasHomeSearched: MutableState<Boolean>, onSearch: () -> Unit) {
    // The keyboard's search action and the search button both call onSearch. The clear icon only
    // empties the text, and going back to the list only turns off hasHomeSearched, so the old
    // results stay until the next search.
    val labels = ComposableSingletonsMinduAppScreen
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)) {
        Surface(shape = RoundedCornerShape(22.dp), color = Color.White) {
            Row(Modifier.padding(start = 12.dp, end = 4.dp).height(44.dp), verticalAlignment = Alignment.CenterVertically) {
                labels.searchIcon()
                BasicTextField(
                    value = homeSearchQuery.value,
                    onValueChange = { homeSearchQuery.value = it },
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 15.sp, color = Color(0xFF1F2937)),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                )
                if (homeSearchQuery.value.isNotEmpty()) IconButton(onClick = { homeSearchQuery.value = "" }, content = labels.clearIcon)
                Surface(modifier = Modifier.clickable(onClick = onSearch), shape = RoundedCornerShape(18.dp), color = Color(0xFF0698E4), content = labels.searchButtonLabel)
            }
        }
        if (hasHomeSearched.value) TextButton(onClick = { hasHomeSearched.value = false }, content = labels.backToListLabel)
    }
}

/** 浮光掠影：随机五篇，可刷新。 */
@Composable
private fun RandomPicksBlock(articles: List<MinduArticle>, titleColor: Color, onArticleClick: (MinduArticle) -> Unit, onRefresh: () -> Unit) {
    // The titles are plain one-line rows, and the refresh label calls onRefresh, which draws a new
    // five from loadRandomArticles.
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("浮光掠影", color = titleColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Box(Modifier.clickable(onClick = onRefresh)) { ComposableSingletonsMinduAppScreen.randomPicksRefreshLabel() }
        }
        articles.forEach { a ->
            Text("· ${a.title}", color = titleColor, fontSize = 14.sp, maxLines = 1, modifier = Modifier.fillMaxWidth().clickable { onArticleClick(a) }.padding(vertical = 5.dp))
        }
        Spacer(Modifier.height(4.dp))
    }
}

/** 首页（或所选栏目）第一页：取回后替换列表，最新频道同时写入缓存；刷新时给出横幅。 */
internal suspend fun loadHomeFeed(
    scope: CoroutineScope,
    selectedCategoryId: MutableIntState,
    isLoadingHome: MutableState<Boolean>,
    currentPage: MutableIntState,
    canLoadMore: MutableState<Boolean>,
    context: Context,
    categoryArchiveSyncMap: MutableState<Map<Int, MinduRepository.CategoryWebArchiveSync>>,
    categoryRandomThreeMap: MutableState<Map<Int, List<MinduArticle>>>,
    homeArticles: MutableState<List<MinduArticle>>,
    isLoadingMore: MutableState<Boolean>,
    realCachedHomeArticles: MutableState<List<MinduArticle>>,
    hasFetchedRealHomeThisSession: MutableState<Boolean>,
    refreshSuccessBanner: MutableState<Pair<String, Int>?>,
    refreshSuccessCount: Int,
    isRefreshUpdate: Boolean,
) {
    // The channel is captured at the start. A response for a channel the user has since left is
    // dropped by the check in onSuccess.
    val catId = selectedCategoryId.intValue
    isLoadingHome.value = true
    isLoadingMore.value = false
    // A channel switch shows that channel's list only; the latest channel starts from the cache.
    if (!isRefreshUpdate) homeArticles.value = if (catId == 0) realCachedHomeArticles.value else emptyList()
    // On failure the list stays as set above (the cache or empty), and page and canLoadMore keep
    // their old values.
    MinduRepository.fetchArticles(catId, page = 1, perPage = HOME_PAGE_SIZE)
        .onSuccess { list ->
            if (catId != selectedCategoryId.intValue) return@onSuccess
            val articles = MinduRepository.applyLocalLikes(context, list)
            homeArticles.value = articles
            currentPage.intValue = 1
            // A full page of 14 allows load more; a shorter first page ends the channel.
            canLoadMore.value = list.size >= HOME_PAGE_SIZE
            // Only channel 0 updates the cache and the session flag. Other channels start a
            // background archive sync to fill in their counts.
            if (catId == 0) {
                realCachedHomeArticles.value = articles
                hasFetchedRealHomeThisSession.value = true
                MinduRepository.saveCachedHomeArticles(context, articles)
            } else {
                syncCategoryWebArchiveAsync(context, scope, categoryArchiveSyncMap, categoryRandomThreeMap, selectedCategoryId, homeArticles, catId)
            }
            // The banner is set only for a refresh update, using the count that was passed in.
            if (isRefreshUpdate) refreshSuccessBanner.value = homeRefreshBannerText(refreshSuccessCount) to refreshSuccessCount
        }
    // Reset on both success and failure, so the spinner and the load-more guard do not stay
    // blocked.
    isLoadingHome.value = false
}

/** 后台取栏目归档（阅读/点赞数、热读），写入映射并回填当前列表的计数。 */
internal fun syncCategoryWebArchiveAsync(
    ctx: Context,
    scope: CoroutineScope,
    categoryArchiveSyncMap: MutableState<Map<Int, MinduRepository.CategoryWebArchiveSync>>,
    categoryRandomThreeMap: MutableState<Map<Int, List<MinduArticle>>>,
    selectedCategoryId: MutableIntState,
    homeArticles: MutableState<List<MinduArticle>>,
    fetchCategoryId: Int,
) {
    // Runs without blocking loadHomeFeed. A second sync for the same category replaces its entries
    // in both maps.
    scope.launch {
        val sync = MinduRepository.fetchCategoryArchiveSync(fetchCategoryId, context = ctx)
        categoryArchiveSyncMap.value = categoryArchiveSyncMap.value + (fetchCategoryId to sync)
        // Three articles drawn at random from the category's top viewed list; fewer if the list is
        // shorter.
        categoryRandomThreeMap.value = categoryRandomThreeMap.value + (fetchCategoryId to sync.topViewedArticles.shuffled().take(3))
        // Counts are filled in only if the user is still in that category, so another channel's
        // list is left untouched.
        if (selectedCategoryId.intValue == fetchCategoryId) {
            homeArticles.value = homeArticles.value.map { a ->
                a.copy(viewCount = sync.viewsByPostId[a.id] ?: a.viewCount, likeCount = sync.likesByPostId[a.id] ?: a.likeCount)
            }
        }
    }
}

/** 后台取栏目网页点赞数并回填当前列表。 */
internal fun syncCategoryWebLikesAsync(
    scope: CoroutineScope,
    selectedCategoryId: MutableIntState,
    homeArticles: MutableState<List<MinduArticle>>,
    fetchCategoryId: Int,
) {
    scope.launch {
        // Likes missing from the map keep their current count. Nothing is applied if the selected
        // category changed meanwhile.
        val likes = MinduRepository.fetchCategoryLikesFromWeb(fetchCategoryId)
        if (selectedCategoryId.intValue == fetchCategoryId) {
            homeArticles.value = homeArticles.value.map { a -> a.copy(likeCount = likes[a.id] ?: a.likeCount) }
        }
    }
}

@Composable
private fun SectionTitle(title: String, titleColor: Color) {
    Text(title, color = titleColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

/** 文章列表（栏目、牛吃麦）。 */
@Composable
private fun ArticleList(articles: List<MinduArticle>, cardBgColor: Color, titleColor: Color, subTextColor: Color, onArticleClick: (MinduArticle) -> Unit) {
    // Rows are keyed by article id and share the home article item, so clicks open the reader in
    // the same way.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        items(articles.size, key = { articles[it].id }) { i -> HomeTabArticleItem(articles, i, cardBgColor, titleColor, subTextColor, onArticleClick) }
    }
}

/** 侬家设置的一行选项（字号、阅读主题、导航栏透明度）。 */
@Composable
private fun SettingChoices(title: String, options: List<String>, selected: Int, titleColor: Color, onSelect: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(title, color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selected index decides both colours and selection semantics. onSelect receives
            // the index, and the caller maps it into its enum entries.
            options.forEachIndexed { i, label ->
                Surface(
                    modifier = Modifier.selectable(selected = i == selected, onClick = { onSelect(i) }),
                    shape = RoundedCornerShape(50),
                    color = if (i == selected) Color(0xFF0698E4) else Color(0xFFEFF3F6),
                ) {
                    Text(label, color = if (i == selected) Color.White else titleColor, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp))
                }
            }
        }
    }
}

/** 添加桌面小组件：四个小组件预览翻页，「添加到桌面」请求固定所选小组件；首次先确认快捷方式权限。 */
@Composable
private fun AddWidgetsDialog(onDismiss: () -> Unit) {
    val labels = ComposableSingletonsMinduAppScreen
    val context = LocalContext.current
    // Four pages, in the order of the provider mapping in requestPin.
    val pagerState = rememberPagerState { 4 }
    val showConsent = remember { mutableStateOf(false) }
    // Computed once when the dialog opens. The badge shows if any widget is placed or a pin has
    // ever succeeded.
    val placed = remember { ShortcutPermissionHelper.hasAnyPlacedWidgets(context) || MinduRepository.getLastWidgetPinSuccessAt(context) > 0L }
    // The page index is the request code, so each page has its own broadcast. FLAG_MUTABLE lets
    // the system add the new widget's details to the callback intent when the pin succeeds.
    val requestPin = {
        val provider = when (pagerState.currentPage) {
            // Pages 0, 1 and 2 map to their widget providers; page 3 and any later page fall to
            // the sport receiver, which has its own pinned action.
            0 -> MinduArticleWidgetProvider::class.java
            1 -> MinduSeasonWidgetProvider::class.java
            2 -> MinduClockCalendarWidgetProvider::class.java
            else -> MinduSportWidgetReceiver::class.java
        }
        val action = if (provider == MinduSportWidgetReceiver::class.java) MinduSportWidgetReceiver.ACTION_WIDGET_PINNED else MinduArticleWidgetProvider.ACTION_WIDGET_PINNED
        val callback = PendingIntent.getBroadcast(context, pagerState.currentPage, Intent(context, provider).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        AppWidgetManager.getInstance(context).requestPinAppWidget(ComponentName(context, provider), null, callback)
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = Color.White) {
            Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (placed) Surface(shape = RoundedCornerShape(50), color = Color(0xFFDCFCE7), content = labels.widgetAddedBadge)
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().height(300.dp), pageContent = labels.widgetPreviewPage)
                // When a consent prompt is due, the dialog is shown first; otherwise the pin is
                // requested at once.
                Button(
                    onClick = { if (ShortcutPermissionHelper.shouldShowInstallConsentDialog(context)) showConsent.value = true else requestPin() },
                    modifier = Modifier.padding(top = 12.dp),
                    content = labels.addToHomeScreenLabel,
                )
            }
        }
    }
    // Confirming marks consent as handled. If the permission state is NEEDS_GRANT the settings
    // page opens; otherwise the pin is requested at once.
    if (showConsent.value) AlertDialog(
        onDismissRequest = { showConsent.value = false },
        title = labels.installPermissionTitle,
        text = { Text("部分手机需在系统设置中允许「桌面快捷方式」，才能把小组件添加到桌面。") },
        confirmButton = {
            Button(onClick = {
                showConsent.value = false
                ShortcutPermissionHelper.markInstallConsentHandled(context)
                if (ShortcutPermissionHelper.checkShortcutPermissionState(context) == ShortcutPermissionHelper.ShortcutPermState.NEEDS_GRANT) {
                    ShortcutPermissionHelper.openShortcutPermissionSettings(context)
                } else requestPin()
            }, content = labels.confirmAndGrantLabel)
        },
    )
}
