/*
 * Resolves the LocaleStore from the given component's Koin scope, forwarding the optional
 * qualifier and parameter producer unchanged.
 */
package tv.own.owntv

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import tv.own.owntv.core.i18n.LocaleStore

class LocaleStoreInjector(
    val component: ComponentCallbacks,
    val qualifier: Qualifier?,
    val parameters: (() -> ParametersHolder)?,
) : () -> LocaleStore {
    override fun invoke(): LocaleStore {
        // Each invoke repeats the scope lookup, so the result follows whatever the Koin binding
        // returns then.
        return component.getKoinScope().get(qualifier = qualifier, parameters = parameters)
    }
}
