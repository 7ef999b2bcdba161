package tv.own.owntv.features.profiles

/**
 * Whether the provider login (onboarding) must be shown: it becomes required once the profiles are
 * loaded and none of them is loaded, and stays so until the login finishes (a profile created
 * during the login does not end it); before the profiles are loaded the [current] value stands.
 */
fun providerLoginRequired(
    current: Boolean,
    profilesLoaded: Boolean,
    loadedProfileId: Long?,
    profileIds: List<Long>,
): Boolean =
    if (!profilesLoaded) current else current || loadedProfileId == null || loadedProfileId !in profileIds
