package tv.own.owntv.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Plays a channel in a small surface: the live list's preview and each multiview tile. */
class LivePreviewEngine {
    enum class State { IDLE, LOADING, PLAYING, ERROR }

    val state: StateFlow<State> = MutableStateFlow(State.IDLE)
    val streamChips: StateFlow<List<String>> = MutableStateFlow(emptyList())
    val current: StateFlow<PlayItem?> = MutableStateFlow(null)

    fun play(item: PlayItem) {}
    fun stop() {}
    fun enterAudioOnly() {}
    fun exitAudioOnly() {}
}

/** The video surface of a preview engine. */
@Composable
fun ExoPreviewSurface(engine: LivePreviewEngine, modifier: Modifier = Modifier) {}
