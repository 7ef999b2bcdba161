/*
 * Private extension properties here forward reads and writes to the value of Compose State,
 * MutableState and MutableLongState holders, so the shell's holders can be used with plain
 * property syntax. Those declared on State only have getters, so through them callers can only
 * observe the value, while those on MutableState also have setters. Reading any of them during
 * composition subscribes the reader, and assigning one schedules recomposition of those readers.
 * The one function, playbackSessionEffect, registers a previous-channel callback on the playback
 * session and clears it on dispose, so it has to run inside a DisposableEffect whose scope it
 * receives.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.settings.ClockColors
import tv.own.owntv.core.settings.RemoteShortcutBinding
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.shell.components.SettingsStart
import tv.own.owntv.player.LiveProgramme
import tv.own.owntv.player.PlaybackSession

// Read/write accessors for the Compose state holders that back the shell's delegated state.
private var MutableLongState.OwnTVShell_railKeyAt: Long
    get() = longValue
    set(v) { longValue = v }

/**
 * The getter and setter do no checking or conversion, so every rule about which layer may take
 * focus is kept by the callers that assign it.
 */
private var MutableState<ShellLayer>.OwnTVShell_focusedLayer: ShellLayer
    get() = value
    set(v) { value = v }

/**
 * Each dialog flag is its own Boolean holder, and nothing here stops several of them from being
 * true at the same time.
 */
private var MutableState<Boolean>.OwnTVShell_showExit: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.OwnTVShell_showAvatarPicker: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.OwnTVShell_showAvatarChooser: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.OwnTVShell_showPlaylistPicker: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<PlayerMode>.OwnTVShell_playerMode: PlayerMode
    get() = value
    set(v) { value = v }
/**
 * The type is nullable, so null is a valid stored value and every reader must handle it.
 */
private var MutableState<Long?>.OwnTVShell_liveBrowseReturnId: Long?
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.OwnTVShell_openEpgAdd: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.OwnTVShell_restoreFocus: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<MainSection?>.OwnTVShell_searchReturn: MainSection?
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.OwnTVShell_restoreTrendingSearchFocus: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.OwnTVShell_trendingSearchActive: Boolean
    get() = value
    set(v) { value = v }
/**
 * This holder is typed as State, so the extension has no setter; a new value can only come from
 * whoever owns the underlying state.
 */
private val State<Boolean>.OwnTVShell_remoteShortcutsEnabled: Boolean
    get() = value
private val State<ClockColors>.OwnTVShell_clockColors: ClockColors
    get() = value
private val State<List<RemoteShortcutBinding>>.OwnTVShell_remoteShortcutBindings: List<RemoteShortcutBinding>
    get() = value
/**
 * The percentage is returned as stored, with no range clamping applied here.
 */
private val State<Int>.OwnTVShell_miniSizePct: Int
    get() = value
private val State<String>.OwnTVShell_miniPosName: String
    get() = value
private val State<Boolean>.OwnTVShell_ambientGlowEnabled: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_ambientGlowPulse: Boolean
    get() = value

private val State<AnimationLevel>.OwnTVShell_shellAnimationLevel: AnimationLevel
    get() = value
private val State<SettingsRepository.NavStyle>.OwnTVShell_navStyle: SettingsRepository.NavStyle
    get() = value
private val State<SettingsRepository.NavSize>.OwnTVShell_navSize: SettingsRepository.NavSize
    get() = value
private val State<SettingsRepository.NavSize>.OwnTVShell_navWiden: SettingsRepository.NavSize
    get() = value
private val State<SettingsRepository.NavLength>.OwnTVShell_navLength: SettingsRepository.NavLength
    get() = value
private val State<Int>.OwnTVShell_navHideAfterMs: Int
    get() = value
private val State<Map<MainSection, Int>>.OwnTVShell_railCounts: Map<MainSection, Int>
    get() = value

private val State<RailDetails>.OwnTVShell_railDetails: RailDetails
    get() = value

// Per-section entry handlers.
private var MutableState<() -> Boolean>.OwnTVShell_homeEntry: () -> Boolean
    get() = value
    set(v) { value = v }
