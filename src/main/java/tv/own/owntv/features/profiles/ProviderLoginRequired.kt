package tv.own.owntv.features.profiles

/**
 * Whether the provider login (onboarding) must be shown: it becomes required once the profiles are
 * loaded while there is none or none is active, and stays so until the login finishes (a profile
 * created during the login does not end it); before the profiles are loaded [current] stands.
 */
fun providerLoginRequired(
    current: Boolean,
    profilesLoaded: Boolean,
    loadedProfileId: Long?,
    profileIds: List<Long>,
): Boolean =
    if (!profilesLoaded) current else current || loadedProfileId == null || profileIds.isEmpty()
