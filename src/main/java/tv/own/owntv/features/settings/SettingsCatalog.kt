/*
 * The rows of the Settings screen, by group: one row for each device setting the app reads that
 * no other screen lets the user set, in the row kinds of SettingRows.kt. A row's key is what the
 * pinned (quick) settings store; its title is what the settings search matches.
 */
package tv.own.owntv.features.settings

import androidx.annotation.StringRes
import kotlinx.coroutines.flow.StateFlow
import tv.own.owntv.R
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.settings.SettingsRepository.ReminderMode
import tv.own.owntv.core.settings.SettingsRepository.ResumeMode
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.core.theme.UiZoom
import tv.own.owntv.ui.components.OwnTVIcon

/** What an opening row shows. */
enum class SettingsPanel { SOURCES, NAVIGATION, SUBTITLES, SPORTS }

sealed class SettingItem(val key: String, @param:StringRes val title: Int, val icon: OwnTVIcon) {
    /** On or off; OK flips it. */
    class Toggle(
        key: String, title: Int, icon: OwnTVIcon,
        val read: (SettingsRepository) -> StateFlow<Boolean>,
        val write: suspend SettingsRepository.(Boolean) -> Unit,
    ) : SettingItem(key, title, icon)

    /** One of [options]; OK and Right take the next, Left the one before. */
    class Choice<T>(
        key: String, title: Int, icon: OwnTVIcon,
        val read: (SettingsRepository) -> StateFlow<T>,
        val options: List<T>,
        val label: (T) -> String,
        val write: suspend SettingsRepository.(T) -> Unit,
    ) : SettingItem(key, title, icon)

    /** Opens [panel]. */
    class Opens(key: String, title: Int, icon: OwnTVIcon, val panel: SettingsPanel) : SettingItem(key, title, icon)
}

class SettingsGroup(@param:StringRes val title: Int, val icon: OwnTVIcon, val items: List<SettingItem>)

/** An enum value as words: RAIL_ONLY gives "Rail only". */
internal fun Enum<*>.words(): String = name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

private fun <E : Enum<E>> enumChoice(
    key: String, title: Int, icon: OwnTVIcon, read: (SettingsRepository) -> StateFlow<E>, options: List<E>,
    write: suspend SettingsRepository.(E) -> Unit,
) = SettingItem.Choice(key, title, icon, read, options, { it.words() }, write)

private fun countChoice(
    key: String, title: Int, icon: OwnTVIcon, read: (SettingsRepository) -> StateFlow<Int>, options: List<Int>,
    write: suspend SettingsRepository.(Int) -> Unit,
) = SettingItem.Choice(key, title, icon, read, options, { "$it" }, write)

val settingsGroups: List<SettingsGroup> = listOf(
    SettingsGroup(
        R.string.settings_group_playback, OwnTVIcon.PLAY, listOf(
            enumChoice("resume_mode", R.string.settings_resume_mode, OwnTVIcon.PLAY_CIRCLE, { it.resumeMode }, ResumeMode.entries.toList()) { setResumeMode(it) },
            SettingItem.Toggle("external_player", R.string.settings_external_player, OwnTVIcon.EXTERNAL, { it.externalPlayer }) { setExternalPlayer(it) },
            SettingItem.Toggle("auto_frame_rate", R.string.settings_auto_frame_rate, OwnTVIcon.SPARKLE, { it.autoFrameRate }) { setAutoFrameRate(it) },
            SettingItem.Toggle("record_watching", R.string.settings_record_watching, OwnTVIcon.HISTORY, { it.recordWatchingEnabled }) { setRecordWatchingEnabled(it) },
            enumChoice("reminder_mode", R.string.settings_reminder_mode, OwnTVIcon.BELL, { it.reminderMode }, ReminderMode.entries.toList()) { setReminderMode(it) },
            countChoice("multiview_tiles", R.string.settings_multiview_tiles, OwnTVIcon.GRID, { it.multiviewTileCount }, listOf(2, 4, 9)) { setMultiviewTileCount(it) },
        ),
    ),
    SettingsGroup(
        R.string.settings_group_display, OwnTVIcon.IMAGE, listOf(
            countChoice("ui_zoom", R.string.settings_ui_zoom, OwnTVIcon.EXPAND, { it.uiZoom }, (UiZoom.MIN..UiZoom.MAX step 5).toList()) { setUiZoom(it) },
            enumChoice("animation_level", R.string.settings_animation_level, OwnTVIcon.SPARKLE, { it.animationLevel }, AnimationLevel.entries.toList()) { setAnimationLevel(it) },
            SettingItem.Opens("navigation", R.string.settings_navigation, OwnTVIcon.LIST, SettingsPanel.NAVIGATION),
        ),
    ),
    SettingsGroup(
        R.string.settings_group_remote, OwnTVIcon.SORT, listOf(
            SettingItem.Toggle("remote_shortcuts", R.string.settings_remote_shortcuts, OwnTVIcon.STAR, { it.remoteShortcutsEnabled }) { setRemoteShortcutsEnabled(it) },
            SettingItem.Toggle("ch_nav", R.string.settings_ch_nav, OwnTVIcon.SORT, { it.chNavEnabled }) { setChNavEnabled(it) },
            countChoice("ch_nav_up", R.string.settings_ch_nav_up, OwnTVIcon.CHEVRON, { it.chNavUpSkip }, listOf(1, 3, 5, 10, 20)) { setChNavUpSkip(it) },
            countChoice("ch_nav_down", R.string.settings_ch_nav_down, OwnTVIcon.CHEVRON_DOWN, { it.chNavDownSkip }, listOf(1, 3, 5, 10, 20)) { setChNavDownSkip(it) },
        ),
    ),
    SettingsGroup(
        R.string.settings_group_sources, OwnTVIcon.PLAYLIST, listOf(
            SettingItem.Opens("manage_sources", R.string.settings_manage_sources, OwnTVIcon.PLAYLIST, SettingsPanel.SOURCES),
            SettingItem.Opens("subtitle_service", R.string.settings_subtitle_service, OwnTVIcon.SUBTITLE, SettingsPanel.SUBTITLES),
        ),
    ),
    SettingsGroup(
        R.string.settings_group_system, OwnTVIcon.SETTINGS, listOf(
            SettingItem.Toggle("update_check", R.string.settings_update_check, OwnTVIcon.REFRESH, { it.updateCheckOnStart }) { setUpdateCheckOnStart(it) },
        ),
    ),
    SettingsGroup(
        R.string.sports_settings_title, OwnTVIcon.SPARKLE, listOf(
            SettingItem.Opens("sports_settings", R.string.sports_settings_title, OwnTVIcon.SPARKLE, SettingsPanel.SPORTS),
        ),
    ),
)

/** Every row of every group. */
val allSettingItems: List<SettingItem> get() = settingsGroups.flatMap { it.items }
