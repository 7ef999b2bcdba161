/*
 * Switches to the single-account profile when it differs from the loaded one, unless a provider
 * login is pending.
 */
package tv.own.owntv

import androidx.compose.runtime.MutableState
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.features.profiles.ProfilesViewModel

internal suspend fun checkSingleAccountSwitch(
    profilesLoaded: Boolean,
    loadedProfileId: Long?,
    singleAccountId: Long?,
    profiles: List<ProfileEntity>,
    loginRequiredState: MutableState<Boolean>,
    profilesVm: ProfilesViewModel,
) {
    if (!loginRequiredState.value && profilesLoaded && loadedProfileId != null && singleAccountId != null && singleAccountId != loadedProfileId) {
        // If no listed profile carries that id, the call does nothing and the loaded profile
        // stays.
        val match = profiles.find { it.id == singleAccountId }
        if (match != null) {
            profilesVm.switchTo(match)
        }
    }
}
