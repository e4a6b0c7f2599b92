/*
 * Shared composables that the screens and lifted pieces of this package call: the article card, the
 * network image, the sticky carousel, the seasonal-wellness card and the last-read bar. Constant
 * labels come from ComposableSingletonsComponents.kt.
 */
package cn.net.ralbenor.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.ralbenor.app.R
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.SeasonalWellnessData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** 文章卡片：缩略图、标题、栏目/日期/阅读数，以及影像/有声角标。 */
@Composable
fun ArticleCardItem(
    article: MinduArticle,
    cardBgColor: Color,
    titleColor: Color,
    subTextColor: Color,
    onClick: () -> Unit,
) {
    // The whole card is the click target. Padding comes before clickable in the modifier chain, so
    // the 14dp by 5dp margin around the card does not respond to taps.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = cardBgColor,
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Without a thumbnail URL, the image and its spacer are both skipped, and the text
            // column takes the full card width.
            if (article.thumbnailUrl.isNotBlank()) {
                // The image box is fixed at 104 by 72dp and clipped to rounded corners.
                // NetworkImage crops the bitmap to fill that box.
                NetworkImage(article.thumbnailUrl, article.title, Modifier.size(104.dp, 72.dp).clip(RoundedCornerShape(10.dp)))
                Spacer(Modifier.width(10.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(article.title, color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each badge appears only when its flag is set, and each sits in front of the
                    // meta text on the same row.
                    if (article.hasVideo) Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFE6F4FD), content = cardVideoBadge)
                    if (article.hasAudio) Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFE6F4FD), content = cardAudioBadge)
                    // The date prefers shortDateWithWeek and falls back to the first 10 characters
                    // of date. The view count is added only when it is positive, for example "1200
                    // 阅读".
                    val meta = listOfNotNull(
                        article.categoryNames.firstOrNull(),
                        article.shortDateWithWeek.ifBlank { article.date.take(10) },
                        article.viewCount.takeIf { it > 0 }?.let { "$it 阅读" },
                    ).joinToString(" · ")
                    // Kept to one line, so a long category name pushes the end of the meta line
                    // into the ellipsis.
                    Text(meta, color = subTextColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** 网络图片：先取内存缓存，否则下载解码（loadNetworkBitmap；小组件内先试缩略图）。 */
@Composable
fun NetworkImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    isWidget: Boolean = false,
) {
    // The URL is normalised once for each url value. The cache lookup and the download both use
    // the normalised form.
    val cleanUrl = remember(url) { MinduRepository.normalizeAssetUrl(url) }
    // Seeded synchronously from ImageMemoryCache, so a cached image draws on the first frame
    // without showing the plain background first.
    val bitmap = remember(cleanUrl) { mutableStateOf<ImageBitmap?>(ImageMemoryCache.getAnyAvailable(cleanUrl)) }
    val context = LocalContext.current
    LaunchedEffect(cleanUrl) {
        // Loads only when the cache missed and the URL is not blank, passing 720 and the widget
        // flag to loadNetworkBitmap. A null result leaves the plain background in place.
        if (bitmap.value == null && cleanUrl.isNotBlank()) bitmap.value = loadNetworkBitmap(cleanUrl, 720, isWidget, context)
    }
    // This background colour shows until a bitmap arrives, or for good if none does. The widget
    // variant uses a different tint.
    Box(modifier.background(if (isWidget) Color(0xFFF1ECE0) else Color(0xFFEFF3F6))) {
        bitmap.value?.let { Image(it, contentDescription, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** 置顶文章轮播（最多七篇），自动翻页，圆点可点。 */
@Composable
fun StickySevenCarouselBanner(articles: List<MinduArticle>, onArticleClick: (MinduArticle) -> Unit) {
    // Returns before any pager state is created when the list is empty. This also keeps the modulo
    // below from dividing by zero.
    if (articles.isEmpty()) return
    val pagerState = rememberPagerState { articles.size }
    val scope = rememberCoroutineScope()
    // The effect restarts on any page change, whether from the timer, a swipe or a dot tap. So
    // each page stays 4 seconds after its last change.
    LaunchedEffect(pagerState.currentPage, articles.size) {
        delay(4_000L)
        // The target page wraps around. With 7 articles, page 6 moves to (6 + 1) % 7 = 0.
        scrollToNextPage(pagerState, (pagerState.currentPage + 1) % articles.size)
    }
    Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).height(180.dp).clip(RoundedCornerShape(16.dp))) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val article = articles[page]
            // Each page captures its own article, so a tap opens the article on the visible page.
            Box(Modifier.fillMaxSize().clickable { onArticleClick(article) }) {
                NetworkImage(article.thumbnailUrl, article.title, Modifier.fillMaxSize())
                // The gradient runs from transparent to dark behind the bottom title only, which
                // keeps the white text readable over any image.
                Text(
                    article.title,
                    modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xAA000000))))
                        .padding(start = 12.dp, end = 12.dp, top = 18.dp, bottom = 20.dp),
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Draws one dot per article. The current page's dot is 8dp and opaque; the others are 6dp
        // and translucent.
        Row(Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Tapping a dot animates the pager to that page in this composable's scope, and that
            // page change restarts the auto-advance timer.
            articles.indices.forEach { idx ->
                Box(
                    Modifier.size(if (idx == pagerState.currentPage) 8.dp else 6.dp).clip(CircleShape)
                        .background(if (idx == pagerState.currentPage) Color.White else Color(0x88FFFFFF))
                        .clickable { scope.launch { animateStickyBannerToPage(pagerState, idx) } }
                )
            }
        }
    }
}

