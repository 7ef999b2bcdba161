/*
 * Resolves an OwnTVPlayer from the given component's Koin scope, forwarding the optional qualifier
 * and parameter producer.
 */
package tv.own.owntv

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import tv.own.owntv.player.OwnTVPlayer

class OwnTVPlayerInjector(
    val component: ComponentCallbacks,
    val qualifier: Qualifier?,
    val parameters: (() -> ParametersHolder)?,
) : () -> OwnTVPlayer {
    override fun invoke(): OwnTVPlayer {
        // The scope is looked up on every invoke, so each call asks Koin again.
        return component.getKoinScope().get(qualifier = qualifier, parameters = parameters)
    }
}
