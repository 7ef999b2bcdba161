package tv.own.owntv.core.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.player.MiniPlayerPosition
import tv.own.owntv.core.player.MiniPlayerSize
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.core.theme.UiZoom

/**
 * The app's device settings, kept in SharedPreferences. Each setting is a [StateFlow] read from
 * the preferences when the repository is created; its setter saves the value and then emits it.
 */
class SettingsRepository(context: Context) {
    enum class NavStyle { RAIL, FLOATING }
    enum class NavSize { SMALL, MEDIUM, LARGE }
    enum class NavLength { COMPACT, FULL }
    enum class LiveView { GUIDE, LIST }
    enum class ReminderMode { SWITCH, NOTIFY, ASK }
    enum class VodViewMode { GRID, LIST }
    enum class SortMode { PROVIDER, RECENT, NAME_ASC, NAME_DESC }
    enum class ResumeMode { ALWAYS, ASK }

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** One saved value: stored as a string under [key], null removes it so [default] applies again. */
    private inner class Setting<T>(
        private val key: String,
        default: T,
        private val decode: (String) -> T?,
        private val encode: (T) -> String? = { it?.toString() },
    ) {
        private val state = MutableStateFlow(prefs.getString(key, null)?.let(decode) ?: default)
        val flow: StateFlow<T> = state.asStateFlow()

        suspend fun set(value: T) {
            withContext(Dispatchers.IO) { prefs.edit().putString(key, encode(value)).commit() }
            state.value = value
        }
    }

    private fun bool(key: String, default: Boolean) = Setting(key, default, String::toBooleanStrictOrNull)
    private fun int(key: String, default: Int) = Setting(key, default, String::toIntOrNull)
    private inline fun <reified E : Enum<E>> enumSetting(key: String, default: E) =
        Setting(key, default, { name -> enumValues<E>().firstOrNull { it.name == name } }, { it.name })

    private val activeProfile = Setting("active_profile_id", -1L, String::toLongOrNull)
    val activeProfileId: StateFlow<Long> = activeProfile.flow
    suspend fun setActiveProfileId(id: Long) = activeProfile.set(id)

    /** Address of the panel's configuration; blank runs the step-by-step setup instead of the panel login. */
    private val panelConfig = Setting("panel_config_url", DEFAULT_PANEL_CONFIG_URL, { it })
    val panelConfigUrl: StateFlow<String> = panelConfig.flow
    suspend fun setPanelConfigUrl(url: String) = panelConfig.set(url)

    private val updateCheck = bool("update_check_on_start", true)
    val updateCheckOnStart: StateFlow<Boolean> = updateCheck.flow
    suspend fun setUpdateCheckOnStart(enabled: Boolean) = updateCheck.set(enabled)

    /** Accent colour as `#RRGGBB`, or null for the theme's own accent. */
    private val accent = Setting<String?>("custom_accent", null, { it })
    val customAccent: StateFlow<String?> = accent.flow
    suspend fun setCustomAccent(hex: String) = accent.set(hex)

    /** Auto-refresh choice per guide feed id; a feed without an entry is not refreshed on its own. */
    private val epgRefresh = Setting(
        "epg_auto_refresh",
        emptyMap<Long, EpgRefresh>(),
        { text ->
            text.split(';').filter { it.isNotEmpty() }.mapNotNull { entry ->
                val id = entry.substringBefore('=').toLongOrNull()
                val auto = EpgAutoRefresh.entries.firstOrNull { it.name == entry.substringAfter('=') }
                if (id == null || auto == null) null else id to EpgRefresh(auto)
            }.toMap()
        },
        { map -> map.entries.joinToString(";") { "${it.key}=${it.value.auto.name}" } },
    )
    val epgAutoRefresh: StateFlow<Map<Long, EpgRefresh>> = epgRefresh.flow
    private val epgRefreshLock = Mutex()
    suspend fun setEpgAutoRefresh(guideId: Long, refresh: EpgRefresh) = epgRefreshLock.withLock {
        epgRefresh.set(epgRefresh.flow.value + (guideId to refresh))
    }

    private val zoom = Setting("ui_zoom", UiZoom.DEFAULT, { it.toIntOrNull()?.let(UiZoom::clamp) })
    val uiZoom: StateFlow<Int> = zoom.flow
    suspend fun setUiZoom(percent: Int) = zoom.set(UiZoom.clamp(percent))

