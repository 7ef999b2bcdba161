package tv.own.owntv.features.epg

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.settings.SettingsRepository

/** A guide row: a channel and its programmes in the guide's window. */
data class GuideRow(val channel: ChannelEntity, val programmes: List<EpgProgrammeEntity>)

/** What a guide refresh matched: the channels that got programmes, of all guide channels. */
data class EpgMatchSummary(val matchedChannels: Int, val channels: Int)

/**
 * The TV guide over the active profile's sources: each channel with its programmes from a few
 * hours back to the hours ahead, narrowed by a category and a query (a channel's name or a
 * programme's title).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class EpgViewModel(
    private val db: OwnTVDatabase,
    private val settings: SettingsRepository,
    private val epg: EpgRepository,
    private val store: EpgSourceStore,
) : ViewModel() {
    private val catalog = db.catalogDao()
    private val reload = MutableStateFlow(0)

    private val sources: StateFlow<List<SourceEntity>> = settings.activeProfileId
        .flatMapLatest { db.sourceDao().observeForProfile(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val categories: StateFlow<List<CategoryEntity>> = sources
        .mapLatest { list -> list.flatMap { db.categoryDao().getForSource(it.id, MediaType.LIVE) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val allRows: StateFlow<List<GuideRow>> = combine(sources, reload, epg.observeGuides()) { list, _, _ -> list }
        .mapLatest { list ->
            val now = System.currentTimeMillis()
            list.flatMap { source ->
                val programmes = catalog.sourceProgrammes(source.id, now - BEHIND_MS, now + AHEAD_MS).groupBy { it.channelId }
                catalog.channels(source.id).map { GuideRow(it, programmes[it.id].orEmpty()) }
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    private val _categoryFilter = MutableStateFlow<Long?>(null)
    val categoryFilter: StateFlow<Long?> = _categoryFilter.asStateFlow()
    private val _tunedChannelId = MutableStateFlow<Long?>(null)
    val tunedChannelId: StateFlow<Long?> = _tunedChannelId.asStateFlow()

    /** The rows shown: a matching channel name keeps all its programmes, else only the matching titles. */
    val rows: StateFlow<List<GuideRow>> = combine(allRows, _query, _categoryFilter) { rows, query, category ->
        val q = query.trim()
        rows.filter { category == null || it.channel.categoryId == category }.mapNotNull { row ->
            when {
                q.isEmpty() || row.channel.name.contains(q, ignoreCase = true) -> row
                else -> row.copy(programmes = row.programmes.filter { it.title.contains(q, ignoreCase = true) })
                    .takeIf { it.programmes.isNotEmpty() }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _matchFinished = MutableSharedFlow<EpgMatchSummary>(extraBufferCapacity = 1)
    val matchFinished: Flow<EpgMatchSummary> = _matchFinished.asSharedFlow()

    fun setQuery(query: String) {
        _query.value = query
    }

    fun setCategoryFilter(categoryId: Long?) {
        _categoryFilter.value = categoryId
    }

    /** The guide opens on the channel that was tuned last. */
    fun noteChannelTuned(channel: ChannelEntity) {
        _tunedChannelId.value = channel.id
    }

    /** Loads the profile's guide feeds again and tells how many channels they matched. */
    fun refreshGuide() {
        viewModelScope.launch {
            val urls = sources.value.flatMap { epg.guideUrls(it) }.toSet()
            store.getAll().filter { it.url in urls }.forEach { epg.syncGuide(it.id) }
            reload.value++
            val now = System.currentTimeMillis()
            val guided = sources.value.flatMap { catalog.guideChannels(listOf(it.id)) }
            val matched = guided.count { catalog.programmesBetween(it.id, now - BEHIND_MS, now + AHEAD_MS).isNotEmpty() }
            _matchFinished.tryEmit(EpgMatchSummary(matched, guided.size))
        }
    }

    companion object {
        const val BEHIND_MS = 3 * 3_600_000L
        const val AHEAD_MS = 8 * 3_600_000L
    }
}
