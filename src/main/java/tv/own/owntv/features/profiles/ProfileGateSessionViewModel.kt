package tv.own.owntv.features.profiles

import androidx.lifecycle.ViewModel

/** Remembers which profile's gate was passed in this session; another loaded profile closes it. */
class ProfileGateSessionViewModel : ViewModel() {
    private var passedProfileId: Long? = null

    fun invalidateIfNotProfile(profileId: Long?) {
        if (passedProfileId != profileId) passedProfileId = null
    }
}
