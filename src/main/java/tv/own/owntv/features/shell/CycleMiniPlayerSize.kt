/*
 * Reads the current mini-player size percentage and saves the value MiniPlayerSize.next derives
 * from it.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.State
import tv.own.owntv.core.player.MiniPlayerSize
import tv.own.owntv.core.settings.SettingsRepository

/** Cycles the mini player's size to the next value. */
internal suspend fun cycleMiniPlayerSize(
    settingsRepo: SettingsRepository,
    miniSizePct: State<Int>,
) {
    // The State is only read here; the new size goes to settings, not into this State.
    val next = MiniPlayerSize.next(miniSizePct.value)
    settingsRepo.setMiniPlayerSizePct(next)
}
