/*
 * Recomputes the provider-login flag from the profile load state and stores it in the shared
 * Compose state.
 */
package tv.own.owntv

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.features.profiles.providerLoginRequired

// Keep the flag in lockstep with the loaded profile list.
internal suspend fun updateProviderLoginRequired(
    profilesLoaded: Boolean,
    loadedProfileId: Long?,
    profiles: List<ProfileEntity>,
    loginRequiredState: MutableState<Boolean>,
) {
    // The flag's current value is passed in too, and the profiles are reduced to their ids.
    loginRequiredState.value = providerLoginRequired(
        loginRequiredState.value,
        profilesLoaded,
        loadedProfileId,
        profiles.map { it.id },
    )
}
