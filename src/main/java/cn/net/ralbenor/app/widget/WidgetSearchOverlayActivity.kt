/*
 * Shows a full-screen search overlay for the desktop widget, with a keyword bar at the top and,
 * below it, either a result list or a reader panel for one article. The composable keeps its UI
 * state in remembered values and passes setter lambdas, the scope and a shared article-id holder
 * to executeDesktopSearch, which trims the query and runs the search in a coroutine. Each
 * keystroke and each search writes the keyword through MinduRepository and
 * MinduArticleWidgetProvider, so the widget's search bar follows the overlay. Reading mode takes
 * over the panel until it is cleared by Back, the back link or the clear button.
 */
package cn.net.ralbenor.app.widget

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.ui.NetworkAutoHeightImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 桌面小组件搜索浮层的宿主：小组件搜索栏打开它（extra_auto_exec_search），浮层关闭即结束。 */
class WidgetSearchOverlayActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            WidgetDesktopSearchOverlay(intent.getBooleanExtra("extra_auto_exec_search", false)) { finish() }
        }
    }
}

/**
 * 桌面小组件搜索浮层。
 */
@Composable
private fun WidgetDesktopSearchOverlay(autoExecuteOnLaunch: Boolean, onDismiss: () -> Unit) {
    // Every search entry point receives this scope. Coroutines launched in it are cancelled once
    // the overlay leaves composition, so a search that is still running stops writing state after
    // dismissal.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // The stored keyword is read once, on first composition. Later edits do not reset it. Both the
    // auto-search decision and the initial field value depend on it.
    val initialKeyword = remember { MinduRepository.loadWidgetSearchKeyword(context) }
    // The selection is placed at the end of the restored text, so the cursor sits after the last
    // character. For a keyword of length 4, TextRange(4) puts the caret at index 4.
    var textFieldValue by remember {
        mutableStateOf(
            TextFieldValue(
                initialKeyword,
                selection = TextRange(initialKeyword.length)
            )
        )
    }
    // isSearching controls the spinner in the button and the list's hidden state. hasSearched
    // keeps the result box open after a search that found nothing, because an empty list alone
    // would hide it.
    var isSearching by remember { mutableStateOf(false) }
    var hasSearched by remember { mutableStateOf(false) }
    // Cached results are loaded only when a keyword was restored. With a blank keyword the list
    // starts empty, and the result box stays hidden until a search runs.
    var searchResults by remember {
        mutableStateOf<List<MinduArticle>>(
            if (initialKeyword.isNotBlank()) MinduRepository.loadCachedWidgetSearchResults(context)
            else emptyList()
        )
    }
    // One state holder is shared by executeDesktopSearch and every SearchResultItem, so a change
    // made by either is seen by the other. It starts from the id of the article returned by
    // loadOrPickWidgetArticle.
    val activeWidgetArticleId = remember { mutableIntStateOf(MinduRepository.loadOrPickWidgetArticle(context).id) }

    // 浮层内正在阅读的文章；为空时显示搜索结果。
    var readingArticle by remember { mutableStateOf<MinduArticle?>(null) }
    // SearchResultItem sets this flag through onLoadingFullArticle. The reader panel uses it to
    // decide whether to show a placeholder when the article has no blocks yet.
    var isLoadingFullArticle by remember { mutableStateOf(false) }

    // 返回按钮优先退出阅读态，再次点击才真正关闭浮层。
    BackHandler {
        // Example: with an article open, the first Back press returns to the results, and a second
        // press calls onDismiss.
        if (readingArticle != null) readingArticle = null
        else onDismiss()
    }

    // Because the key is Unit, the effect runs once per entry into composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        // 短暂延迟后，自动执行搜索或聚焦输入框并弹出键盘。
        delay(80)
        // Auto-search runs only when the caller asks for it and the restored keyword is not blank.
        // It uses initialKeyword rather than the field's current text, because both are the same
        // at launch.
        if (autoExecuteOnLaunch && initialKeyword.isNotBlank()) {
            executeDesktopSearch(
                context = context,
                keyboardController = keyboardController,
                focusManager = focusManager,
                scope = scope,
                isSearching = { isSearching = it },
                hasSearched = { hasSearched = it },
                searchResults = { searchResults = it },
                activeWidgetArticleId = activeWidgetArticleId,
                rawQuery = initialKeyword
            )
        } else {
            // requestFocus throws if the FocusRequester is not yet attached to a node. runCatching
            // swallows that case, and the keyboard is still asked to show.
            runCatching { focusRequester.requestFocus() }
            keyboardController?.show()
        }
    }

    // The dim background and the dismiss click come before the inset and padding modifiers. As a
    // result the scrim covers the whole screen, including the system bars, and a tap anywhere
    // outside the panel closes the overlay. imePadding keeps the panel above the soft keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.18f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { onDismiss() }
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 14.dp, vertical = 20.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // The panel is capped at 520 dp wide. Its empty, indication-free clickable consumes taps
        // on the panel, so they never reach the scrim's dismiss handler.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 520.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { }
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .shadow(8.dp, RoundedCornerShape(24.dp)),
                shape = RoundedCornerShape(24.dp),
                color = Color(0xFFFBF8F1),
                border = BorderStroke(1.dp, Color(0xFFDED8CA))
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 16.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted box stacks the hint text under the text field, so the hint
                    // shows through only while the field is empty.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        if (textFieldValue.text.isEmpty()) {
                            Text(
                                text = "请输入关键词（直接回车或点搜索）",
                                color = Color(0xFF78746C),
                                fontSize = 13.5.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false
                            )
                        }
                        // onValueChange keeps the untrimmed text in the field. It saves the
                        // trimmed text and pushes it to the widget on every keystroke, even when
                        // no search is run. The Search IME action searches with whatever text the
                        // field holds when it fires.
                        BasicTextField(
                            value = textFieldValue,
                            onValueChange = { newValue ->
                                textFieldValue = newValue
                                val trimmed = newValue.text.trim()
                                MinduRepository.saveWidgetSearchKeyword(context, trimmed)
                                // 同步关键词到桌面小组件的搜索栏。
                                MinduArticleWidgetProvider.updateSearchBarKeywordOnly(context, trimmed)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(focusRequester),
                            singleLine = true,
                            textStyle = TextStyle(
                                color = Color(0xFF181A1C),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            ),
                            cursorBrush = SolidColor(Color(0xFF0698E4)),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = {
                                executeDesktopSearch(
                                    context = context,
                                    keyboardController = keyboardController,
                                    focusManager = focusManager,
                                    scope = scope,
                                    isSearching = { isSearching = it },
                                    hasSearched = { hasSearched = it },
                                    searchResults = { searchResults = it },
                                    activeWidgetArticleId = activeWidgetArticleId,
                                    rawQuery = textFieldValue.text
                                )
                            })
                        )
                    }
                    // The clear button exists only while there is text, so clearing an empty field
                    // is not possible from here.
                    if (textFieldValue.text.isNotEmpty()) {
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .clickable {
                                    // Clearing resets the local state and also clears the
                                    // repository's widget search. It then blanks the widget bar,
                                    // refreshes every widget with true, and returns focus and the
                                    // keyboard to the field for a new query.
                                    textFieldValue = TextFieldValue("")
                                    searchResults = emptyList()
                                    hasSearched = false
                                    // 清空关键词时一并退出阅读态。
                                    readingArticle = null
                                    MinduRepository.clearWidgetSearch(context)
                                    MinduArticleWidgetProvider.updateSearchBarKeywordOnly(context, "")
                                    MinduArticleWidgetProvider.refreshAllWidgets(context, true)
                                    runCatching { focusRequester.requestFocus() }
                                    keyboardController?.show()
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "清空关键词",
                                modifier = Modifier.size(16.dp),
                                tint = Color(0xFF8A8479)
                            )
                        }
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                    // The click handler is placed before the horizontal padding, so the padded
                    // area around the label also triggers the search. The label becomes a spinner
                    // while isSearching is true.
                    Box(
                        modifier = Modifier
                            .height(34.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color(0xFF0698E4))
                            .clickable {
                                executeDesktopSearch(
                                    context = context,
                                    keyboardController = keyboardController,
                                    focusManager = focusManager,
                                    scope = scope,
                                    isSearching = { isSearching = it },
                                    hasSearched = { hasSearched = it },
                                    searchResults = { searchResults = it },
                                    activeWidgetArticleId = activeWidgetArticleId,
                                    rawQuery = textFieldValue.text
                                )
                            }
                            .padding(horizontal = 18.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        if (isSearching) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(15.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = "搜索",
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // Only one panel appears below the search bar. If an article is open, the reader is
            // drawn and return@Column skips the result box. The results stay in state, so going
            // back shows the same list.
            Spacer(modifier = Modifier.height(8.dp))

            // 有正在阅读的文章时显示阅读框，否则显示搜索结果框。
            readingArticle?.let { article ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 520.dp)
                        .shadow(10.dp, RoundedCornerShape(18.dp)),
                    shape = RoundedCornerShape(18.dp),
                    color = Color(0xFFFBF8F1),
                    border = BorderStroke(1.dp, Color(0xFFDED8CA))
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // 阅读框顶栏：返回搜索结果 / 关闭浮层。
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFF3EFE6))
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The back link only clears readingArticle. It does not reload
                            // anything, because the result list is kept.
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .clickable { readingArticle = null }
                                    .padding(horizontal = 6.dp, vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.ArrowBack,
                                    contentDescription = "返回搜索结果",
                                    modifier = Modifier.size(18.dp),
                                    tint = Color(0xFF1D2329)
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(
                                    text = "返回搜索结果",
                                    color = Color(0xFF1D2329),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            Text(
                                text = "关闭回桌面",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .clickable { onDismiss() }
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                color = Color(0xFF0698E4),
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }

                        // The title, meta line and optional thumbnail share one header item. The
                        // article body follows as block items, or as a single placeholder.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            contentPadding = PaddingValues(vertical = 14.dp)
                        ) {
                            item {
                                Text(
                                    text = article.title,
                                    color = Color(0xFF111111),
                                    fontSize = 19.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Serif
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                // The view count is raised to at least 1 before display. For
                                // example, viewCount 0 is shown as 1, while the comment count is
                                // shown as stored.
                                Text(
                                    text = "发布于：${article.date}   阅读：${article.viewCount.coerceAtLeast(1)}   评论：${article.commentCount}",
                                    color = Color(0xFF78746C),
                                    fontSize = 12.sp
                                )
                                Spacer(modifier = Modifier.height(10.dp))
                                // The thumbnail and its spacer are added only when the URL is not
                                // blank.
                                if (article.thumbnailUrl.isNotBlank()) {
                                    NetworkAutoHeightImage(
                                        url = article.thumbnailUrl,
                                        contentDescription = article.title,
                                        cornerRadius = 10f
                                    )
                                    Spacer(modifier = Modifier.height(10.dp))
                                }
                            }
                            // The placeholder shows only while a load is in progress and the
                            // article still has no blocks. Blocks that already exist are rendered
                            // even while loading continues.
                            if (isLoadingFullArticle && article.blocks.isEmpty()) {
                                item { LoadingPlaceholderItem() }
                            } else {
                                // Each block item receives the whole block list and its own index,
                                // not just the block.
                                itemsIndexed(article.blocks) { index, block ->
                                    ArticleBlockItem(article.blocks, index, block, article)
                                }
                            }
                        }
                    }
                }
                return@Column
            }

            // The box opens after any search, or immediately when cached results were restored.
            // That lets a reopened overlay show the previous results without running a new search.
            AnimatedVisibility(visible = hasSearched || searchResults.isNotEmpty()) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 430.dp)
                        .shadow(10.dp, RoundedCornerShape(18.dp)),
                    shape = RoundedCornerShape(18.dp),
                    color = Color(0xFFFBF8F1),
                    border = BorderStroke(1.dp, Color(0xFFDED8CA))
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFF3EFE6))
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The header is chosen in a fixed order: searching, then a result
                            // count, then not found. With three results it shows the count 3. The
                            // searching and not-found texts quote the field's current trimmed
                            // text, which may differ from the query actually searched if the user
                            // kept typing.
                            Text(
                                text = when {
                                    isSearching -> "正在搜索“${textFieldValue.text.trim()}”…"
                                    searchResults.isNotEmpty() -> "共找到 ${searchResults.size} 篇 · 已同步展示到桌面小组件"
                                    else -> "未找到与“${textFieldValue.text.trim()}”相关的文章"
                                },
                                modifier = Modifier.weight(1f),
                                color = Color(0xFF4A463F),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Text(
                                text = "收起回桌面",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .clickable { onDismiss() }
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                                color = Color(0xFF0698E4),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // The list is hidden while a search runs, so stale results never appear
                        // under the searching header.
                        if (!isSearching && searchResults.isNotEmpty()) {
                            LazyColumn(
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(vertical = 6.dp)
                            ) {
                                // Items are keyed by article id, and LazyColumn requires those
                                // keys to be unique within the list. Opening an article and
                                // flagging a loading state both happen through callbacks into this
                                // composable's state.
                                itemsIndexed(searchResults, key = { _, item -> item.id }) { index, article ->
                                    SearchResultItem(
                                        articles = searchResults,
                                        index = index,
                                        article = article,
                                        context = context,
                                        scope = scope,
                                        activeWidgetArticleId = activeWidgetArticleId,
                                        onReadFullText = { loadedArticle ->
                                            readingArticle = loadedArticle
                                        },
                                        onLoadingFullArticle = { loading -> isLoadingFullArticle = loading }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The running search; a new one cancels it, so an older search can't publish over a newer one. */
private var desktopSearchJob: Job? = null

/**
 * The search runs from a plain function, so composable state is passed in as setter lambdas and a
 * MutableIntState. The auto-search, the IME action and the button all share this one path.
 */
private fun executeDesktopSearch(
    context: Context,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    isSearching: (Boolean) -> Unit,
    hasSearched: (Boolean) -> Unit,
    searchResults: (List<MinduArticle>) -> Unit,
    activeWidgetArticleId: MutableIntState,
    rawQuery: String
) {
    // Example: a raw query of "  news " becomes "news", while "   " trims to an empty string and
    // is rejected with a toast.
    val keyword = rawQuery.trim()
    if (keyword.isBlank()) {
        Toast.makeText(context, "请输入搜索关键词", Toast.LENGTH_SHORT).show()
        // An empty query returns before any state changes. The keyboard stays up and the previous
        // results stay as they were.
        return
    }
    // The keyboard is hidden and focus is cleared synchronously, before the coroutine starts, so
    // the results are not covered by the keyboard.
    keyboardController?.hide()
    focusManager.clearFocus()
    desktopSearchJob?.cancel()
    desktopSearchJob = scope.launch {
        // Both flags are set before the request. hasSearched opens the result box, and isSearching
        // picks the searching header and hides the old list.
        isSearching(true)
        hasSearched(true)
        // The trimmed keyword is saved and pushed to the widget bar again here. A search started
        // from the restored keyword or the IME action therefore stores exactly the text that was
        // searched.
        MinduRepository.saveWidgetSearchKeyword(context, keyword)
        MinduArticleWidgetProvider.updateSearchBarKeywordOnly(context, keyword)
        // The repository returns a pair: the result list and a first article that may be null.
        // Results are published before the widget is touched.
        val (results, firstArticle) = MinduRepository.searchWidgetArticles(context, keyword, false)
        searchResults(results)
        // The shared active id is moved and the widgets are refreshed with false only when a first
        // article exists. An empty search leaves the widget on its current article.
        if (firstArticle != null) {
            activeWidgetArticleId.intValue = firstArticle.id
            MinduArticleWidgetProvider.refreshAllWidgets(context, false)
        }
        // The searching flag is cleared only after the results and any widget update have been
        // applied. The header then switches to the count or the not-found text.
        isSearching(false)
    }
}

/** 阅读框里全文尚未加载到时的占位行。 */
@Composable
private fun LoadingPlaceholderItem() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color(0xFF0698E4), strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "正在加载全文…", color = Color(0xFF78746C), fontSize = 13.sp)
    }
}