/**
 * Each entry handler is a function stored in state, so a section can replace its handler at
 * runtime by assigning a new lambda. Reading the property returns the current lambda, and the
 * caller invokes it separately to get the Boolean.
 */
private var MutableState<() -> Boolean>.OwnTVShell_guideEntry: () -> Boolean
    get() = value
    set(v) { value = v }
private var MutableState<() -> Boolean>.OwnTVShell_vodEntry: () -> Boolean
    get() = value
    set(v) { value = v }
private var MutableState<() -> Boolean>.OwnTVShell_downloadsEntry: () -> Boolean
    get() = value
    set(v) { value = v }
private var MutableState<() -> Boolean>.OwnTVShell_moreEntry: () -> Boolean
    get() = value
    set(v) { value = v }
private var MutableState<() -> Boolean>.OwnTVShell_sportsEntry: () -> Boolean
    get() = value
    set(v) { value = v }

private var MutableState<SettingsStart>.OwnTVShell_settingsStart: SettingsStart
    get() = value
    set(v) { value = v }

/**
 * The Rect is replaced as a whole, so readers see new bounds only when the setter is called with a
 * new Rect.
 */
private var MutableState<Rect>.OwnTVShell_playlistPillBounds: Rect
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.OwnTVShell_miniHasFocus: Boolean
    get() = value
    set(v) { value = v }

private val State<SubtitleController.Context>.OwnTVShell_subtitleContext: SubtitleController.Context
    get() = value
private var MutableState<Boolean>.OwnTVShell_showSubtitleSearch: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.OwnTVShell_showLocalSubPicker: Boolean
    get() = value
    set(v) { value = v }

/**
 * This is a read-only Long timestamp, while the matching notice flag below stays writable so the
 * shell can record that the notice was shown.
 */
private val State<Long>.OwnTVShell_budgetRefusedAt: Long
    get() = value
private var MutableState<Boolean>.OwnTVShell_budgetNoticeShown: Boolean
    get() = value
    set(v) { value = v }

/**
 * Hooks the live "previous channel" action into the playback session while the
 * effect is active, and releases it again on dispose.
 */
private fun playbackSessionEffect(
    playbackSession: PlaybackSession,
    liveVm: LiveViewModel,
    disposableEffect: DisposableEffectScope,
): DisposableEffectResult = run {
    // Registration happens as soon as the effect body runs. The lambda captures liveVm, so it
    // calls previousChannel on the view model that was passed in when the effect started.
    playbackSession.setLivePrevious { liveVm.previousChannel() }
    // Passing null on dispose clears the callback, so the session stops holding the lambda and the
    // view model it captures once the effect leaves composition or restarts with new keys.
    disposableEffect.onDispose { playbackSession.setLivePrevious(null) }
}

private val State<Boolean>.OwnTVShell_liveCanZap: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_liveOnExo: Boolean
    get() = value
private val State<ChannelEntity?>.OwnTVShell_previousLiveChannel: ChannelEntity?
    get() = value
private val State<Boolean>.OwnTVShell_catchupActive: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_vodExoActive: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_autoFrameRate: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_afrMatchResolution: Boolean
    get() = value
private val State<Int>.OwnTVShell_afrPauseSecs: Int
    get() = value
private val State<Boolean>.OwnTVShell_afrPrompted: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_directTuneEnabled: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_canRewindLive: Boolean
    get() = value

private val State<Boolean>.OwnTVShell_onLocalCopy: Boolean
    get() = value
private val State<Boolean>.OwnTVShell_timeshifted: Boolean
    get() = value
/**
 * A nullable section: null means no section is stored.
 */
private var MutableState<MainSection?>.OwnTVShell_zapSource: MainSection?
    get() = value
    set(v) { value = v }
private val State<List<LiveProgramme>>.OwnTVShell_timelineProgrammes: List<LiveProgramme>
    get() = value
/**
 * Both list overlays use separate Boolean holders, so showing one does not clear the other unless
 * the callers do it.
 */
private var MutableState<Boolean>.OwnTVShell_showChannelList: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.OwnTVShell_showHistoryList: Boolean
    get() = value
    set(v) { value = v }

// ── Multi-view (live grid) ───────────────────────
private val State<Boolean>.OwnTVShell_multiviewEnabled: Boolean
    get() = value
