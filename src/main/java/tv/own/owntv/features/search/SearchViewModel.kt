/*
 * Keeps the search text in a state flow and turns it, together with the ids of the active
 * profile's sources, into results from the search reader. A change of either the query or the
 * profile's sources starts a new search and cancels one still running. The results are shared
 * while the screen collects them and kept five seconds after the last collector leaves, then start
 * again from empty results.
 */
package tv.own.owntv.features.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import tv.own.owntv.core.content.SearchReader
import tv.own.owntv.core.content.SearchResults
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.settings.SettingsRepository

/** The search screen's state: the query the shell sets or clears, and what it finds. */
@OptIn(ExperimentalCoroutinesApi::class)
class SearchViewModel(
    private val profileDao: ProfileDao,
    private val sourceDao: SourceDao,
    private val categoryDao: CategoryDao,
    private val settingsRepository: SettingsRepository,
    private val searchReader: SearchReader,
    private val metadataRepository: MetadataRepository,
) : ViewModel() {
    /**
     * Starts empty, so the screen shows its hint until a query is set.
     */
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query

    /** The active profile's playlists. */
    private val sourceIds = settingsRepository.activeProfileId
        .flatMapLatest { sourceDao.observeForProfile(it) }

    /** Matches of the query in the active profile's playlists; a new query replaces a running search. */
    val results: StateFlow<SearchResults> = combine(_query, sourceIds) { query, sources -> query to sources.map { it.id } }
        .mapLatest { (query, ids) -> searchReader.search(ids, query) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SearchResults())

    /**
     * Nothing is trimmed or delayed here: each keystroke is a new query, and mapLatest drops the
     * search for the previous one.
     */
    fun setQuery(query: String) {
        _query.value = query
    }
}