/** 时令与养生卡片：徽标、装饰图与节气名一行（SeasonalWellnessMeasurePolicy），下接摘要。 */
@Composable
fun SeasonalWellnessCard(data: SeasonalWellnessData, onClick: () -> Unit) {
    // The whole card is clickable. Its inner content is laid out by a custom Layout rather than a
    // Row.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFFF7F4EB),
    ) {
        Column(Modifier.padding(start = 14.dp, end = 14.dp, top = 22.dp, bottom = 12.dp)) {
            // The badge, the ornament image and the solar-term text are emitted in this order.
            // SeasonalWellnessMeasurePolicy receives its measurables in the same order, so
            // reordering them changes which child it places where.
            Layout(
                content = {
                    Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFF0698E4), content = seasonalWellnessBadge)
                    Image(painterResource(R.drawable.solar_term_ornament), null, contentScale = ContentScale.Fit)
                    Text(data.solarTerm, color = Color(0xFF7C5A2A), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                },
                measurePolicy = SeasonalWellnessMeasurePolicy,
            )
            Spacer(Modifier.height(8.dp))
            // The summary is capped at three lines and ends with an ellipsis when it is longer.
            Text(data.summaryText, color = Color(0xFF4B5563), fontSize = 13.sp, lineHeight = 20.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 「上次到这，点击刷新」横条。 */
@Composable
fun LastReadRefreshBar(onClick: () -> Unit) {
    // The clip comes before the background, so the 18dp radius, half of the 36dp height, gives a
    // pill shape. Because clickable follows the clip, the touch ripple stays inside that shape.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).height(36.dp)
            .clip(RoundedCornerShape(18.dp)).background(Color(0xFF0698E4)).clickable(onClick = onClick)
    ) { lastReadRefreshRow() }
}

/** 宽度铺满、高度随图片比例的网络图片；cornerRadius 为圆角 dp 数。由 loadAutoHeightBitmap 加载。 */
@Composable
fun NetworkAutoHeightImage(url: String, contentDescription: String?, modifier: Modifier = Modifier, cornerRadius: Float = 0f) {
    val cleanUrl = remember(url) { MinduRepository.normalizeAssetUrl(url) }
    val bitmap = remember(cleanUrl) { mutableStateOf<ImageBitmap?>(ImageMemoryCache.getAnyAvailable(cleanUrl)) }
    // Separates still loading from load returned nothing. While loading, a 160dp grey box is
    // shown; after a failure, nothing is drawn at all.
    val failed = remember(cleanUrl) { mutableStateOf(false) }
    val context = LocalContext.current
    // A cached bitmap skips the load. Otherwise failed is set from the result of the single load
    // attempt.
    LaunchedEffect(cleanUrl) {
        if (bitmap.value == null && cleanUrl.isNotBlank()) {
            bitmap.value = loadAutoHeightBitmap(cleanUrl, context)
            failed.value = bitmap.value == null
        }
    }
    // cornerRadius is a plain Float turned into dp. A value of 0 gives square corners.
    val shape = RoundedCornerShape(cornerRadius.dp)
    val image = bitmap.value
    if (image == null) {
        if (!failed.value) Box(modifier.fillMaxWidth().height(160.dp).clip(shape).background(Color(0xFFEFF3F6)))
    } else {
        // FillWidth scales the image to the full width, so the height follows its aspect ratio.
        // For example, an 800 by 600 bitmap in a 360dp-wide slot is drawn 270dp tall.
        Image(image, contentDescription, modifier.fillMaxWidth().clip(shape), contentScale = ContentScale.FillWidth)
    }
}

/**
 * 依次尝试 MinduRepository.buildCandidateImageUrls 给出的地址：内存缓存、cacheDir 下的磁盘缓存、网络下载。
 * 解码时按 2 的倍数缩小到两边都不超过 targetMaxDim；位图按所用地址放入 ImageMemoryCache，非裁切缩略图另存 "full::" 键。
 */
suspend fun downloadAndDecodeBitmapWithFallback(url: String, targetMaxDim: Int, preferThumbnail: Boolean, cacheDir: File): ImageBitmap? =
    withContext(Dispatchers.IO) {
        // Candidates are tried in order, and the first one that decodes wins. null is returned
        // only after every candidate has failed.
        for (candidate in MinduRepository.buildCandidateImageUrls(url, preferThumbnail)) {
            // A memory hit returns at once, without touching the disk or the network.
            ImageMemoryCache.get(candidate)?.let { return@withContext it }
            // The disk file name is img_ plus the lowercase hex MD5 digest of the candidate URL,
            // so each URL maps to one file under cacheDir.
            val file = File(cacheDir, "img_" + MessageDigest.getInstance("MD5").digest(candidate.toByteArray()).joinToString("") { "%02x".format(it) })
            val bytes = try {
                // A non-empty file is read as cached bytes. File.length returns 0 for a missing
                // file, so a miss goes to the network.
                if (file.length() > 0) file.readBytes() else {
                    val conn = URL(candidate).openConnection() as HttpURLConnection
                    // The connect timeout is 12 seconds and the read timeout is 15 seconds.
                    // Exceeding either throws and moves on to the next candidate.
                    conn.connectTimeout = 12_000
                    conn.readTimeout = 15_000
                    conn.setRequestProperty("Referer", "https://www.portal.example/")
                    // Any response other than 200 moves to the next candidate without writing
                    // anything to disk.
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) continue
                    // The bytes are written to the cache file before decoding. A response that
                    // will not decode stays on disk until the null check below deletes it.
                    conn.inputStream.use { it.readBytes() }.also { file.writeBytes(it) }
                }
            } catch (e: Exception) {
                // Any exception from reading, connecting or writing skips this candidate.
                continue
            }
            // The first decode reads only the image dimensions and allocates no pixels. If it
            // fails, both dimensions are -1, the loop below does not run, and the full decode
            // returns null.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // The sample size doubles until both scaled sides fit. For a 3000 by 2000 image with
            // targetMaxDim 720, sample 4 still gives 750 wide, so decoding uses sample 8 (375 by
            // 250).
            while (bounds.outWidth / sample > targetMaxDim || bounds.outHeight / sample > targetMaxDim) sample *= 2
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            // A failed decode deletes the cached file, so the next call downloads it again. The
            // loop then tries the next candidate.
            if (bitmap == null) {
                file.delete()
                continue
            }
            val image = bitmap.asImageBitmap()
            ImageMemoryCache.put(candidate, image)
            // A cropped-thumbnail URL is cached under its own key only. Any other candidate is
            // also stored under the key full:: followed by the URL.
            if (!MinduRepository.isCroppedThumbUrl(candidate)) ImageMemoryCache.put("full::$candidate", image)
            return@withContext image
        }
        // Reached only when every candidate was skipped or failed to decode.
        null
    }

