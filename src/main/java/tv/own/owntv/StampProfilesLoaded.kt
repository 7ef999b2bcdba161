/*
 * Records a profiles-loaded Perf stamp on each call where profiles are loaded.
 */
package tv.own.owntv

import tv.own.owntv.core.util.Perf

internal suspend fun stampProfilesLoaded(profilesLoaded: Boolean) {
    if (profilesLoaded) Perf.stamp("profiles-loaded")
}
