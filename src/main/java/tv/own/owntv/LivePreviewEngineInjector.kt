/*
 * Supplies a LivePreviewEngine on demand by asking the component's Koin scope, with the stored
 * qualifier and optional parameter producer.
 */
package tv.own.owntv

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import tv.own.owntv.player.LivePreviewEngine

class LivePreviewEngineInjector(
    val component: ComponentCallbacks,
    val qualifier: Qualifier?,
    val parameters: (() -> ParametersHolder)?,
) : () -> LivePreviewEngine {
    override fun invoke(): LivePreviewEngine {
        // Nothing is cached here; the scope and the engine are resolved again on each invoke.
        return component.getKoinScope().get(qualifier = qualifier, parameters = parameters)
    }
}
