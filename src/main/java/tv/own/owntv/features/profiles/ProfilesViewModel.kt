package tv.own.owntv.features.profiles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.settings.SettingsRepository

/** The profiles on this device and the one the app has loaded. */
class ProfilesViewModel(
    profileDao: ProfileDao,
    private val settings: SettingsRepository,
) : ViewModel() {
    private val all = profileDao.observeAll()

    /** Null until the profiles have been read once. */
    private val loadedList: StateFlow<List<ProfileEntity>?> =
        all.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val profiles: StateFlow<List<ProfileEntity>> =
        all.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val profilesLoaded: StateFlow<Boolean> =
        loadedList.map { it != null }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** The active profile's id once the profiles are read; null while none is active. */
    val loadedProfileId: StateFlow<Long?> =
        combine(loadedList, settings.activeProfileId) { list, active -> active.takeIf { list != null && it >= 0 } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    fun switchTo(profile: ProfileEntity) {
        viewModelScope.launch { settings.setActiveProfileId(profile.id) }
    }
}
