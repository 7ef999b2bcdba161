/*
 * Turns the active profile's sources into state flows for a live TV screen and drives the main
 * player and a preview engine. Sources feed channels and categories, which combine with
 * favourites, history, the selected key, the search and the sort into the rail, its counts and the
 * visible list. Focusing a channel starts its preview and loads its now/next, while every playback
 * request goes through playLive, playCatchupProgramme or playFrom. These set the shared timeshift
 * state and hand a PlayItem to the player. Archive addresses are rebuilt from the live address by
 * archiveUrl, and leftTimeshifted keeps where each channel was left behind live.
 */
package tv.own.owntv.features.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.set
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.live.EpgNowNext
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.settings.SettingsRepository.SortMode
import tv.own.owntv.player.DirectTuneResult
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.player.LiveProgramme
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlayItem

/**
 * Live TV over the active profile's imported sources: the category lists, search and sort, the
 * focused channel with its preview and guide, and what the player plays — a channel live, zapped,
 * tuned by number, or from the provider's archive (catch-up and timeshift).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class LiveViewModel(
    private val db: OwnTVDatabase,
    private val settings: SettingsRepository,
    private val epg: EpgRepository,
    private val player: OwnTVPlayer,
    val previewEngine: LivePreviewEngine,
    private val history: HistoryDao,
) : ViewModel() {
    private val catalog = db.catalogDao()

    /**
     * flatMapLatest drops the old profile's query when the profile changes; Eagerly keeps a value
     * that methods such as ensurePlaying can read without collecting, empty until the first
     * emission.
     */
    private val sources: StateFlow<List<SourceEntity>> = settings.activeProfileId
        .flatMapLatest { db.sourceDao().observeForProfile(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Every channel of the profile's sources, in the providers' order. */
    val allChannels: StateFlow<List<ChannelEntity>> = sources
        .mapLatest { list -> list.flatMap { catalog.channels(it.id) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Only LIVE categories, concatenated source by source in source order; each keeps its sourceId
     * so the rail can name its provider.
     */
    private val categories: StateFlow<List<CategoryEntity>> = sources
        .mapLatest { list -> list.flatMap { db.categoryDao().getForSource(it.id, MediaType.LIVE) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Filled only by reloadHistory, on a profile emission and after playLive records a view; its
     * order drives the History list and the RECENT sort, index 0 first.
     */
    private val historyIds = MutableStateFlow<List<Long>>(emptyList())
    /**
     * A set, for the membership tests in channelsOf and toggleFavorite.
     */
    val favoriteIds: StateFlow<Set<Long>> = settings.activeProfileId
        .flatMapLatest { db.favoriteDao().ids(it, MediaType.LIVE) }.map { it.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    private val _selectedKey = MutableStateFlow<LiveKey>(LiveKey.All)
    val selectedKey: StateFlow<LiveKey> = _selectedKey.asStateFlow()
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    private val _sort = MutableStateFlow(SortMode.PROVIDER)
    val sort: StateFlow<SortMode> = _sort.asStateFlow()

    /** The fixed lists, then the providers' folders; catch-up only when a channel has an archive. */
    val railItems: StateFlow<List<LiveRailItem>> = combine(categories, sources, allChannels) { cats, srcs, channels ->
        buildList {
            // The fixed keys always come first, in this order; Catchup takes the fourth place only
            // when some channel has an archive, so folders start at index 3 or 4.
            add(LiveRailItem(LiveKey.All))
            add(LiveRailItem(LiveKey.Favorites))
            add(LiveRailItem(LiveKey.History))
            if (channels.any { it.catchup }) add(LiveRailItem(LiveKey.Catchup))
            cats.forEach { c ->
                add(LiveRailItem(LiveKey.Folder(c.id), c.name, providerName = srcs.firstOrNull { it.id == c.sourceId }?.name, sourceId = c.sourceId))
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Each count runs the same channelsOf as selecting that key, so it matches the list before
     * search; every folder means one more pass over all channels.
     */
    val railCounts: StateFlow<Map<LiveKey, Int>> = combine(railItems, allChannels, favoriteIds, historyIds) { items, all, favs, hist ->
        items.associate { it.key to channelsOf(it.key, all, favs, hist).size }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** The selected list, narrowed by the search (name or number) and sorted. */
    val visibleChannels: StateFlow<List<ChannelEntity>> = combine(
        combine(allChannels, favoriteIds, historyIds, ::Triple),
        _selectedKey, _searchQuery, _sort,
    ) { (all, favs, hist), key, query, sort ->
        val q = query.trim()
        // A blank query after trim keeps everything; names match as a case-insensitive substring,
        // numbers only whole: "10" finds channel 10 but not 101.
        val list = channelsOf(key, all, favs, hist)
            .filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) || it.number?.toString() == q }
        // Sorting follows the filter; PROVIDER keeps channelsOf's order, which for History is the
        // history order.
        when (sort) {
            SortMode.PROVIDER -> list
            // The rank is the channel's place in the history list: with hist [7, 3], channel 7
            // ranks 0 and channel 3 ranks 1; unwatched channels get Int.MAX_VALUE and, since
            // sortedBy is stable, stay at the end in provider order.
            SortMode.RECENT -> list.sortedBy { hist.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }
            SortMode.NAME_ASC -> list.sortedBy { it.name.lowercase() }
            SortMode.NAME_DESC -> list.sortedByDescending { it.name.lowercase() }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The channel list as paging data. */
    val channels: Flow<PagingData<ChannelEntity>> = visibleChannels.map { PagingData.from(it) }

    /** The programme on air on each channel of the profile's sources, by channel id; read again on a category change and after a guide sync. */
    val nowProgrammes: StateFlow<Map<Long, XtEpgEntry>> = combine(sources, _selectedKey, epg.observeGuides()) { srcs, _, _ -> srcs }
        .mapLatest { srcs ->
            val now = System.currentTimeMillis()
            // The window [now, now + 1) picks the programmes covering this instant; when two of
            // one channel overlap it, associate keeps the last one.
            srcs.flatMap { catalog.sourceProgrammes(it.id, now, now + 1) }
                .associate { it.channelId to XtEpgEntry(it.title, it.startMs, it.stopMs, it.description) }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * The focused channel, distinct from the one the main player plays.
     */
    private val _previewChannel = MutableStateFlow<ChannelEntity?>(null)
    val previewChannel: StateFlow<ChannelEntity?> = _previewChannel.asStateFlow()
    private val _focusedNowNext = MutableStateFlow<EpgNowNext?>(null)
    val focusedNowNext: StateFlow<EpgNowNext?> = _focusedNowNext.asStateFlow()
    /**
     * Holds the latest now/next load so a slower, earlier load can be cancelled before it
     * overwrites the newer channel.
     */
    private var focusJob: Job? = null

    /**
     * The channel of the main player, live or from the archive; zapping, timeshift and reveal all
     * start from it.
     */
    private val _playingChannel = MutableStateFlow<ChannelEntity?>(null)
    val playingChannel: StateFlow<ChannelEntity?> = _playingChannel.asStateFlow()
    /**
     * Set only when playback moves to a different channel; previousChannel plays it live again.
     */
    private val _previousLiveChannel = MutableStateFlow<ChannelEntity?>(null)
    val previousLiveChannel: StateFlow<ChannelEntity?> = _previousLiveChannel.asStateFlow()
    private val _zapChannels = MutableStateFlow<List<ChannelEntity>>(emptyList())
    val zapChannels: StateFlow<List<ChannelEntity>> = _zapChannels.asStateFlow()

    /** Where the playing archive stream starts (epoch ms); null while the channel plays live. */
    private val _timeshiftStartMs = MutableStateFlow<Long?>(null)
    val timeshiftStartMs: StateFlow<Long?> = _timeshiftStartMs.asStateFlow()
    /**
     * True only after playCatchupProgramme; playFrom sets a start with this false, so a start with
     * false means free timeshift.
     */
    private val _catchupActive = MutableStateFlow(false)
    val catchupActive: StateFlow<Boolean> = _catchupActive.asStateFlow()
    /**
     * The playing channel's guide from the archive window's start to TIMELINE_AHEAD_MS ahead, each
     * marked as archived or not.
     */
    private val _timelineProgrammes = MutableStateFlow<List<LiveProgramme>>(emptyList())
    val timelineProgrammes: StateFlow<List<LiveProgramme>> = _timelineProgrammes.asStateFlow()
    /**
     * Epoch ms where this channel was left while timeshifted, offered when it plays live again.
     */
    private val _timeshiftResumeAt = MutableStateFlow<Long?>(null)
    val timeshiftResumeAt: StateFlow<Long?> = _timeshiftResumeAt.asStateFlow()
    /**
     * Channel id to the epoch ms position held when playLive left it timeshifted; goToLive and
     * dismissTimeshiftResume remove entries.
     */
    private val leftTimeshifted = HashMap<Long, Long>()
    /**
     * tryEmit never suspends; the one extra slot lets one event wait for a slow collector, a
     * second one meanwhile is dropped, and with no collector the event is lost.
     */
    private val _catchupUnavailable = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val catchupUnavailable: Flow<Unit> = _catchupUnavailable.asSharedFlow()

    private val _forceMpv = MutableStateFlow(false)
    val forceMpv: StateFlow<Boolean> = _forceMpv.asStateFlow()
    /**
     * playLive sets this to the opposite of _forceMpv; turning forcing off does not set it back
     * until the next playLive.
     */
    private val _liveOnExo = MutableStateFlow(false)
    val liveOnExo: StateFlow<Boolean> = _liveOnExo.asStateFlow()
    val externalPlayerOn: StateFlow<Boolean> = settings.externalPlayer
    val liveView: StateFlow<SettingsRepository.LiveView> = settings.liveView

    private val _showCategoryBrowser = MutableStateFlow(false)
    val showCategoryBrowser: StateFlow<Boolean> = _showCategoryBrowser.asStateFlow()
    private val _revealChannelId = MutableStateFlow<Long?>(null)
    val revealChannelId: StateFlow<Long?> = _revealChannelId.asStateFlow()
    /**
     * Kept in the order chosen; membership is by id.
     */
    private val _multiviewSelection = MutableStateFlow<List<ChannelEntity>>(emptyList())
    val multiviewSelection: StateFlow<List<ChannelEntity>> = _multiviewSelection.asStateFlow()

    init {
        // Each profile emission reloads history, so the History list and RECENT sort follow the
        // profile.
        viewModelScope.launch { settings.activeProfileId.collect { reloadHistory() } }
    }

    private suspend fun reloadHistory() {
        // Reads the profile through .value rather than the collected id.
        historyIds.value = history.getForProfileType(settings.activeProfileId.value, MediaType.LIVE).map { it.itemId }
    }

    private fun channelsOf(key: LiveKey, all: List<ChannelEntity>, favs: Set<Long>, hist: List<Long>): List<ChannelEntity> =
        when (key) {
            LiveKey.All -> all
            LiveKey.Favorites -> all.filter { it.id in favs }
            // History ids are mapped to channels in history order, dropping ids no longer loaded:
            // hist [9, 4, 12] with 12 gone gives channels 9 and 4.
            LiveKey.History -> all.associateBy { it.id }.let { byId -> hist.mapNotNull { byId[it] } }
            LiveKey.Catchup -> all.filter { it.catchup }
            is LiveKey.Folder -> all.filter { it.categoryId == key.id }
            is LiveKey.Custom -> emptyList()
        }

    fun selectCategory(key: LiveKey) {
        _selectedKey.value = key
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /** Provider order → recently watched → A–Z → Z–A → provider order. */
    fun toggleSort() {
        // Steps through the enum in declaration order and wraps: from the last entry, (3 + 1) % 4
        // gives PROVIDER again.
        _sort.value = SortMode.entries[(_sort.value.ordinal + 1) % SortMode.entries.size]
    }

    fun toggleFavorite(channel: ChannelEntity) {
        // The new state is the opposite of the current membership; the write happens in a
        // coroutine and favoriteIds follows through the DAO's flow.
        val on = channel.id !in favoriteIds.value
        viewModelScope.launch { db.favoriteDao().set(settings.activeProfileId.value, MediaType.LIVE, channel.id, on) }
    }

    /** The list's focus moved to [channel]: its guide loads and the preview plays it. */
    fun onChannelFocused(channel: ChannelEntity) {
        // Returns early only while the preview engine still plays this channel; if it has stopped,
        // focusing again restarts it.
        if (_previewChannel.value?.id == channel.id && previewEngine.current.value?.itemId == channel.id) return
        _previewChannel.value = channel
        // A channel without a stream address gets no preview but still gets its guide.
        playItem(channel)?.let { previewEngine.play(it) }
        focusJob?.cancel()
        // Cleared first so the previous channel's now/next never shows against the new one.
        _focusedNowNext.value = null
        focusJob = viewModelScope.launch { _focusedNowNext.value = epg.nowNext(channel.id) }
    }

    fun stopPreview() = previewEngine.stop()

    /** What the player is handed for [channel] live, or null when it has no address. */
    fun playItem(channel: ChannelEntity): PlayItem? =
        channel.streamUrl?.let { PlayItem(it, MediaType.LIVE, channel.id, channel.name, channel.sourceId) }

    /** Plays [channel] live unless it already plays live; [zap] is the list that zapping walks. */
    fun ensurePlaying(channel: ChannelEntity, zap: List<ChannelEntity>? = null) {
        // The zap list is the one passed, else the visible list when it holds the channel, else
        // all channels; it is set even when playback below is left alone.
        _zapChannels.value = zap ?: visibleChannels.value.takeIf { list -> list.any { it.id == channel.id } } ?: allChannels.value
        val playing = player.current.value
        // Skips only when this channel already plays live; the same channel while timeshifted
        // starts again live.
        if (_playingChannel.value?.id == channel.id && playing?.itemId == channel.id && _timeshiftStartMs.value == null) return
        playLive(channel)
    }

    private fun playLive(channel: ChannelEntity) {
        // Without an address nothing changes, not even the playing channel.
        val item = playItem(channel) ?: return
        val before = _playingChannel.value
        if (before != null && before.id != channel.id) {
            _previousLiveChannel.value = before
            // When leaving a timeshifted channel, its absolute position is the stream start plus
            // the player position: start at 10:00 and 15 minutes played stores 10:15.
            _timeshiftStartMs.value?.let { leftTimeshifted[before.id] = it + player.positionMs() }
        }
        _playingChannel.value = channel
        // The timeshift state is cleared before play so positionAt reads wall time for the live
        // stream.
        setTimeshift(null, catchup = false)
        _liveOnExo.value = !_forceMpv.value
        player.play(item)
        // Offers a return to where this channel was left timeshifted, null when it was left live.
        _timeshiftResumeAt.value = leftTimeshifted[channel.id]
        // Recording, reloading and the timeline run in one coroutine in turn, so the reload sees
        // the new record.
        viewModelScope.launch {
            history.record(WatchHistoryEntity(settings.activeProfileId.value, MediaType.LIVE, channel.id, System.currentTimeMillis()))
            reloadHistory()
            loadTimeline(channel)
        }
    }

    private fun setTimeshift(startMs: Long?, catchup: Boolean) {
        _timeshiftStartMs.value = startMs
        _catchupActive.value = catchup
    }

    private suspend fun loadTimeline(channel: ChannelEntity) {
        val now = System.currentTimeMillis()
        _timelineProgrammes.value = catalog.programmesBetween(channel.id, now - ARCHIVE_WINDOW_MS, now + TIMELINE_AHEAD_MS).map {
            // A programme is archived when the channel has catch-up and it lies wholly between the
            // window's start and now: at 12:00, 11:00–11:30 is archived, 11:30–12:30 is not.
            LiveProgramme(it.title, it.startMs, it.stopMs, channel.catchup && it.startMs >= now - ARCHIVE_WINDOW_MS && it.stopMs <= now)
        }
    }

    suspend fun ensurePlayingByIdAsync(id: Long, zap: List<ChannelEntity>? = null): Boolean {
        // Looks in the loaded list first and then the database; false only when neither has the
        // id.
        val channel = allChannels.value.firstOrNull { it.id == id } ?: catalog.channel(id) ?: return false
        ensurePlaying(channel, zap)
        return true
    }

    /** Back to the channel being watched: it keeps playing when it still is, else it starts again. */
    suspend fun returnToWatchedChannel(id: Long): Boolean =
        if (_playingChannel.value?.id == id && player.current.value?.itemId == id) true else ensurePlayingByIdAsync(id)

    /**
     * From the guide, zapping walks every channel rather than the filtered list.
     */
    fun watchFromGuide(channel: ChannelEntity) = ensurePlaying(channel, allChannels.value)

    /** The next ([delta] > 0) or an earlier channel of the zap list, wrapping at its ends. */
    fun zap(delta: Int) {
        val list = _zapChannels.value.ifEmpty { visibleChannels.value }
        // at is -1 when the playing channel is not in this list.
        val at = list.indexOfFirst { it.id == _playingChannel.value?.id }
        // Outside the list, a forward zap starts from -1 and a backward one from 0; a null index
        // leaves playback unchanged.
        val next = roundRobinIndex(if (at < 0 && delta > 0) -1 else at.coerceAtLeast(0), delta, list.size) ?: return
        playLive(list[next])
    }

    fun previousChannel() {
        // Plays the remembered channel live, which in turn remembers the current one as previous.
        _previousLiveChannel.value?.let { playLive(it) }
    }

    suspend fun tuneByNumber(number: Int): DirectTuneResult {
        // Numbers are searched across all sources in provider order, so when two share a number
        // the first wins.
        val channel = allChannels.value.firstOrNull { it.number == number } ?: return DirectTuneResult.NotFound(number)
        ensurePlaying(channel)
        return DirectTuneResult.Tuned(channel)
    }

    /** Plays [programme] of [channel] from the provider's archive, when it is there. */
    fun playCatchupProgramme(channel: ChannelEntity, programme: EpgProgrammeEntity) {
        val now = System.currentTimeMillis()
        // Rounded up to whole minutes: 45 min 30 s, 2,730,000 ms, becomes 46.
        val minutes = ((programme.stopMs - programme.startMs + 59_999) / 60_000).toInt()
        val url = archiveUrl(channel, programme.startMs, minutes)
        // Refused when there is no archive address, the programme has not started, or it started
        // before the archive window.
        if (url == null || programme.startMs >= now || programme.startMs < now - ARCHIVE_WINDOW_MS) {
            _catchupUnavailable.tryEmit(Unit)
            return
        }
        // The previous channel is remembered only when the channel changes; leftTimeshifted is not
        // written here.
        if (_playingChannel.value?.id != channel.id) _playingChannel.value?.let { _previousLiveChannel.value = it }
        _playingChannel.value = channel
        // The start is the programme's start so positionAt gives epoch ms within it; history is
        // not recorded for catch-up.
        setTimeshift(programme.startMs, catchup = true)
        player.play(PlayItem(url, MediaType.LIVE, channel.id, programme.title, channel.sourceId))
        viewModelScope.launch { loadTimeline(channel) }
    }

    /** Plays the playing channel from [startMs] on, up to now, from the archive. */
    private fun playFrom(startMs: Long) {
        val channel = _playingChannel.value ?: return
        val now = System.currentTimeMillis()
        // Clamped to the window, so a target older than the archive plays from its start.
        val start = startMs.coerceAtLeast(now - ARCHIVE_WINDOW_MS)
        // Within LIVE_EDGE_MS of now counts as live: a target 30 s back plays the live stream.
        if (start >= now - LIVE_EDGE_MS) return goToLive()
        // The length runs to now, rounded up: 90 min 10 s becomes 91.
        val url = archiveUrl(channel, start, ((now - start + 59_999) / 60_000).toInt())
        if (url == null) {
            _catchupUnavailable.tryEmit(Unit)
            return
        }
        setTimeshift(start, catchup = false)
        player.play(PlayItem(url, MediaType.LIVE, channel.id, channel.name, channel.sourceId))
    }

    /** Where the player is now, in epoch ms. */
    private fun positionAt(): Long = _timeshiftStartMs.value?.let { it + player.positionMs() } ?: System.currentTimeMillis()

    fun goToLive() {
        val channel = _playingChannel.value ?: return
        val item = playItem(channel) ?: return
        // Drops any stored resume point for this channel; the previous channel and history stay as
        // they are.
        setTimeshift(null, catchup = false)
        leftTimeshifted.remove(channel.id)
        player.play(item)
    }

    /**
     * STEP_SEC seconds back, 300, five minutes.
     */
    fun rewindLive() = scrubLive(-STEP_SEC)

    fun forwardLive() = scrubLive(STEP_SEC)

    /** Moves the playing position by [seconds] (back when negative) within the archive. */
    fun scrubLive(seconds: Int) {
        // With nothing playing, or a channel without catch-up, only the unavailable event is sent.
        if (_playingChannel.value?.catchup != true) {
            _catchupUnavailable.tryEmit(Unit)
            return
        }
        // Live at 12:00, a step back asks for 11:55; a step forward while live asks for a time
        // past now, which playFrom turns into goToLive.
        playFrom(positionAt() + seconds * 1000L)
    }

    /** Plays the playing channel from [minutes] ago. */
    fun jumpBackTo(minutes: Int) {
        if (_playingChannel.value?.catchup != true) {
            _catchupUnavailable.tryEmit(Unit)
            return
        }
        // 30 asks for now minus 1,800,000 ms, clamped by playFrom.
        playFrom(System.currentTimeMillis() - minutes * 60_000L)
    }

    /** The minutes one can jump back on the playing channel. */
    fun currentJumpOptions(): List<Int> =
        if (currentCatchupWindowSec() == 0) emptyList() else JUMP_MINUTES.filter { it * 60 <= currentCatchupWindowSec() }

    /**
     * The same window for every catch-up channel: 259,200 seconds, which makes all JUMP_MINUTES
     * options, up to 14,400 s, available.
     */
    fun currentCatchupWindowSec(): Int = if (_playingChannel.value?.catchup == true) (ARCHIVE_WINDOW_MS / 1000).toInt() else 0

    /** The stretches of the archive window that no guide programme covers, in epoch ms. */
    fun timeshiftGaps(): List<LongRange> {
        if (currentCatchupWindowSec() == 0) return emptyList()
        val now = System.currentTimeMillis()
        // The cursor starts at the window's start and moves past each programme's end.
        var cursor = now - ARCHIVE_WINDOW_MS
        val gaps = mutableListOf<LongRange>()
        for (p in _timelineProgrammes.value.sortedBy { it.startMs }) {
            if (p.startMs >= now) break
            // A gap is the stretch between the cursor and a later programme start, end excluded.
            if (p.startMs > cursor) gaps += cursor until p.startMs
            cursor = maxOf(cursor, p.stopMs)
        }
        // Whatever lies between the last covered time and now is a gap: with programmes [10, 20),
        // [15, 30), [40, 60) and a window [0, 50), the gaps are [0, 10) and [30, 40).
        if (cursor < now) gaps += cursor until now
        return gaps
    }

    fun resumeTimeshift() {
        val at = _timeshiftResumeAt.value ?: return
        // Cleared first so the offer is used once; playFrom clamps a point older than the window.
        _timeshiftResumeAt.value = null
        playFrom(at)
    }

    fun dismissTimeshiftResume() {
        // Forgets the stored position so the channel is not offered again when it next plays live.
        _playingChannel.value?.let { leftTimeshifted.remove(it.id) }
        _timeshiftResumeAt.value = null
    }

    fun toggleForceMpv() {
        _forceMpv.value = !_forceMpv.value
        // Forcing also clears liveOnExo at once; turning forcing off waits for the next playLive.
        if (_forceMpv.value) _liveOnExo.value = false
    }

    fun clearLiveOnExo() {
        _liveOnExo.value = false
    }

    fun setLiveView(view: SettingsRepository.LiveView) {
        viewModelScope.launch { settings.setLiveView(view) }
    }

    /** Shows [channel] in the list: its category stays when it holds the channel, else all channels. */
    fun revealChannel(channel: ChannelEntity) {
        // When the channel is not in the visible list, the search and category are reset so that
        // it is.
        if (visibleChannels.value.none { it.id == channel.id }) {
            _searchQuery.value = ""
            _selectedKey.value = LiveKey.All
        }
        // The screen scrolls to this id and calls onRevealed to clear it.
        _revealChannelId.value = channel.id
    }

    fun onRevealed() {
        _revealChannelId.value = null
    }

    /** Back from the full-screen player: the list goes to the channel that plays. */
    fun onFullscreenExited() {
        _playingChannel.value?.let { _revealChannelId.value = it.id }
    }

    fun showCategories() {
        _showCategoryBrowser.value = true
    }

    fun hideCategoryBrowser() {
        _showCategoryBrowser.value = false
    }

    fun toggleMultiviewSelection(channel: ChannelEntity) {
        val list = _multiviewSelection.value
        // A channel already chosen is removed by id; otherwise it is appended at the end.
        _multiviewSelection.value = if (list.any { it.id == channel.id }) list.filterNot { it.id == channel.id } else list + channel
    }

    fun clearMultiviewSelection() {
        _multiviewSelection.value = emptyList()
    }

    override fun onCleared() {
        // Only the preview is stopped here; the main player is not touched.
        previewEngine.stop()
    }

    companion object {
        /** How far back the providers' archives reach. */
        const val ARCHIVE_WINDOW_MS = 3 * 24 * 3_600_000L
        /**
         * How far ahead the timeline reads the guide.
         */
        private const val TIMELINE_AHEAD_MS = 6 * 3_600_000L
        /**
         * Targets closer to now than this play the live stream.
         */
        private const val LIVE_EDGE_MS = 60_000L
        private const val STEP_SEC = 300
        private val JUMP_MINUTES = listOf(5, 15, 30, 60, 120, 240)
        /**
         * Captures base, user, pass and the id before its extension; the greedy base makes the
         * last /live/ segment match, and an extension of letters or digits is required.
         */
        private val LIVE_PATH = Regex("""^(.*)/live/([^/]+)/([^/]+)/([^/.]+)\.[A-Za-z0-9]+$""")

        /**
         * The provider's archive address of [channel] from [startMs] for [minutes]: Xtream's
         * timeshift form, <base>/timeshift/<user>/<pass>/<minutes>/<yyyy-MM-dd:HH-mm>/<stream id>.ts,
         * read from the channel's live address; null when the channel has no archive.
         */
        fun archiveUrl(channel: ChannelEntity, startMs: Long, minutes: Int): String? {
            // Null when the channel has no catch-up, no address, or an address not of the live
            // form.
            if (!channel.catchup) return null
            val m = LIVE_PATH.matchEntire(channel.streamUrl ?: return null) ?: return null
            val (base, user, pass, id) = m.destructured
            // The start is written in UTC with a new formatter on each call.
            val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(startMs))
            // A length below one minute is raised to 1.
            return "$base/timeshift/$user/$pass/${minutes.coerceAtLeast(1)}/$start/$id.ts"
        }
    }
}