// ===== The contribute screen =====
/** 投稿卡片左上角的徽标：投稿所选栏目（状态在同一行右侧），样式同 ComposableSingletonsContributeScreen 的徽标。 */
@Composable
fun SubmissionCategoryContent(item: LocalSubmissionItem) {
    Text(item.categoryName, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color(0xFF0698E4), modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp))
}
// ===== end of the contribute block =====

// ===== The article reader: the audio and video blocks that ArticleBlockItem calls =====
/** 音频块：卡片里放 [NativeAudioBlockCard]，标题取说明文字，否则取文章标题。 */
@Composable
fun AudioBlockContent(block: cn.net.ralbenor.app.model.ContentBlock.AudioBlock, cardColor: Color, onSurfaceColor: Color, mutedColor: Color, displayArticle: MinduArticle) {
    // The title shown is the block caption, or the article title when the caption is blank.
    Surface(Modifier.fillMaxWidth().padding(vertical = 8.dp), shape = RoundedCornerShape(12.dp), color = cardColor) {
        NativeAudioBlockCard(block.url, block.caption.ifBlank { displayArticle.title }, onSurfaceColor, mutedColor)
    }
}

/** MediaPlayer 播放卡：首次点按才准备，就绪后播放（playWhenPrepared）；再点按暂停/继续；离开时 NativeAudioBlockCardDisposable 释放。 */
@Composable
fun NativeAudioBlockCard(url: String, title: String, onSurfaceColor: Color, mutedColor: Color) {
    // All four states are keyed on url, so a new url starts from not prepared and not playing.
    val mediaPlayer = remember(url) { mutableStateOf<android.media.MediaPlayer?>(null) }
    val isPlaying = remember(url) { mutableStateOf(false) }
    val isPrepared = remember(url) { mutableStateOf(false) }
    val playWhenPrepared = remember(url) { mutableStateOf(false) }
    // A player is created for each url, but no data source is set until the first tap. The
    // disposable receives the player together with its state holders.
    androidx.compose.runtime.DisposableEffect(url) {
        val mp = android.media.MediaPlayer()
        // If a tap is still waiting when preparation finishes, playback starts at once. Otherwise
        // the player is only marked as prepared.
        mp.setOnPreparedListener {
            isPrepared.value = true
            if (playWhenPrepared.value) { it.start(); isPlaying.value = true }
        }
        mp.setOnCompletionListener { isPlaying.value = false }
        mediaPlayer.value = mp
        NativeAudioBlockCardDisposable(this, playWhenPrepared, isPlaying, mp, mediaPlayer)
    }
    Row(
        Modifier.fillMaxWidth().clickable {
            // Taps before the effect has stored a player do nothing.
            val mp = mediaPlayer.value ?: return@clickable
            // Tap order: while playing, a tap pauses; when prepared but paused, a tap resumes; the
            // first tap sets the source and starts asynchronous preparation. A tap while
            // preparation is still pending matches no branch and is ignored.
            when {
                isPlaying.value -> { mp.pause(); isPlaying.value = false }
                isPrepared.value -> { mp.start(); isPlaying.value = true }
                !playWhenPrepared.value -> { playWhenPrepared.value = true; runCatching { mp.setDataSource(url); mp.prepareAsync() } }
            }
        }.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (isPlaying.value) "❚❚" else "▶", color = Color(0xFF0698E4), fontSize = 18.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = onSurfaceColor, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Shows 正在播放 while playing, 加载中… between the first tap and onPrepared, and 点击播放
            // otherwise.
            Text(if (isPlaying.value) "正在播放" else if (playWhenPrepared.value && !isPrepared.value) "加载中…" else "点击播放", color = mutedColor, fontSize = 12.sp)
        }
    }
}

