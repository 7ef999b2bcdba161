/*
 * Records the "profile-id-loaded" timing stamp on every call with a non-null profile id.
 */
package tv.own.owntv

import tv.own.owntv.core.util.Perf

internal fun MainActivity.stampProfileIdLoaded(loadedProfileId: Long?) {
    if (loadedProfileId != null) {
        Perf.stamp("profile-id-loaded")
    }
}
