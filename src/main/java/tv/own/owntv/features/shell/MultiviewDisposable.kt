/*
 * Compose effect cleanup that calls releaseAll on the current multiview state.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import tv.own.owntv.features.multiview.MultiviewState

internal class MultiviewDisposable(
    private val currentMultiview: State<MultiviewState?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The State is read when the effect is disposed, so whatever multiview it holds then is
        // released; null skips the call.
        currentMultiview.value?.releaseAll()
    }
}
