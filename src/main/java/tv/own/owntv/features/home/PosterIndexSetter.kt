/*
 * Writes the chosen poster index into shared Compose int state, so any reader recomposes.
 */
package tv.own.owntv.features.home

import androidx.compose.runtime.MutableIntState

internal class PosterIndexSetter(
    private val posterIndex: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        posterIndex.intValue = index
    }
}
