/*
 * The article reader: header (title, meta line, 影像/有声 badges, like, bookmark, read aloud, "Aa"), the content blocks
 * in the reading theme and font size, related posts, the comments and the comment form. The text is selectable; the
 * selection toolbar (ArticleSelectionTextToolbar) copies it or quotes it into the comment field. Labels come from
 * ComposableSingletonsArticleDetailScreen.kt.
 */
package cn.net.ralbenor.app.ui

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.ContentBlock
import cn.net.ralbenor.app.model.FontSizeScale
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.MinduComment
import cn.net.ralbenor.app.model.ReadingTheme
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** Title and text blocks as one plain text: what is read aloud, and the "whole article" of the selection toolbar. */
private fun articlePlainText(article: MinduArticle): String =
    (listOf(article.title) + article.blocks.mapNotNull { block ->
        when (block) {
            is ContentBlock.Heading -> block.text
            is ContentBlock.SubtitleAuthor -> block.text
            is ContentBlock.Paragraph -> block.text
            is ContentBlock.QuoteBlock -> block.text
            else -> null
        }
    }).joinToString("\n")

/**
 * Renders displayArticle, not the article parameter directly, so a like can patch the shown copy
 * and a new article from the caller can replace it. Comments, related posts and read-aloud state
 * are local to this composable. Bookmark state comes from the caller and is only reported back
 * through onToggleBookmark.
 */
