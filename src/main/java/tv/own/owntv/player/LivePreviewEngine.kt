/*
 * Delegates the PlaybackEngine interface to a private ExoPlaybackEngine and narrows its six phases
 * into four preview states, while tracking which item is playing. play records the item and sets
 * an error hook that logs against that item before loading; stop also clears the item.
 * ExoPreviewSurface connects the engine's video to a SurfaceView.
 */
package tv.own.owntv.player

import android.content.Context
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Plays a channel in a small surface, on its own ExoPlayer: the live list's preview and each multiview tile. */
class LivePreviewEngine(
    private val context: Context,
    private val exo: ExoPlaybackEngine = ExoPlaybackEngine(context),
) : PlaybackEngine by exo {
    enum class State { IDLE, LOADING, PLAYING, ERROR }

    private val stateFlow = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = stateFlow.asStateFlow()
    val streamChips: StateFlow<List<String>> = exo.streamChips
    private val currentItem = MutableStateFlow<PlayItem?>(null)
    val current: StateFlow<PlayItem?> = currentItem.asStateFlow()

    init {
        // Takes over the wrapped engine's onPhase. PAUSED is reported as PLAYING, because a
        // preview only distinguishes showing from not showing.
        exo.onPhase = { phase ->
            stateFlow.value = when (phase) {
                ExoPlaybackEngine.Phase.LOADING -> State.LOADING
                ExoPlaybackEngine.Phase.PLAYING, ExoPlaybackEngine.Phase.PAUSED -> State.PLAYING
                ExoPlaybackEngine.Phase.ERROR -> State.ERROR
                // A live stream that ends has dropped: nothing plays.
                ExoPlaybackEngine.Phase.IDLE, ExoPlaybackEngine.Phase.ENDED -> State.IDLE
            }
        }
    }

    fun play(item: PlayItem) {
        currentItem.value = item
        // The hook is set again on each play, so an error is logged against the item playing at
        // that moment.
        exo.onError = { message -> appendPlaybackError(context, item, message) }
        exo.load(item.url)
    }

    /**
     * Overrides the delegated stop so that current is also cleared.
     */
    override fun stop() {
        exo.stop()
        currentItem.value = null
    }

    internal fun attachSurface(view: SurfaceView) = exo.attachSurface(view)

    internal fun detachSurface(view: SurfaceView) = exo.detachSurface(view)
}

/** The video surface of a preview engine. */
@Composable
fun ExoPreviewSurface(engine: LivePreviewEngine, modifier: Modifier = Modifier) {
    // update attaches the engine to the view once it has been created, and onRelease detaches it
    // when the view leaves composition.
    AndroidView(
        factory = { SurfaceView(it) },
        modifier = modifier,
        update = { engine.attachSurface(it) },
        onRelease = { engine.detachSurface(it) },
    )
}