/** 视频块：封面与播放键，点按全屏播放（VideoView，右上角退出全屏）；「全屏/外部播放」交给外部播放器。 */
@Composable
fun VideoBlockContent(block: cn.net.ralbenor.app.model.ContentBlock.VideoBlock, onSurfaceColor: Color, displayArticle: MinduArticle) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Keyed on the block URL, so a different video starts inline, not in fullscreen.
    val isFullscreen = remember(block.url) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // Tapping anywhere on the 200dp cover opens the fullscreen dialog.
        Box(Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black).clickable { isFullscreen.value = true }) {
            // The cover is the article thumbnail, not a frame from the video. With no thumbnail,
            // the box stays black behind the play button.
            if (displayArticle.thumbnailUrl.isNotBlank()) NetworkImage(displayArticle.thumbnailUrl, block.caption.ifBlank { displayArticle.title }, Modifier.fillMaxSize())
            Surface(Modifier.align(Alignment.Center).size(56.dp), shape = CircleShape, color = Color(0x88000000), content = videoPlayIcon)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(block.caption, color = onSurfaceColor, fontSize = 12.5.sp, modifier = Modifier.weight(1f))
            androidx.compose.material3.TextButton(onClick = {
                runCatching {
                    context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(block.url), "video/*")
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }, content = externalPlayButtonLabel)
        }
    }
    if (isFullscreen.value) {
        // With usePlatformDefaultWidth set to false, the dialog can span the full screen width.
        // Back or an outside dismiss clears the flag, which removes the dialog and its VideoView.
        androidx.compose.ui.window.Dialog(onDismissRequest = { isFullscreen.value = false }, properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // The VideoView is built once in the factory and starts as soon as it has its URI.
                // With no update block, a later URL change does not reach an existing view.
                androidx.compose.ui.viewinterop.AndroidView(
                    factory = { ctx -> android.widget.VideoView(ctx).apply { setVideoURI(android.net.Uri.parse(block.url)); setMediaController(android.widget.MediaController(ctx)); start() } },
                    modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
                )
                // The exit button clears the same flag that onDismissRequest clears.
                androidx.compose.material3.IconButton(onClick = { isFullscreen.value = false }, modifier = Modifier.align(Alignment.TopEnd).padding(12.dp), content = exitFullscreenIcon)
            }
        }
    }
}
// ===== end of the reader block =====

