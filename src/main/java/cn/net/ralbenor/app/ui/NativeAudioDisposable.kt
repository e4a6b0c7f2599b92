/*
 * Works as the result of a DisposableEffect. It clears both play flags before touching the player,
 * and it nulls the shared player state last.
 */
package cn.net.ralbenor.app.ui

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** [DisposableEffectScope.onDispose] 里停止并释放 MediaPlayer，同时重置播放相关的 state。 */
class NativeAudioDisposable(
    private val scope: DisposableEffectScope,
    private val playWhenPreparedState: MutableState<Boolean>,
    private val isPlayingState: MutableState<Boolean>,
    private val mp: MediaPlayer,
    private val mediaPlayerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        playWhenPreparedState.value = false
        isPlayingState.value = false
        // runCatching absorbs errors from a player in an invalid state, so the state reset below
        // always runs.
        runCatching {
            if (mp.isPlaying) {
                mp.stop()
            }
            mp.release()
        }
        mediaPlayerState.value = null
    }
}
