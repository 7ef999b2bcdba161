package tv.own.owntv.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.own.owntv.core.model.MediaType

/** The main player's two engines, and which one plays films and episodes (live plays on ExoPlayer). */
class PlaybackEngines(val exo: ExoPlaybackEngine, val mpv: MpvPlaybackEngine) {
    enum class Kind { EXO, MPV }

    private val vodFlow = MutableStateFlow(Kind.EXO)
    val vod: StateFlow<Kind> = vodFlow.asStateFlow()

    fun forType(type: MediaType): PlaybackEngine = if (type != MediaType.LIVE && vod.value == Kind.MPV) mpv else exo

    fun toggleVod() {
        vodFlow.value = if (vod.value == Kind.EXO) Kind.MPV else Kind.EXO
    }
}
