package tv.own.owntv.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Plays the home hero's channel or trailer in the background of the hero. */
class HeroPreviewEngine {
    val current: StateFlow<PlayItem?> = MutableStateFlow(null)

    fun play(item: PlayItem) {}
    fun stop() {}
}
