/*
 * Forwards the loaded profile id, which may be null, to the gate session's invalidateIfNotProfile
 * check.
 */
package tv.own.owntv

import tv.own.owntv.features.profiles.ProfileGateSessionViewModel

internal fun MainActivity.invalidateProfileGate(
    gateSession: ProfileGateSessionViewModel,
    loadedProfileId: Long?,
) {
    gateSession.invalidateIfNotProfile(loadedProfileId)
}