@Composable
fun ArticleDetailScreen(
    article: MinduArticle,
    fontSizeScale: FontSizeScale,
    readingTheme: ReadingTheme,
    isBookmarked: Boolean,
    onToggleBookmark: () -> Unit,
    onBack: () -> Unit,
    onOpenRelatedArticle: (MinduArticle) -> Unit,
    onOpenReadingSettings: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // The article actually drawn. It starts as the caller's article and is replaced later in two
    // ways: by the LaunchedEffect below when a new article arrives, or by a copy with a new
    // likeCount after a like toggle.
    val displayArticle = remember { mutableStateOf(article) }
    val relatedArticles = remember { mutableStateOf<List<MinduArticle>>(emptyList()) }
    val comments = remember { mutableStateOf<List<MinduComment>>(emptyList()) }
    val isLoadingComments = remember { mutableStateOf(false) }
    val isSubmittingComment = remember { mutableStateOf(false) }
    val isSpeaking = remember { mutableStateOf(false) }
    // Marks a read-aloud request made while a new engine is still starting. The engine's init
    // callback speaks only if this is still true, and it resets the flag before speaking.
    val pendingAutoSpeak = remember { mutableStateOf(false) }
    val commentAuthor = remember { mutableStateOf("") }
    val commentText = remember { mutableStateOf("") }
    // An empty string means no tip is shown. submitArticleComment fills it after a submit, and
    // nothing on this screen clears it.
    val commentSubmittedTip = remember { mutableStateOf("") }
    // This remember has no key, so the stored liked-post ids are read once. After that the value
    // changes only through the result of the like button.
    val isLiked = remember { mutableStateOf(article.id in MinduRepository.loadLikedPostIds(context)) }
    // Holds the TextToSpeech engine. It is a plain Ref rather than Compose state, because
    // replacing the engine needs no recomposition. The engine is created on the first read-aloud
    // click and is handed to ArticleTtsDisposable together with the speaking flags.
    val activeTts = remember { Ref.ObjectRef<TextToSpeech?>() }
    // The selection toolbar's quote callback also uses this state, to scroll to the last item,
    // which is the comment form.
    val articleListState = rememberLazyListState()

    // Base body size 17sp (ArticleBlockItem's headings scale from it), times the chosen scale.
    val readingFont = (17f * fontSizeScale.scale).sp
    // Line height is 1.75 times the font size. At scale 1.0 that gives 17sp text on 29.75sp lines;
    // at scale 1.2 it gives 20.4sp on 35.7sp.
    val readingLine = (17f * fontSizeScale.scale * 1.75f).sp
    // The four colours are destructured in the order background, text, card, muted. Because the
    // when is used as an expression over the enum, it must cover every ReadingTheme, and each
    // branch must list its colours in that same order.
    val (readingBg, readingText, readingCard, readingMuted) = when (readingTheme) {
        ReadingTheme.MODERN_LIGHT -> listOf(Color.White, Color(0xFF1F2937), Color(0xFFF3F6F9), Color(0xFF6B7280))
        ReadingTheme.WARM_SEPIA -> listOf(Color(0xFFF6EFDF), Color(0xFF3B2F22), Color(0xFFECE2CB), Color(0xFF7A6A55))
        ReadingTheme.NIGHT_DARK -> listOf(Color(0xFF14171C), Color(0xFFD8DDE3), Color(0xFF21262D), Color(0xFF8A939E))
    }

    // While this screen is composed, the system back gesture calls onBack in place of the default
    // back handling.
    BackHandler(onBack = onBack)
    // The caller's article replaces the shown one (a placeholder is followed by the fetched post); it goes to the
    // front of the reading history.
    LaunchedEffect(article) {
        displayArticle.value = article
        // History is rebuilt as this article followed by the old list with any entry of the same
        // id removed, so reopening an article moves it to the front without a duplicate. For
        // example, history [B, A, C] becomes [A, B, C] when A is opened.
        MinduRepository.saveHistory(context, listOf(article) + MinduRepository.loadHistory(context).filter { it.id != article.id })
    }
    // Keyed on the id only, so a replacement article with the same id does not fetch the comments
    // again.
    LaunchedEffect(article.id) { refreshComments(context, isLoadingComments, displayArticle, comments) }
    // Also keyed on categoryIds, so related posts reload when a replacement article with the same
    // id brings a different set of categories.
    LaunchedEffect(article.id, article.categoryIds) { refreshRelatedArticles(displayArticle, relatedArticles) }
    // Keyed on Unit, so the read-aloud cleanup is registered once for the life of the screen, not
    // once per article.
    DisposableEffect(Unit) { ArticleTtsDisposable(this, pendingAutoSpeak, activeTts, isSpeaking) }

    // Speaks the title and text blocks, replacing any queued utterance because of QUEUE_FLUSH.
    // isSpeaking is set right away rather than waiting for the listener's onStart.
    val speakNow = {
        activeTts.element?.speak(articlePlainText(displayArticle.value), TextToSpeech.QUEUE_FLUSH, null, "mindu_article_tts")
        isSpeaking.value = true
    }
    // Three cases. If speech is running, it stops. If an engine already exists, it speaks at once.
    // Otherwise a new engine is built, and speech waits for that engine's init callback.
    val onSpeakClick = {
        when {
            isSpeaking.value -> {
                activeTts.element?.stop()
                isSpeaking.value = false
            }
            activeTts.element != null -> speakNow()
            else -> {
                // The engine starts asynchronously: the request waits in pendingAutoSpeak until onInit.
                pendingAutoSpeak.value = true
                // Speech starts in the init callback only when init returns SUCCESS and the
                // request is still pending; the language is set to Locale.CHINA first. A failed
                // init leaves the engine assigned, so the next click goes to the branch that calls
                // speakNow directly.
                activeTts.element = TextToSpeech(context) { status ->
                    if (status == TextToSpeech.SUCCESS && pendingAutoSpeak.value) {
                        pendingAutoSpeak.value = false
                        activeTts.element?.language = Locale.CHINA
                        speakNow()
                    }
                }.apply {
                    // Both completion and error clear isSpeaking, so the button label goes back to
                    // 朗读 once the text ends or fails.
                    setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {}
                        override fun onDone(utteranceId: String?) { isSpeaking.value = false }
                        // The single-argument onError is abstract in UtteranceProgressListener, so
                        // it must be overridden even though it is deprecated.
                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) { isSpeaking.value = false }
                    })
                }
            }
        }
    }
    // Rebuilt only when the host View changes. The text lambda reads displayArticle when it is
    // called, so the whole-article action always gets the current text. A quote replaces the
    // comment text (it does not append), wraps it in 「」, and then scrolls the list to the comment
    // form.
    val textToolbar = remember(view) {
        ArticleSelectionTextToolbar(view, { articlePlainText(displayArticle.value) }) { quoted ->
            commentText.value = "「$quoted」"
            scope.launch { scrollToLastItem(articleListState) }
        }
    }

    Surface(Modifier.fillMaxSize(), color = readingBg) {
        // Providing the custom toolbar through LocalTextToolbar makes the SelectionContainer below
        // show its copy and quote actions.
        CompositionLocalProvider(LocalTextToolbar provides textToolbar) {
            SelectionContainer {
                // Runs on every recomposition of this content and gives the toolbar the registrar
                // that ArticleSelectionBridge exposes from the current composition.
                textToolbar.selectionRegistrarRef = ArticleSelectionBridge.localSelectionRegistrar().current
                // Every item below uses this one snapshot. Any write to displayArticle recomposes
                // this block with the new value.
                val a = displayArticle.value
                LazyColumn(state = articleListState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 14.dp)) {
                    item(key = "header") {
                        Column(Modifier.padding(horizontal = 18.dp)) {
                            // The title scales with the same factor as the body text: 22sp on 30sp
                            // lines at scale 1.0.
                            Text(a.title, color = readingText, fontSize = (22f * fontSizeScale.scale).sp, lineHeight = (30f * fontSizeScale.scale).sp,
                                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                            Spacer(Modifier.height(8.dp))
                            // Missing parts are dropped: the first category name, the date cut to
                            // its first 10 characters, the author, and the view count when it is
                            // positive. For example, category 养生 with a blank date, no author and
                            // 1200 views gives "养生 · 1200 阅读".
                            val meta = listOfNotNull(a.categoryNames.firstOrNull(), a.date.take(10).ifBlank { null }, a.author.ifBlank { null },
                                a.viewCount.takeIf { it > 0 }?.let { "$it 阅读" }).joinToString(" · ")
                            Text(meta, color = readingMuted, fontSize = 12.sp)
                            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Badges appear only for the flags the article carries. If neither
                                // is set, the Row keeps its top padding but stays empty.
                                if (a.hasVideo) Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFE6F4FD), content = detailVideoBadge)
                                if (a.hasAudio) Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFE6F4FD), content = detailAudioBadge)
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                TextButton(onClick = {
                                    scope.launch {
                                        // The returned pair is the new liked flag and the new
                                        // count. Only likeCount is changed on the shown copy, so
                                        // every other field stays as fetched.
                                        val (liked, count) = MinduRepository.toggleArticleLike(context, displayArticle.value)
                                        isLiked.value = liked
                                        displayArticle.value = displayArticle.value.copy(likeCount = count)
                                    }
                                }) { Text("👍 ${a.likeCount}", color = if (isLiked.value) Color(0xFF0698E4) else readingMuted) }
                                // The label and colour follow the caller's isBookmarked; this
                                // screen keeps no bookmark state of its own.
                                TextButton(onClick = onToggleBookmark) { Text(if (isBookmarked) "已收藏" else "收藏", color = if (isBookmarked) Color(0xFF0698E4) else readingMuted) }
                                TextButton(onClick = onSpeakClick) { Text(if (isSpeaking.value) "停止朗读" else "朗读", color = if (isSpeaking.value) Color(0xFF0698E4) else readingMuted) }
                                Spacer(Modifier.weight(1f))
                                TextButton(onClick = onOpenReadingSettings, content = readingSettingsButtonLabel)
                            }
                        }
                    }
                    // ArticleBlockItem gets the whole block list plus the index, not just the
                    // single block.
                    itemsIndexed(a.blocks) { i, _ ->
                        ArticleBlockItem(a.blocks, i, readingText, readingFont, readingLine, readingCard, readingMuted, a)
                    }
                    // The heading is added only when related posts exist. For an empty list, the
                    // items call below adds no rows.
                    if (relatedArticles.value.isNotEmpty()) item(key = "relatedTitle") {
                        Text("相关文章", color = readingText, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 18.dp, top = 18.dp, bottom = 6.dp))
                    }
                    // The related- prefix keeps these keys distinct from the fixed string keys of
                    // the header, title and form items.
                    items(relatedArticles.value, key = { "related-${it.id}" }, contentType = ArticleDetailNullContentType) { rel ->
                        RelatedArticleItem(rel, readingCard, readingText, readingMuted, onOpenRelatedArticle)
                    }
                    item(key = "commentsTitle") {
                        // While comments are loading, the count is replaced by a loading label, so
                        // the size of an older list is not shown.
                        Text(if (isLoadingComments.value) "评论加载中…" else "评论 (${comments.value.size})", color = readingText, fontSize = 16.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 18.dp, top = 18.dp, bottom = 6.dp))
                    }
                    // Comment rows have no key, so the list identifies them by their position.
                    items(comments.value) { c ->
                        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp)) {
                            Text("${c.authorName} · ${c.date}", color = readingMuted, fontSize = 12.sp)
                            Text(c.content, color = readingText, fontSize = 14.sp, lineHeight = 21.sp)
                        }
                    }
                    item(key = "commentForm") {
                        val fieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = readingText, unfocusedTextColor = readingText)
                        Column(Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) {
                            OutlinedTextField(commentAuthor.value, { commentAuthor.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                                placeholder = commentNicknamePlaceholder, leadingIcon = commentNicknameIcon, colors = fieldColors)
                            OutlinedTextField(commentText.value, { commentText.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp), minLines = 3,
                                placeholder = commentTextPlaceholder, colors = fieldColors)
                            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Empty text is not sent: the button stays disabled.
                                Button(
                                    onClick = { scope.launch { submitArticleComment(context, displayArticle.value, isSubmittingComment, commentAuthor, commentText, comments, commentSubmittedTip) } },
                                    enabled = commentText.value.isNotBlank() && !isSubmittingComment.value,
                                ) { Text("发表评论") }
                                // The tip is shown only after submitArticleComment has set a
                                // non-empty message.
                                if (commentSubmittedTip.value.isNotEmpty()) {
                                    Text(commentSubmittedTip.value, color = Color(0xFF16A34A), fontSize = 13.sp, modifier = Modifier.padding(start = 10.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