/** 栏目横幅角标：副标题（无则栏目名）。 */
@Composable
fun CategoryBannerContent(category: cn.net.ralbenor.app.model.MinduCategory) {
    // The tag text is the subtitle when it is not blank, otherwise the category name.
    Text(category.subtitle.ifBlank { category.name }, color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
}

/** 栏目格：左侧配图（thumbSize 见方），右侧栏目名、八字题词与篇数。 */
@Composable
fun ScholarlyBentoCard(
    category: cn.net.ralbenor.app.model.MinduCategory,
    thumbSize: androidx.compose.ui.unit.Dp,
    titleTextSize: androidx.compose.ui.unit.TextUnit,
    phraseTextSize: androidx.compose.ui.unit.TextUnit,
    debugPreviewOnly: Boolean,
    showQuoteBeneathChannel: Boolean,
    cardFillColor: Color,
    cardBorderColor: Color,
    titleColor: Color,
    phraseColor: Color,
    countColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // debugPreviewOnly turns off clicks but still draws the card.
    Surface(
        modifier = modifier.clip(RoundedCornerShape(16.dp)).clickable(enabled = !debugPreviewOnly, onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = cardFillColor,
        border = androidx.compose.foundation.BorderStroke(1.dp, cardBorderColor),
    ) {
        Column(Modifier.padding(10.dp)) {
            Box(Modifier.size(thumbSize).clip(RoundedCornerShape(12.dp))) {
                NetworkImage(category.bannerImageUrl, category.name, Modifier.fillMaxSize())
            }
            Spacer(Modifier.height(6.dp))
            Text(category.name, color = titleColor, fontSize = titleTextSize, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // eightCharPhrase falls back to description when it is blank.
            val phrase = category.eightCharPhrase.ifBlank { category.description }
            // When showQuoteBeneathChannel is set, the line takes its space even if the phrase is
            // blank; otherwise it appears only for a non-blank phrase.
            if (showQuoteBeneathChannel || phrase.isNotBlank()) Text(phrase, color = phraseColor, fontSize = phraseTextSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The count line appears only for a positive count.
            if (category.count > 0) Text("${category.count} 篇", color = countColor, fontSize = phraseTextSize)
        }
    }
}

/** OTA 更新对话框：新版本号，下载进度（runOtaDownload），下载失败的提示，浏览器下载。 */
@Composable
fun OtaUpdateDialog(updateInfo: cn.net.ralbenor.app.model.AppUpdateInfo, onDismiss: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isDownloading = remember { mutableStateOf(false) }
    val downloadProgress = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    val downloadedApkFile = remember { mutableStateOf<java.io.File?>(null) }
    // While a download runs, back and outside taps do not close the dialog, and both the confirm
    // and 稍后 buttons are disabled.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = { if (!isDownloading.value) onDismiss() },
        title = { Column { Surface(shape = RoundedCornerShape(50), color = Color(0xFFE6F4FD), content = otaUpdateBadge); Text("发现新版本 v${updateInfo.latestVersion}", fontSize = 18.sp, fontWeight = FontWeight.Bold) } },
        text = {
            Column {
                if (isDownloading.value) {
                    // Progress is an integer percent from 0 to 100, scaled to 0 to 1 for the
                    // indicator. For example, 45 becomes 0.45.
                    androidx.compose.material3.LinearProgressIndicator(progress = { downloadProgress.intValue / 100f }, modifier = Modifier.fillMaxWidth())
                    Text("${downloadProgress.intValue}%", fontSize = 12.sp)
                }
                errorMessage.value?.let { Text(it, color = Color(0xFFDC2626), fontSize = 13.sp) }
                androidx.compose.material3.TextButton(onClick = {
                    runCatching {
                        // Opens apkUrl outside the app, or downloadUrl when apkUrl is blank. If no
                        // activity can start, the failure is ignored and the dialog stays open.
                        context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(updateInfo.apkUrl.ifBlank { updateInfo.downloadUrl }))
                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }, content = browserDownloadButtonLabel)
            }
        },
        confirmButton = {
            androidx.compose.material3.TextButton(enabled = !isDownloading.value, onClick = {
                val apk = downloadedApkFile.value
                if (apk != null) MinduRepository.installOtaApk(context, apk)
                else scope.launch { runOtaDownload(context, updateInfo, errorMessage, isDownloading, downloadProgress, downloadedApkFile) }
            }) { Text(if (downloadedApkFile.value != null) "安装" else "立即更新") }
        },
        dismissButton = { androidx.compose.material3.TextButton(enabled = !isDownloading.value, onClick = onDismiss) { Text("稍后") } },
    )
}