    private val font = Setting(
        "font_customization",
        FontCustomization(),
        { text ->
            text.substringBefore(':').toIntOrNull()?.let { size ->
                FontCustomization(text.substringAfter(':').ifEmpty { null }, size)
            }
        },
        { "${it.sizePercent}:${it.family.orEmpty()}" },
    )
    val fontCustomization: StateFlow<FontCustomization> = font.flow
    suspend fun setFontCustomization(customization: FontCustomization) = font.set(customization)

    private val animation = enumSetting("animation_level", AnimationLevel.FULL)
    val animationLevel: StateFlow<AnimationLevel> = animation.flow
    suspend fun setAnimationLevel(level: AnimationLevel) = animation.set(level)

    private val clock = Setting(
        "clock_colors",
        ClockColors(),
        { text ->
            val parts = text.split(',').map { it.toLongOrNull()?.toInt() }
            if (parts.size == 2 && parts.all { it != null }) ClockColors(parts[0]!!, parts[1]!!) else null
        },
        { "${it.time.toUInt()},${it.date.toUInt()}" },
    )
    val clockColors: StateFlow<ClockColors> = clock.flow
    suspend fun setClockColors(colors: ClockColors) = clock.set(colors)

    private val shortcutsOn = bool("remote_shortcuts_enabled", true)
    val remoteShortcutsEnabled: StateFlow<Boolean> = shortcutsOn.flow
    suspend fun setRemoteShortcutsEnabled(enabled: Boolean) = shortcutsOn.set(enabled)

    private val shortcuts = Setting(
        "remote_shortcut_bindings",
        emptyList<RemoteShortcutBinding>(),
        { text -> text.split(',').mapNotNull(RemoteShortcutBinding::parse) },
        { list -> list.joinToString(",") { it.encode() } },
    )
    val remoteShortcutBindings: StateFlow<List<RemoteShortcutBinding>> = shortcuts.flow
    suspend fun setRemoteShortcutBindings(bindings: List<RemoteShortcutBinding>) = shortcuts.set(bindings)

    private val miniSize = int("mini_player_size_pct", MiniPlayerSize.DEFAULT)
    val miniPlayerSizePct: StateFlow<Int> = miniSize.flow
    suspend fun setMiniPlayerSizePct(pct: Int) = miniSize.set(pct)

    /** A [MiniPlayerPosition] name; read it back with [MiniPlayerPosition.fromName]. */
    private val miniPosition = Setting("mini_player_position", MiniPlayerPosition.DEFAULT.name, { it })
    val miniPlayerPosition: StateFlow<String> = miniPosition.flow
    suspend fun setMiniPlayerPosition(position: String) = miniPosition.set(position)

    private val afr = bool("auto_frame_rate", false)
    val autoFrameRate: StateFlow<Boolean> = afr.flow
    suspend fun setAutoFrameRate(enabled: Boolean) = afr.set(enabled)

    /** True once the user has answered the auto-frame-rate prompt, so it is not asked again. */
    private val afrAsked = bool("auto_frame_rate_prompted", false)
    val autoFrameRatePrompted: StateFlow<Boolean> = afrAsked.flow
    suspend fun setAutoFrameRatePrompted() = afrAsked.set(true)

    private val tiles = int("multiview_tile_count", 4)
    val multiviewTileCount: StateFlow<Int> = tiles.flow
    suspend fun setMultiviewTileCount(count: Int) = tiles.set(count)

    private val recordWatching = bool("record_watching", true)
    val recordWatchingEnabled: StateFlow<Boolean> = recordWatching.flow
    suspend fun setRecordWatchingEnabled(enabled: Boolean) = recordWatching.set(enabled)

    private val liveViewSetting = enumSetting("live_view", LiveView.LIST)
    val liveView: StateFlow<LiveView> = liveViewSetting.flow
    suspend fun setLiveView(view: LiveView) = liveViewSetting.set(view)

    private val reminder = enumSetting("reminder_mode", ReminderMode.ASK)
    val reminderMode: StateFlow<ReminderMode> = reminder.flow
    suspend fun setReminderMode(mode: ReminderMode) = reminder.set(mode)

