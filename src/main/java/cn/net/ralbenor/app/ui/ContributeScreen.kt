/*
 * The contribute screen (欢迎投稿): a form with the fields of LocalSubmissionItem, and the list of past
 * submissions. A submission is kept on the device only, as JSON in the "mindu_online_prefs" shared
 * preferences; the app names no server route for it.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.ralbenor.app.model.MinduPresetCategories
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Key under which the whole submission list is stored as one JSON array string in
 * "mindu_online_prefs". loadLocalSubmissions and saveLocalSubmissions both use it, so changing it
 * leaves earlier submissions unread by this screen.
 */
private const val SUBMISSIONS_KEY = "local_submissions_v1"

/** 投稿页：填写署名、邮箱、标题、栏目、标签、正文与图片，保存在本机并列出以往投稿。 */
@Composable
fun ContributeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Preferences are read once, when the screen enters composition. From then on subs is what the
    // screen shows, and each save writes this whole list back.
    val subs = remember { mutableStateOf(loadLocalSubmissions(context)) }
    val author = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    // The first preset category starts selected. The chip row can only swap it for another preset
    // name, so a saved item always carries one of those names.
    val category = remember { mutableStateOf(MinduPresetCategories.allCategories.first().name) }
    val tags = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val imageCount = remember { mutableIntStateOf(0) }
    val tip = remember { mutableStateOf("") }
    // GetMultipleContents returns the list of picked items, and only its size is kept. A second
    // pick replaces the count instead of adding to it, and cancelling the picker returns an empty
    // list, which sets the count to 0.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { imageCount.intValue = it.size }
    // Shared builder for the text fields. Each call binds one MutableState for reading and
    // writing, and lines sets the minimum height: 1 for the short fields and 6 for the body.
    val field: @Composable (String, MutableState<String>, Int) -> Unit = { label, state, lines ->
        OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, minLines = lines)
    }
    // Takes the system back press while this screen is composed, so back closes the form through
    // onBack.
    BackHandler(onBack = onBack)
    LazyColumn(
        Modifier.fillMaxSize().background(Color(0xFFF4F6F8)).statusBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The fixed string keys "header" and "form" stay apart from the submission rows, which use
        // each item's id as their key.
        item(key = "header") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onBack, content = ComposableSingletonsMinduAppScreen.backToListLabel)
                Text("欢迎投稿", color = Color(0xFF1F2937), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFF0698E4).copy(alpha = 0.12f), content = contributeSiteBadge)
            }
        }
        item(key = "form") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                field("署名", author, 1)
                field("邮箱", email, 1)
                field("标题", title, 1)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    MinduPresetCategories.allCategories.forEach { c ->
                        FilterChip(selected = category.value == c.name, onClick = { category.value = c.name }, label = { Text(c.name) })
                    }
                }
                field("标签", tags, 1)
                field("正文", content, 6)
                // After a pick the label shows the count; for example, three picked images give
                // "已选 3 张图片".
                TextButton(onClick = { pickImages.launch("image/*") }) { Text(if (imageCount.intValue > 0) "已选 ${imageCount.intValue} 张图片" else "添加图片") }
                // Only title and body are required; author, email and tags may be blank. The id is
                // the current time in milliseconds as text and also serves as the row key. The
                // body is trimmed and cut to 120 characters, so a 300-character body keeps its
                // first 120. The new item is put first, so the list stays newest first, and then
                // the whole list is saved.
                Button(onClick = {
                    if (title.value.isBlank() || content.value.isBlank()) {
                        tip.value = "请填写标题和正文"
                        return@Button
                    }
                    val item = LocalSubmissionItem(
                        id = System.currentTimeMillis().toString(), authorName = author.value.trim(), email = email.value.trim(),
                        title = title.value.trim(), categoryName = category.value, tags = tags.value.trim(),
                        contentPreview = content.value.trim().take(120), imageCount = imageCount.intValue,
                        date = SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date()), status = "已保存在本机",
                    )
                    subs.value = listOf(item) + subs.value
                    saveLocalSubmissions(context, subs.value)
                    // 署名与邮箱留作下次投稿
                    title.value = ""; tags.value = ""; content.value = ""; imageCount.intValue = 0
                    tip.value = "✓ 投稿已保存"
                }) { Text("提交投稿") }
                // The tip stays on screen until the next press of the button replaces it.
                if (tip.value.isNotEmpty()) Text(tip.value, color = Color(0xFF0698E4), fontSize = 13.sp)
                if (subs.value.isNotEmpty()) Text("我的投稿", color = Color(0xFF1F2937), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Each row receives the full list and its own index, and reads its item from subs.value.
        itemsIndexed(subs.value, key = { _, s -> s.id }) { i, _ ->
            SubmissionItemContent(subs.value, i, Color.White, Color(0xFF1F2937), Color(0xFF6B7280))
        }
    }
}

private fun loadLocalSubmissions(context: Context): List<LocalSubmissionItem> {
    // A missing key returns an empty list before any parsing.
    val raw = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE).getString(SUBMISSIONS_KEY, null) ?: return emptyList()
    // Stored text that does not parse as a JSON array counts as an empty array, so the screen
    // opens with no past submissions instead of failing.
    val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
    // The field names must match those written by saveLocalSubmissions. optString and optInt fill
    // an absent field with "" and 0, so entries that lack a field still load.
    return (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
        LocalSubmissionItem(
            o.optString("id"), o.optString("authorName"), o.optString("email"), o.optString("title"), o.optString("categoryName"),
            o.optString("tags"), o.optString("contentPreview"), o.optInt("imageCount"), o.optString("date"), o.optString("status"),
        )
    }
}

private fun saveLocalSubmissions(context: Context, items: List<LocalSubmissionItem>) {
    // Builds one object per item in list order, so the stored array keeps the newest-first order
    // that the screen shows.
    val arr = JSONArray()
    items.forEach { s ->
        arr.put(JSONObject().put("id", s.id).put("authorName", s.authorName).put("email", s.email).put("title", s.title)
            .put("categoryName", s.categoryName).put("tags", s.tags).put("contentPreview", s.contentPreview)
            .put("imageCount", s.imageCount).put("date", s.date).put("status", s.status))
    }
    // apply() writes in the background. subs already holds the new list, so the form does not wait
    // for the disk.
    context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE).edit().putString(SUBMISSIONS_KEY, arr.toString()).apply()
}
