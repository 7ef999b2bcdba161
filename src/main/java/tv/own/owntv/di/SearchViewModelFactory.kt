/*
 * Builds the search screen's view model by resolving six stores and repositories from a
 * dependency-injection scope and passing them in by name. Nothing is cached here, so the scope
 * decides whether each dependency is shared or created anew.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.core.content.SearchReader
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.search.SearchViewModel

// Koin factory that builds a SearchViewModel from the dependencies in the scope.
class SearchViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    /**
     * Every argument comes from scope, not from params, and each call constructs a new
     * SearchViewModel; if any of the six types is not registered in the scope, the Koin lookup
     * throws before the view model exists.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = SearchViewModel(
        profileDao = scope.get<ProfileDao>(),
        sourceDao = scope.get<SourceDao>(),
        categoryDao = scope.get<CategoryDao>(),
        settingsRepository = scope.get<SettingsRepository>(),
        searchReader = scope.get<SearchReader>(),
        metadataRepository = scope.get<MetadataRepository>(),
    )
}
