/*
 * Cleanup for an audio card's effect: clears both play flags, then stops and frees the player and
 * drops the shared player reference.
 */
package cn.net.ralbenor.app.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** [NativeAudioBlockCard] 内 DisposableEffect 的 onDispose：重置播放状态，停止并释放播放器。 */
class NativeAudioBlockCardDisposable(
    private val scope: DisposableEffectScope,
    private val playWhenPrepared: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val mp: MediaPlayer,
    private val mediaPlayer: MutableState<MediaPlayer?>,
) : DisposableEffectResult {

    override fun dispose() {
        // Flags are reset first, so the UI shows playback as stopped even if stopping or releasing
        // fails.
        playWhenPrepared.value = false
        isPlaying.value = false
        // runCatching keeps a failure in stop or release from aborting disposal, so the shared
        // reference below is still cleared.
        runCatching {
            if (mp.isPlaying) mp.stop()
            mp.release()
        }
        mediaPlayer.value = null
    }
}
