package tv.own.owntv.features.profiles

/**
 * Whether the provider login (onboarding) must be shown: once the profiles are loaded, while there
 * is none or the loaded one is not among them; before that the [current] value stands.
 */
fun providerLoginRequired(
    current: Boolean,
    profilesLoaded: Boolean,
    loadedProfileId: Long?,
    profileIds: List<Long>,
): Boolean = if (!profilesLoaded) current else loadedProfileId == null || loadedProfileId !in profileIds