    /** Set while a backup restore has not finished; the text says what was left undone. */
    private val restoreMarker = Setting<String?>("incomplete_restore", null, { it })
    val incompleteRestore: StateFlow<String?> = restoreMarker.flow
    suspend fun setRestoreMarker(marker: String) = restoreMarker.set(marker)
    suspend fun clearRestoreMarker() = restoreMarker.set(null)

    /** Path of the user's background picture, or empty for none. */
    private val background = Setting("background_picture", "", { it })
    val backgroundPicture: StateFlow<String> = background.flow
    suspend fun setBackgroundPicture(path: String) = background.set(path)

    private val vodView = enumSetting("vod_view_mode", VodViewMode.GRID)
    val vodViewMode: StateFlow<VodViewMode> = vodView.flow

    private val episodeView = enumSetting("episode_view_mode", VodViewMode.GRID)
    val episodeViewMode: StateFlow<VodViewMode> = episodeView.flow

    /** ASK offers to resume a partly watched title; ALWAYS resumes it without asking. */
    private val resume = enumSetting("resume_mode", ResumeMode.ALWAYS)
    val resumeMode: StateFlow<ResumeMode> = resume.flow
    suspend fun setResumeMode(mode: ResumeMode) = resume.set(mode)

    /** Custom pane widths of the catalog screens, or null for their fixed layout. */
    private val shares = Setting<PanelShares?>(
        "panel_shares",
        null,
        { text ->
            val parts = text.split(',').mapNotNull(String::toIntOrNull)
            if (parts.size == 3) PanelShares(parts[0], parts[1], parts[2]) else null
        },
        { it?.let { s -> "${s.category},${s.list},${s.preview}" } },
    )
    val panelShares: StateFlow<PanelShares?> = shares.flow
    suspend fun setPanelShares(panel: PanelShares?) = shares.set(panel)

    /** Channel up/down move through lists (e.g. episodes) by the given number of rows. */
    private val chNav = bool("ch_nav_enabled", true)
    val chNavEnabled: StateFlow<Boolean> = chNav.flow
    suspend fun setChNavEnabled(enabled: Boolean) = chNav.set(enabled)

    private val chNavUp = int("ch_nav_up_skip", 5)
    val chNavUpSkip: StateFlow<Int> = chNavUp.flow
    suspend fun setChNavUpSkip(rows: Int) = chNavUp.set(rows)

    private val chNavDown = int("ch_nav_down_skip", 5)
    val chNavDownSkip: StateFlow<Int> = chNavDown.flow
    suspend fun setChNavDownSkip(rows: Int) = chNavDown.set(rows)

    /** Keys of the settings rows pinned to the quick settings page, in order. */
    private val pinned = Setting(
        "quick_pinned_keys",
        emptyList<String>(),
        { text -> text.split('\n').filter { it.isNotEmpty() } },
        { it.joinToString("\n") },
    )
    val quickPinnedKeys: StateFlow<List<String>> = pinned.flow
    suspend fun setQuickPinnedKeys(keys: List<String>) = pinned.set(keys)

    /** Playing hands the stream address to another app on the device. */
    private val externalPlayerSetting = bool("external_player", false)
    val externalPlayer: StateFlow<Boolean> = externalPlayerSetting.flow
    suspend fun setExternalPlayer(enabled: Boolean) = externalPlayerSetting.set(enabled)

    /** Address of the scores service (a public scores API, `<base>/<sport>/<league>/scoreboard`). */
    private val scoresUrl = Setting("sports_scores_url", DEFAULT_SPORTS_SCORES_URL, { it })
    val sportsScoresUrl: StateFlow<String> = scoresUrl.flow
    suspend fun setSportsScoresUrl(url: String) = scoresUrl.set(url)

    /** The followed leagues and teams and the sports options. */
    private val sports = Setting("sports_config", SportsConfig(), { SportsConfig.decode(it) }, { it.encode() })
    val sportsConfig: StateFlow<SportsConfig> = sports.flow
    suspend fun setSportsConfig(config: SportsConfig) = sports.set(config)

    /** Address of the update server (its latest release and packages). */
    private val updateServer = Setting("update_server_url", DEFAULT_UPDATE_SERVER_URL, { it })
    val updateServerUrl: StateFlow<String> = updateServer.flow
    suspend fun setUpdateServerUrl(url: String) = updateServer.set(url)

