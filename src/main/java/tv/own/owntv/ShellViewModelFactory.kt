/*
 * Produces the ShellViewModel for an activity through Koin's view-model resolution, bound to that
 * activity's ViewModelStore, creation extras and Koin scope, so the store governs whether an
 * existing instance is reused.
 */
package tv.own.owntv

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.viewmodel.resolveViewModel
import tv.own.owntv.features.shell.ShellViewModel

class ShellViewModelFactory(
    private val activity: ComponentActivity,
    val qualifier: Qualifier?,
    val extrasProducer: (() -> CreationExtras)?,
    val parameters: (() -> ParametersHolder)?,
) : () -> ShellViewModel {
    override fun invoke(): ShellViewModel {
        val viewModelStore = activity.viewModelStore
        // Caller-supplied extras win; otherwise the activity's default creation extras are used.
        val extras = extrasProducer?.invoke()
            ?: activity.defaultViewModelCreationExtras
        val currentScope = activity.getKoinScope()
        // The key argument is null, so no custom store key is given.
        return resolveViewModel(ShellViewModel::class,
            viewModelStore,
            null,
            extras,
            qualifier,
            currentScope,
            parameters)
    }
}
