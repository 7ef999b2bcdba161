package tv.own.owntv.features.profiles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.settings.SettingsRepository

/** The profiles on this device and the one the app has loaded, read together. */
class ProfilesViewModel(
    profileDao: ProfileDao,
    private val settings: SettingsRepository,
) : ViewModel() {
    /** The profiles with the active one's id (null while none is active); null until first read. */
    data class Loaded(val profiles: List<ProfileEntity>, val loadedProfileId: Long?)

    val loaded: StateFlow<Loaded?> =
        combine(profileDao.observeAll(), settings.activeProfileId) { list, active -> Loaded(list, active.takeIf { it >= 0 }) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    fun switchTo(profile: ProfileEntity) {
        viewModelScope.launch { settings.setActiveProfileId(profile.id) }
    }
}