    /** The shell's navigation: rail or floating bar, its size and length, and when an idle rail hides (0 = never). */
    private val navStyleSetting = enumSetting("nav_style", NavStyle.RAIL)
    val navStyle: StateFlow<NavStyle> = navStyleSetting.flow
    suspend fun setNavStyle(style: NavStyle) = navStyleSetting.set(style)

    private val navSizeSetting = enumSetting("nav_size", NavSize.MEDIUM)
    val navSize: StateFlow<NavSize> = navSizeSetting.flow
    suspend fun setNavSize(size: NavSize) = navSizeSetting.set(size)

    private val navLengthSetting = enumSetting("nav_length", NavLength.FULL)
    val navLength: StateFlow<NavLength> = navLengthSetting.flow
    suspend fun setNavLength(length: NavLength) = navLengthSetting.set(length)

    private val navHideAfter = int("nav_hide_after_ms", 0)
    val navHideAfterMs: StateFlow<Int> = navHideAfter.flow
    suspend fun setNavHideAfterMs(ms: Int) = navHideAfter.set(ms)

    /** When the last backup was written, or null when there has been none. */
    private val lastBackup = Setting<Long?>("last_backup_at", null, String::toLongOrNull)
    val lastBackupAt: StateFlow<Long?> = lastBackup.flow
    suspend fun setLastBackupAt(at: Long) = lastBackup.set(at)

    /** The subtitle service: its address and the account signed in to it (blank = none). */
    private val subtitleService = Setting("subtitle_service_url", DEFAULT_SUBTITLE_SERVICE_URL, { it })
    val subtitleServiceUrl: StateFlow<String> = subtitleService.flow
    suspend fun setSubtitleServiceUrl(url: String) = subtitleService.set(url)

    private val subtitleUser = Setting("subtitle_username", "", { it })
    val subtitleUsername: StateFlow<String> = subtitleUser.flow

    private val subtitlePass = Setting("subtitle_password", "", { it })
    val subtitlePassword: StateFlow<String> = subtitlePass.flow
    suspend fun setSubtitleAccount(username: String, password: String) {
        subtitleUser.set(username)
        subtitlePass.set(password)
    }

    private val subtitleLang = Setting("subtitle_language", "en", { it })
    val subtitleLanguage: StateFlow<String> = subtitleLang.flow
    suspend fun setSubtitleLanguage(language: String) = subtitleLang.set(language)

    suspend fun setVodViewMode(mode: VodViewMode) = vodView.set(mode)
    suspend fun toggleVodViewMode() = setVodViewMode(if (vodViewMode.value == VodViewMode.GRID) VodViewMode.LIST else VodViewMode.GRID)

    /** How the film-and-series metadata service's data is used. */
    private val metadataModeSetting = enumSetting("metadata_mode", MetadataMode.ENRICH)
    val metadataMode: StateFlow<MetadataMode> = metadataModeSetting.flow
    suspend fun setMetadataMode(mode: MetadataMode) = metadataModeSetting.set(mode)

    /** Address of the film-and-series metadata service (TMDb-like API). */
    private val metadataUrl = Setting("metadata_service_url", DEFAULT_METADATA_URL, { it })
    val metadataServiceUrl: StateFlow<String> = metadataUrl.flow
    suspend fun setMetadataServiceUrl(url: String) = metadataUrl.set(url)

    /** The playlist the shell's sections show, by its id; 0 (or a playlist gone) means the first one. */
    private val activePlaylist = Setting("active_playlist_id", 0L, String::toLongOrNull)
    val activePlaylistId: StateFlow<Long> = activePlaylist.flow
    suspend fun setActivePlaylistId(id: Long) = activePlaylist.set(id)

    companion object {
        const val DEFAULT_SUBTITLE_SERVICE_URL = "https://subtitles.example/api"
        const val DEFAULT_METADATA_URL = "https://metadata.example/3"
        const val DEFAULT_PANEL_CONFIG_URL = "https://panel.example/api/index.php?action=getConfig"
        const val DEFAULT_SPORTS_SCORES_URL = "https://site.api.espn.com/apis/site/v2/sports"
        const val DEFAULT_UPDATE_SERVER_URL = "https://updates.owntv.example"
    }
}
