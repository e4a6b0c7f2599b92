/*
 * Compose disposal handler that cancels pending auto-speech, stops and shuts down the shared
 * speech engine, and clears the speaking flag.
 */
package cn.net.ralbenor.app.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

private class TtsDisposeEffect(
    private val scope: DisposableEffectScope,
    private val pendingAutoSpeak: MutableState<Boolean>,
    private val activeTts: Ref.ObjectRef<TextToSpeech?>,
    private val isSpeaking: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        pendingAutoSpeak.value = false
        // Failures while stopping or releasing the speech engine are ignored.
        runCatching {
            // Stop precedes shutdown; both are skipped if the reference is null.
            activeTts.element?.stop()
            activeTts.element?.shutdown()
        }
        // Runs even if stop or shutdown throws, being outside runCatching.
        isSpeaking.value = false
    }
}
