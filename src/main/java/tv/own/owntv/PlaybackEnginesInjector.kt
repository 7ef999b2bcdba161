/*
 * Resolves the PlaybackEngines bundle from the given component's Koin scope, forwarding the
 * optional qualifier and parameter producer unchanged.
 */
package tv.own.owntv

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import tv.own.owntv.player.PlaybackEngines

class PlaybackEnginesInjector(
    val component: ComponentCallbacks,
    val qualifier: Qualifier?,
    val parameters: (() -> ParametersHolder)?,
) : () -> PlaybackEngines {
    override fun invoke(): PlaybackEngines {
        // Each invoke repeats the scope lookup, so the result follows whatever the Koin binding
        // returns at that moment.
        return component.getKoinScope().get(qualifier = qualifier, parameters = parameters)
    }
}
