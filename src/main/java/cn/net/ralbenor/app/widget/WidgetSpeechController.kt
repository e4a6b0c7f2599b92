/*
 * Speaks an article's title and widget summary through one shared TextToSpeech engine, and stops
 * when the same article is tapped again. Every engine call and state change is posted to the main
 * looper. The engine is created on first use, and text requested before it is ready waits in
 * pendingText until the init callback passes it to speakNow.
 */
package cn.net.ralbenor.app.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Toast

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

import java.util.Locale

object WidgetSpeechController {
  private var tts: TextToSpeech? = null
  private var isReady = false
  /**
   * 0 means nothing is playing. Holding the article id lets a second tap on that article stop
   * playback instead of restarting it.
   */
  private var speakingPostId: Int = 0
  private val mainHandler = Handler(Looper.getMainLooper())
  fun stopIfSpeaking() {
    mainHandler.post {
      runCatching {
        if (tts?.isSpeaking == true) {
          tts?.stop()
        }
      }
      speakingPostId = 0
      pendingText = null
    }
  }

  fun toggleSpeak(context: Context, article: MinduArticle) {
    val appCtx = context.applicationContext
    val text = MinduRepository.extractWidgetTwoLineContent(article).let { "${article.title}。$it" }
    mainHandler.post {
      val currentSpeaking = runCatching { tts?.isSpeaking == true }.getOrDefault(false)
      // Only the article that is playing is stopped. A different article falls through and
      // replaces it.
      if (currentSpeaking && speakingPostId == article.id) {
        runCatching { tts?.stop() }
        speakingPostId = 0
        pendingText = null
        Toast.makeText(appCtx, "已停止朗读", Toast.LENGTH_SHORT).show()
        return@post
      }

      speakingPostId = article.id
      if (tts == null || !isReady) {
        // Queue the text until the engine has finished initialising; an engine that is still
        // initialising is kept, and only a missing one is created.
        pendingTitle = article.title
        pendingText = text
        if (tts == null) tts = TextToSpeech(appCtx) { status ->
          if (status == TextToSpeech.SUCCESS) {
            // A null engine counts as missing data, so the fallback locale is still tried.
            val result = tts?.setLanguage(Locale.CHINA) ?: TextToSpeech.LANG_MISSING_DATA
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
              tts?.setLanguage(Locale.CHINESE)
            }
            isReady = true
            val toRead = pendingText
            val title = pendingTitle
            pendingText = null
            if (!toRead.isNullOrBlank()) {
              speakNow(appCtx, title, toRead)
            }
          } else {
            isReady = false
            speakingPostId = 0
            // The failed engine is released, so the next tap creates a new one. This is posted
            // because an engine may fail inside its constructor, before it is assigned to tts.
            mainHandler.post { runCatching { tts?.shutdown() }; tts = null }
            Toast.makeText(appCtx, "系统语音引擎暂不可用", Toast.LENGTH_SHORT).show()
          }
        }
        return@post
      }

      speakNow(appCtx, article.title, text)
    }
  }

  private fun speakNow(context: Context, title: String, fullText: String) {
    runCatching {
      tts?.stop()
      // QUEUE_FLUSH drops any queued utterance, so only the latest article plays.
      tts?.speak(fullText, TextToSpeech.QUEUE_FLUSH, null, "mindu_widget_tts")
      Toast.makeText(context, "正在朗读：《$title》", Toast.LENGTH_SHORT).show()
    }.onFailure {
      // Clearing the id makes the next tap start speech rather than try to stop it.
      speakingPostId = 0
      Toast.makeText(context, "语音朗读启动失败", Toast.LENGTH_SHORT).show()
    }
  }

  private var pendingText: String? = null
  private var pendingTitle: String = ""
}
