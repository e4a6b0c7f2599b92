/*
 * Tears down text-to-speech when its DisposableEffect leaves composition: it cancels any pending
 * auto-speak, stops and shuts down the shared engine, then clears the speaking flag.
 */
package cn.net.ralbenor.app.ui

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

internal class ArticleTtsDisposable(
    private val scope: DisposableEffectScope,
    private val pendingAutoSpeak: MutableState<Boolean>,
    private val activeTts: Ref.ObjectRef<TextToSpeech?>,
    private val isSpeaking: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        pendingAutoSpeak.value = false
        scope.run {
            // runCatching swallows failures from stop or shutdown, so the speaking flag is still
            // reset; the engine reference itself is left in place.
            runCatching {
                activeTts.element?.stop()
                activeTts.element?.shutdown()
            }
        }
        isSpeaking.value = false
    }
}
