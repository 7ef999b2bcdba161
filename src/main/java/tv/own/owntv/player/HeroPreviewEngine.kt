package tv.own.owntv.player

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Plays the home hero's channel or trailer in the background of the hero, on its own ExoPlayer. */
class HeroPreviewEngine(private val context: Context, val exo: ExoPlaybackEngine = ExoPlaybackEngine(context)) {
    private val currentItem = MutableStateFlow<PlayItem?>(null)
    val current: StateFlow<PlayItem?> = currentItem.asStateFlow()

    fun play(item: PlayItem) {
        currentItem.value = item
        exo.onError = { message -> appendPlaybackError(context, item, message) }
        exo.load(item.url)
    }

    fun stop() {
        exo.stop()
        currentItem.value = null
    }
}
