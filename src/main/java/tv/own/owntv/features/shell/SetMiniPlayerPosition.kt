/*
 * Saves the mini-player position that follows the given one.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.core.player.MiniPlayerPosition
import tv.own.owntv.core.settings.SettingsRepository

/** Moves the mini player on to the next position. */
internal suspend fun setMiniPlayerPosition(
    settingsRepo: SettingsRepository,
    miniPos: MiniPlayerPosition,
) {
    val next = miniPos.next()
    // The position is stored in settings by its name string, not as the object itself.
    settingsRepo.setMiniPlayerPosition(next.name)
}
