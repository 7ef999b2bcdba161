/*
 * Resets the provider-login requirement flag shared with the caller once both conditions hold; it
 * never sets it to true.
 */
package tv.own.owntv

import androidx.compose.runtime.MutableState

// Drop the provider login requirement once login has finished and the shell
// is ready.
internal suspend fun clearProviderLoginRequired(
    shellReady: Boolean,
    providerLoginFinished: MutableState<Boolean>,
    providerLoginRequired: MutableState<Boolean>,
) {
    if (providerLoginFinished.value && shellReady) {
        providerLoginRequired.value = false
    }
}
